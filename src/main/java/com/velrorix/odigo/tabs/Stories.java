/*
 * Shows a list of story categories through StoryCatAdapter; tapping an item opens StoryView with
 * that item. The list reloads into the info text when the view is created, on each selection, and
 * when a connection-restored event arrives.
 */
package com.velrorix.odigo.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.TabStoriesBinding;
import com.velrorix.odigo.frags.StoryView;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.odigo.uispecial.StoryCatAdapter;
import com.velrorix.toolkit.CoreApp;

public class Stories extends BaseTab {
    TabStoriesBinding ui;
    InfoText info;
    StoryCatAdapter adapter;

    @Override
    public View getRoot() {
        return ui.getRoot();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup parent) {
        // 134217728 is 0x8000000, the single bit that globalEvent tests.
        G.get().reg(this, 134217728);
        adapter = new StoryCatAdapter(true, s -> {
            CoreApp.ca().toFrag(StoryView.class, s);
        });
        ui = TabStoriesBinding.inflate(inflater, parent, false);
        info = new InfoText(ui.info);
        adapter.assignTo(ui.list);
        adapter.reload(info);
    }
    @Override
    protected void onSelected() {
        super.onSelected();
        adapter.reload(info);
    }

    @Override
    public Object unique() {
        return Stories.class;
    }

    @Override
    public void globalEvent(int cmd, Object arg) {
        // For this bit the argument is cast to CommCore.ConnEvent, and only a restored connection
        // triggers a reload.
        if((cmd & 0x8000000) != 0) {
            if(((CommCore.ConnEvent)arg).restored)
                adapter.reload(info);
        }
    }

    static public int icon() {return R.drawable.ic_stories;}
    static public int title() {return R.string.stories_title;}
}
