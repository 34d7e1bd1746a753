/*
 * Static entry points for starting a new story. text shows the rules menu until the user accepts
 * it once, then summonNewStory builds an empty Story in the catch-all category with the signed-in
 * user's avatar and login and opens StoryView in edit mode. StoryTextParams configures a BigText
 * screen whose next button creates a story from the typed text.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Color;
import android.view.Gravity;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.R;
import com.velrorix.odigo.frags.BigText;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.StoryView;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StoryCreation {
    private static void summonNewStory(){
        App.meteor.getStoriesTagsAndCats((tc)->{
            boolean top = CoreApp.ca().isTop(Main.class);

            Data.Story story = new Data.Story(tc.allcat,"","");
            story.userAva = App.meteor.mainAva();
            story.userLogin = App.settings.login;

            if(top) CoreApp.ca().toFrag(StoryView.class, 0, StoryView.StoriesList.edit(story));

            else CoreApp.ca().toFrag(StoryView.class, 5, StoryView.StoriesList.edit(story));
        });
    }

    static class StoryTextParams extends BigText.Params{

        String text;
        static String motivation(){
            ArrayList<String> tmp=new ArrayList<>();
            StringTokenizer st = new StringTokenizer(App.gets(R.string.stories_motivation),"|");
            while(st.hasMoreTokens())tmp.add(st.nextToken());

            // With 3 phrases, Math.random()*3 rounds to 0..3 and 3 wraps to 0, so the first phrase
            // covers both edge ranges.
            int k = (int)Math.round(Math.random()*tmp.size());
            if(k>=tmp.size())k=0;

            return tmp.get(k);
        }

        StoryTextParams(Graphics.Gradient grad){
            super(null,"", 5000);

            MINLEN=20;

            gravity=Gravity.CENTER;
            hint=motivation();
            hintcolor=Color.WHITE;

            cross=true;

            textbg=grad.buildDrawable(0);
            customtext=App.gets(R.string.stories_next_button);
            customclick=()->{
                App.meteor.getStoriesTagsAndCats(tc->{
                    // Text shorter than MINLEN (20) is dropped: a 12-character entry starts the
                    // story with empty text.
                    Data.Story story = new Data.Story(tc.allcat,"",(text==null || text.length()<MINLEN)?"":text);
                    story.userAva = App.meteor.mainAva();
                    story.userLogin = App.settings.login;

                    CoreApp.ca().toFrag(StoryView.class,1, StoryView.StoriesList.edit(story));
                });
            };

            titleclick=()->{};
        }

        @Override
        public void put(String input, int error) {
            // Stores the latest input so customclick can read it when the next button is pressed.
            text=input;
        }
    }

    public static void audio(){
        I.askAlert(R.string.alert_coming_soon);
    }

    public static boolean text(){
        // While the flag is set, the story starts only from the accept item, which clears and
        // saves the flag first; false tells the caller no story was opened yet.
        if(App.settings.showrules) {
            BMenu menu = BMenu.build((d)->{});
            menu.addItem(App.gets(R.string.stories_accept),App.getResColor(R.color.commonbutton),()->{
                App.settings.showrules=false;
                App.saveSettings();

                summonNewStory();
            });

            menu.setTitle("$"+App.gets(R.string.stories_rules));
            menu.showForCenter();
            return false;
        }
        else{
            summonNewStory();
            return true;
        }
    }
}
