/*
 * Renders one chat message row as a FrameLayout holding a text bubble and a time label, plus
 * children added on demand: a media view, a progress spinner, a translate button with its spinning
 * icon, a reply header and a row of action buttons. bind() is the entry point: it stores the
 * ChatMessage as the view tag, sets margins and colours by whether the message is system, own or
 * incoming, and creates or removes the optional children. outOfView() clears that tag and the
 * layout state when the row leaves the screen. onMeasure sizes the row from the non-button
 * children and stacks the button bar below, while relayout places each child by its id using align
 * and the dateh and shapka offsets set during binding. The low byte of flags holds the row's
 * alpha, and translation requests go through App.tr with a callback that checks the message's trid
 * before applying any result.
 */
package com.velrorix.odigo.ctls;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.Translator;
import com.velrorix.odigo.drawable.LoadingImageDrawable;
import com.velrorix.odigo.drawable.PaddingDrawable;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.tools.Debug;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Ticker;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

import java.lang.reflect.Field;

/**
 * Implements Ticker.Tickable so the media progress spinner can be updated through tick calls,
 * including from the active Chat fragment's tick100 ticker.
 */
public class ChatItemView extends FrameLayout implements Ticker.Tickable {
    /**
     * Message bubble. Its layout params' topMargin also carries the date header space, and
     * highlite and updateTransparency reuse that value as the background padding.
     */
    public ChatItemText text;
    public TextView time;

    /**
     * Creates only the two permanent children. The ids set here are the keys that relayout
     * switches on to place each child.
     */
    public ChatItemView(Context context) {
        super(context);
        text = new ChatItemText(context);
        text.setId(R.id.text);
        text.setTextSize(16);
        // Touches go through Utils.onTouch. The click handler below adds Utils.touchx and
        // Utils.touchy to the bubble's screen position, so those values are read as an offset
        // inside the bubble.
        text.setOnTouchListener((View view, MotionEvent motionEvent) -> {
            return Utils.onTouch(view, motionEvent);
        });
        text.setOnClickListener(view -> {
            // The parent is this ChatItemView, whose tag holds the bound message, or null after
            // outOfView.
            View itemview=(View)view.getParent();
            Data.ChatMessage cm=(Data.ChatMessage)itemview.getTag();
            if(cm!=null){
                // Screen position of the tap is the bubble origin plus the touch offset. For
                // example, a bubble at (40, 300) and a touch at (12, 8) give (52, 308).
                int[] coords=new int[2];
                text.getLocationOnScreen(coords);
                coords[0]+=Utils.touchx;
                coords[1]+=Utils.touchy;
                Data.MessageClick click=new Data.MessageClick(cm);
                click.screenx=coords[0];
                click.screeny=coords[1];
                // Hands the click and its screen position to G.get().summon with code 65536. A row
                // with no bound message does nothing.
                G.get().summon(65536, click);
            }
        });
        addView(text, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        time = new TextView(context);
        time.setId(R.id.time);
        time.setTextSize(10);
        addView(time, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Horizontal placement read by relayout: 0 for system messages, 1 for own messages placed from
     * the right edge, -1 for incoming messages placed from the left. relayout treats 0 and -1
     * alike.
     */
    byte align = 0;

    /**
     * Set by relayout and cleared by outOfView. While it is set, addView measures the new child
     * and lays the row out again at once.
     */
    static final int F_layouted=0x100;
    /**
     * Low 8 bits hold the row alpha (0..255) that setAlpha multiplies in. The start value 0xff
     * means fully opaque with F_layouted clear.
     */
    int flags=0x000000ff;
    /**
     * Height reserved above the media view for the reply header, computed in prepareReply; 0 when
     * there is no header.
     */
    public int shapka=0;
    /**
     * Top offset of the bubble as set in bind, including any date header space. relayout and
     * prepareReply place the media and header below it.
     */
    public int dateh=0;

    /**
     * Flashes a grey padded background that fades from opaque to transparent over 1000 ms.
     * updateTransparency then puts back the normal background, which is either none or the red
     * error one.
     */
    public final void highlite(){
        PaddingDrawable padd=new PaddingDrawable(((LayoutParams)text.getLayoutParams()).topMargin, 0xff808080);
        ChatItemView.this.setBackground(padd);
        Anim.animate(0f,1f,1000,0,(f,b)->{
            padd.setAlpha((int)Bench.lerpFloat(255,0,f));
            if(b){
                updateTransparency(true);
            }
        });
    }

    /**
     * Resets the row when it leaves the list: it unbinds the message and calls rerecycle on a GIF
     * media view. It also clears F_layouted and layoutheight so the next layout pass is not
     * skipped.
     */
    public final void outOfView(){
        setTag(null);
        View v=findViewById(R.id.mediaView);
        if(v instanceof GiphView){
            ((GiphView)v).rerecycle();
        }
        flags&=~F_layouted;
        layoutheight=0;
    }



    /**
     * Drives the spinner for media whose needPB is true: the spinner is shown (and created if
     * missing) while the row is attached, and faded out when the row is detached or the media no
     * longer needs it. With t100ms 0 the row registers itself with the active Chat's tick100. With
     * 100, and a Chat fragment active, it returns whether the row is still attached. Every other
     * path returns false.
     */
    @Override
    public boolean tick(int t100ms){
        ProgressBar pb=findViewById(R.id.pb);
        if(getTag() instanceof Data.ChatMessage && ((Data.ChatMessage)getTag()).hasMedia() && ((Data.ChatMessage)getTag()).getMedia().needPB(this)){
            if(getParent()==null){
                pbfade(pb);
            }else{
                pbunfade(pb);
            }
            switch(t100ms){
                case 0:
                    Frag f=CoreApp.ca().getActiveFrag();
                    if(f instanceof Chat){ ((Chat)f).tick100.entick(this);}
                    break;
                case 100:
                    f=CoreApp.ca().getActiveFrag();
                    if(f instanceof Chat){
                        return getParent()!=null;
                    }
            }
        }else{
            pbfade(pb);
        }
        return false;
    }

    /**
     * A child added after the first layout would otherwise stay unplaced. So the child is
     * measured, and layoutheight is zeroed so relayout runs even though the row height is
     * unchanged.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if((flags&F_layouted)!=0){
            layoutheight=0;
            child.measure(params.width, params.height);
            relayout(getLeft(), getTop(), getRight(), getBottom());
        }
    }

    /**
     * Creates the spinner when it is absent. Otherwise it sets the spinner's tag to 1, the target
     * alpha a running pbfade reads each frame, so a fade-out in progress turns back toward full
     * opacity.
     */
    private void pbunfade(ProgressBar pb){
        if(pb==null){
            ViewGroup.LayoutParams lp=new FrameLayout.LayoutParams(LoadingImageDrawable.SZ, LoadingImageDrawable.SZ);
            pb=new ProgressBar(CoreApp.ca());
            pb.setId(R.id.pb);
            pb.setIndeterminate(true);
            pb.setIndeterminateDrawable(LoadingImageDrawable.get(true));
            addView(pb, lp);
        }else{
            pb.setTag((float)1);
        }
    }

    /**
     * Fades the spinner out over 300 ms: it sets the tag to 0 and, each frame, moves from the
     * starting alpha toward whatever the tag holds. At the end the view is removed if its alpha is
     * below 0.5; otherwise the tag is cleared. A tag already below 0.5 means a fade-out is under
     * way, so the call returns early.
     */
    private void pbfade(ProgressBar pb){
        if(pb==null)return;
        if(pb.getTag()!=null && (float)pb.getTag()<.5f)return;
        pb.setTag((float)0);
        float cal=pb.getAlpha();
        Anim.animate(0f,1f,300,(f,b)->{
            Object tag=pb.getTag();
            // A null tag means an earlier animation already completed, so this frame is skipped.
            if(tag==null)return;
            float alpha=Bench.lerpFloat(cal, (float)tag, f);
            pb.setAlpha(alpha);
            if(b){
                if(alpha<.5f){
                    removeView(pb);
                }else{
                    pb.setTag(null);
                }

            }
        });
    }

    public final void killProgressBar(){
        pbfade((ProgressBar)findViewById(R.id.pb));
    }

    /**
     * Removes the media view (calling rerecycle first for a GIF) and, when asked, the spinner at
     * once without fading.
     */
    public final void killMediaView(boolean killprogressbar){
        View oldmedia=findViewById(R.id.mediaView);
        if(oldmedia!=null){
            if(oldmedia instanceof GiphView){
                ((GiphView)oldmedia).rerecycle();
            }
            removeView(oldmedia);
        }
        if(killprogressbar){
            ProgressBar pb=findViewById(R.id.pb);
            if(pb!=null)removeView(pb);
        }
    }

    /**
     * Caches the current icon id in the button's tag, so the background drawable is reloaded only
     * when the icon actually changes.
     */
    private static void setTranslateIcon(View trButton, boolean onoff){
        if(trButton==null)return;
        int icon=onoff?R.drawable.ic_translated:R.drawable.ic_translate;
        if(trButton.getTag()==null || (Integer)trButton.getTag()!=icon){
            trButton.setTag(icon);
            trButton.setBackground(App.getResDrawable(icon));
        }
    }

    /**
     * Shows an endlessly rotating translating icon over the translate button, creating it on first
     * use. It tags the icon with the request id trid so deanimate removes it only for the matching
     * request. Does nothing when the message has no extra data.
     */
    private void animateTranslation(Data.ChatMessage cm, ScaleButton trButton, View trAnim){
        if(cm.extra==null)return;
        if(trAnim==null){
            trAnim=new ImageView(getContext());
            trAnim.setId(R.id.translating);
            ((ImageView)trAnim).setImageDrawable(App.getResDrawable(R.drawable.ic_translating));
            ViewGroup.LayoutParams alp=new ViewGroup.LayoutParams(Consts.dp60/2, Consts.dp60/2);
            addView(trAnim, alp);
        }else{
            trAnim.setVisibility(View.VISIBLE);
        }
        // Z set just above the button so the spinning icon is drawn over it.
        ViewCompat.setZ(trAnim, ViewCompat.getZ(trButton)+.1f);
        RotateAnimation ra=new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(1000);
        ra.setFillBefore(true);
        ra.setFillAfter(true);
        ra.setRepeatMode(Animation.RESTART);
        ra.setRepeatCount(Animation.INFINITE);
        trAnim.startAnimation(ra);
        trAnim.setTag(cm.extra.trid);
    }

    /**
     * Creates, shows or removes the translate button and spinner for cm, picks the icon from the
     * translation state, and wires the button action. Returns true when the message is shown in
     * its original form and marked for auto-translation; bind uses that result to start an
     * automatic request.
     */
    private boolean setupTrButton(Data.ChatMessage cm, boolean allow_translate, ScaleButton trButton, View trAnim){
        boolean needranim=false;
        if(allow_translate){
            if(trButton==null){
                trButton=new ScaleButton(getContext());
                trButton.changeImage(App.getResDrawable(R.drawable.ic_translate));
                trButton.setId(R.id.translate);
                ViewGroup.LayoutParams blp=new ViewGroup.LayoutParams(Consts.dp60/2, Consts.dp60/2);
                addView(trButton, blp);
            }else{
                trButton.setVisibility(View.VISIBLE);
            }
            // A positive trid marks a request still in flight, so the plain icon is shown and the
            // spinner keeps turning.
            if(cm.extra!=null && cm.extra.trid>0){
                setTranslateIcon(trButton, false);
                animateTranslation(cm, trButton, trAnim);
            }else{
                setTranslateIcon(trButton, cm.showTranslated());
                if(trAnim!=null){removeView(trAnim);}
            }
            if(cm.showOriginal() && cm.isAutoTr()){
                needranim=true;
            }
            ScaleButton finalTrButton = trButton;
            ScaleButton.setAction(trButton, ()->{
                if(cm.showTranslated()){ //cancel translation and restore original message
                    cm.invalidateText();
                    cm.extra.trid=0;
                    updateText(cm, true);
                    Chat.getCurrent().setTranslated(cm, null);
                }else{
                    // A cached translation whose language matches the user's current language is
                    // reapplied without a new request, with trid -1 as set after a successful
                    // translation in runtranslation. A cached one in another language is dropped
                    // and translated again.
                    if(cm.extra!=null && cm.extra.messagetr!=null){
                        if(cm.trLang().equals(Chat.getCurrent().getMyLang())){
                            cm.invalidateText();
                            cm.extra.trid=-1;
                            updateText(cm, true);
                            Chat.getCurrent().setTranslated(cm, Data.encodeself(cm.extra.messagetr));
                            return;
                        }
                        cm.extra.messagetr=null;
                    }
                    runtranslation(cm, finalTrButton, trAnim, false);
                }
            });
        }else{
            if(trButton!=null)removeView(trButton);
            if(trAnim!=null)removeView(trAnim);
        }
        return needranim;
    }

    /**
     * Stops and removes the spinner only if its tag equals the message's current trid. A callback
     * for an older request therefore leaves a newer request's spinner in place.
     */
    private void deanimate(Data.ChatMessage cm){
        View trAnim=findViewById(R.id.translating);
        if(trAnim!=null && cm.extra!=null && cm.extra.trid==(int)trAnim.getTag()){
            trAnim.setAnimation(null);
            removeView(trAnim);
        }
    }

    /**
     * Starts an asynchronous translation of cm.message from the chat's language to the user's
     * language. The id returned by App.tr.translate is stored in cm.extra.trid and the spinner is
     * started. The callback stays in the chat's translating collection until it has run.
     */
    private void runtranslation(Data.ChatMessage cm, ScaleButton trButton, View trAnim, boolean auto){
        cm.clearAutoTr();
        Data.ChatHub cur=Chat.getCurrent();
        String lmy=cur.getMyLang();
        String lthat=cur.getLang();
        Translator.TranslateResult trnsl=new Translator.TranslateResult() {
            @Override
            public void rslt(int tag, String t, String mess) {
                deanimate(cm);
                // Applies the result only while trid still equals this request's tag. A cancel
                // sets trid to 0 and a newer request changes it, so stale results are ignored.
                if(t!=null && cm.extra!=null && cm.extra.trid==tag){
                    // Text identical to the original, ignoring case, is treated as no translation.
                    // A manual request shows an alert chosen by whether the chat's language is
                    // null.
                    if(t.equalsIgnoreCase(cm.message)){
                        if(!auto)I.askAlert(cur.getLang()==null?R.string.trans_alert_same_lang:R.string.trans_alert_wrong_lang);
                        cm.extra.trid=0;
                    }else{
                        cm.invalidateText();
                        cm.extra.trid=-1;
                        // Stored as the user's language lmy followed by the translated text.
                        cm.extra.messagetr=lmy + t;
                        cur.sendTranslation(cm, mess);
                        updateText(cm, true);
                    }
                }
                // Any trid still positive at this point is reset to 0, so the message no longer
                // counts as having a request in flight.
                if(cm.extra!=null && cm.extra.trid>0){
                    cm.extra.trid=0;
                }
                cur.getCommon().translating.remove(this);
            }
        };
        // Registered before the request is issued, so the callback object is held while the
        // translation is in flight.
        cur.getCommon().translating.add(trnsl);
        // extra must exist before the request, because the id is stored in it and
        // animateTranslation returns early without it.
        if(cm.extra==null){cm.extra=new Data.MessageExtra();}
        cm.extra.trid=App.tr.translate(cm.message, lthat, lmy, trnsl);
        animateTranslation(cm, trButton, trAnim);
    }

    /**
     * Looks up the existing button and spinner by id and asks the current chat whether translation
     * is allowed for this message.
     */
    public final void setupTrButton(Data.ChatMessage cm){
        setupTrButton(cm, Chat.getCurrent().allowTranslate(cm), (ScaleButton)findViewById(R.id.translate), findViewById(R.id.translating));
    }

    /**
     * Rebuilds the spanned text for the current chat. When uibutton is true, the translate icon is
     * synced to whether the translation is shown.
     */
    public final void updateText(Data.ChatMessage cm, boolean uibutton){
        SpannableStringBuilder messagebuilder =cm.buildMessage(Chat.getCurrent());
        text.setText(messagebuilder);
        if(uibutton){
            setTranslateIcon(findViewById(R.id.translate), cm.showTranslated());
        }
    }

    /**
     * Binds the message at position pos of listitem's message list. It sets text state, alignment
     * and margins, then allocates date spacing and sets the text. After that it handles
     * translation, time styling, media, the reply header and buttons, and finally transparency and
     * background. relayout reads the align and dateh values set here.
     */
    public final void bind(ChatView listitem, Data.ChatMessage item, int pos){
        setTag(item);
        setMinimumHeight(0);
        byte stat = item.getState();

        // Rows without media drop any media view and spinner left over from a previously bound
        // message.
        if(!item.hasMedia()) {
            text.setState(stat);
            killMediaView(true);
        }

        Data.Messages chatitems=listitem.getMessages();
        LayoutParams trlp=(LayoutParams)text.getLayoutParams();
        trlp.topMargin= Consts.dp5;
        trlp.leftMargin= Consts.dp10;
        trlp.rightMargin= Consts.dp10;
        boolean selfwrite;
        if(item.system()){
            align=0;
            // System messages in state -4 also cancel notification id 7769.
            if(stat==-4){
                NotificationManager nm=(NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(7769);
            }
            text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            // System messages span the full width, centred, with no time label.
            trlp.width=ViewGroup.LayoutParams.MATCH_PARENT;
            text.setPadding(Consts.dp10, Consts.dp5, Consts.dp10, Consts.dp5);
            text.setTextColor(App.getResColor(R.color.chat_text_system));
            time.setVisibility(View.GONE);
            selfwrite=false;
        }else{
            trlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int cl = App.getResColor(R.color.chat_text_message);
            text.setTextColor(cl);
            boolean mb = true;
            time.setVisibility(View.VISIBLE);
            time.setText(item.getTimeStr());
            if(item.self()){
                text.setPadding(Consts.dp5, Consts.dp5, Consts.dp10, Consts.dp5);
                align =1;
                // mb is true for the last of a run of own text messages: the end of the list, or a
                // next message that is not own, has media or is system. Three own text messages in
                // a row give false, false, true.
                mb = pos+1>=chatitems.size() || !chatitems.get(pos+1).self() || chatitems.get(pos+1).hasMedia() || chatitems.get(pos+1).system();
                selfwrite=true;
            }else{
                int paddL;
                int paddT;
                int paddR;
                int paddB;
                paddL = Consts.dp10;
                paddT = Consts.dp3;
                paddR = Consts.dp5;
                paddB = Consts.dp5 ;
                align =-1;
                Data.Sender sender=item.getSender();

                if(sender instanceof Data.Friend){
                    Data.Friend friend=(Data.Friend)sender;
                    friend.isNotificator();
                }
                if(item.showAvatar()){
                    // Leaves room for the avatar. GIF media also gets zero padding.
                    trlp.leftMargin = Chat.AVASIZE + Consts.dp5;
                    if(item.getMedia() instanceof Data.ChatGiph){
                        paddL=paddT=paddR=paddB=0;
                    }
                }
                // Same run test for incoming messages, grouping by the identical sender object.
                mb = pos+1>=chatitems.size() || chatitems.get(pos+1).getSender()!=sender || chatitems.get(pos+1).hasMedia() || chatitems.get(pos+1).system();
                text.setPadding(paddL, paddT, paddR, paddB);
                selfwrite=false;
            }
            if(!item.hasMedia()) {
                // Only this branch passes the run flag mb to setState.
                stat = item.getState();
                text.setState(stat, mb);
            }
            text.setGravity(Gravity.NO_GRAVITY);
        }

        // allocDate is called for every position, but its height goes into the top margin only
        // when showDate is true. Position 0 always gets the date space plus half of dp5, also kept
        // in listitem.zerodh.
        if(pos>0){
            if(item.showDate()){
                trlp.topMargin = listitem.allocDate(pos) + Consts.dp5;
            }else{
                listitem.allocDate(pos);
            }
        }else{
            listitem.zerodh=Consts.dp5/2+listitem.allocDate(0);
            trlp.topMargin = listitem.zerodh;
        }

        Data.ChatHub chat=Chat.getCurrent();
        // Final top margin of the bubble; relayout and prepareReply place the media and header
        // from it.
        this.dateh=trlp.topMargin;
        text.setMaxWidth(listitem.maxw);
        text.setLayoutParams(trlp);

        SpannableStringBuilder messagebuilder = item.buildMessage(chat);

        text.setText(messagebuilder);
        View trAnim=findViewById(R.id.translating);
        ScaleButton trButton=findViewById(R.id.translate);
        // Auto-translation runs only when setupTrButton asks for it and the chat option is on. A
        // cached translation in a language other than the user's is discarded first, and a request
        // starts only if no translation remains cached.
        if(setupTrButton(item, chat.allowTranslate(item), trButton, trAnim) && chat.isOptionAutoTr()){
            if(item.extra!=null && item.extra.messagetr!=null && !item.trLang().equals(chat.getMyLang())){
                item.extra.messagetr=null;
            }
            if(item.extra==null || item.extra.messagetr==null){
                // Views are looked up again because setupTrButton may have just created the
                // button.
                runtranslation(item, trButton==null?(ScaleButton)findViewById(R.id.translate):trButton,
                        trAnim==null?findViewById(R.id.translating):trAnim, true);
            }
        }

        text.setVisibility(View.VISIBLE);
        int[] buttonstyles=null;
        String[] buttonlabels=null;
        Runnable[] buttonactions=null;
        if(!item.system()){
            // Over media, the time label gets white text on a translucent black rounded
            // background, reusing an existing GradientDrawable.
            if(item.hasMedia()){
                time.setTextColor(0xffffffff);
                Drawable d=time.getBackground();
                GradientDrawable ds=null;
                if(d instanceof GradientDrawable){
                    ds=(GradientDrawable)d;
                }else{
                    ds=new GradientDrawable();
                    time.setBackground(ds);
                }
                ds.setCornerRadius(Consts.dp10);
                ds.setColor(0xff000000);
                ds.setAlpha(50);
                time.setPadding(Consts.dp5,Consts.dp3,Consts.dp5,Consts.dp3);

            }else{
                if(selfwrite){
                    time.setTextColor(App.getResColor(R.color.chat_selftime_text));
                }else{
                    time.setTextColor(App.getResColor(R.color.chat_othertime_text));
                }
                time.setBackground(null);
                time.setPadding(0,0,Consts.dp10,Consts.dp3);
            }
        }else{
            // Incoming requests whose buttons are still enabled get accept and reject buttons.
            // Their actions pass "+" or "-" followed by the friend id to summon with code 65536;
            // the id is empty when the chat is not a Friend.
            if(item.isRequestIn() && !item.isDisabledButtons()){
                String user=chat instanceof Data.Friend?((Data.Friend)chat).fid:"";
                buttonstyles=new int[]{R.style.ButtonImportant, R.style.ButtonCommon};
                buttonlabels=new String[]{App.gets(R.string.request_button_accept), App.gets(R.string.request_button_reject)};
                buttonactions=new Runnable[]{()->G.get().summon(65536, "+"+user), ()->G.get().summon(65536, "-"+user)};
            }
        }
        Data.ChatMedia cm=item.getMedia();
        // The media prepares its own view, then tick(0) shows or fades the spinner and registers
        // the row with the ticker.
        if(cm!=null){
            cm.prepareView(this);
            tick(0);
        }else {
            killProgressBar();
        }
        prepareReply(item);
        // A message-specific button replaces any request buttons. A disabled one is still shown,
        // but its action is null, so it is not clickable.
        if(item.extra!=null && item.extra.button!=null){
            buttonstyles=new int[]{R.style.ButtonImportant};
            buttonlabels=new String[]{item.extra.button.label};
            buttonactions=new Runnable[]{item.extra.button.isEnabled()?item.extra.button:null};
        }
        LinearLayout buttons=findViewById(R.id.buttons);
        if(buttonlabels==null){
            if(buttons!=null)removeView(buttons);
        }else{
            // System rows use the full width; other rows use maxw plus dp20.
            int maxwidth=item.system()?ViewGroup.LayoutParams.MATCH_PARENT:ChatView.maxw+Consts.dp20;
            if(buttons==null){
                buttons=new LinearLayout(getContext());
                buttons.setId(R.id.buttons);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.CENTER);
                buttons.setPadding(Consts.dp5, 0, Consts.dp5, 0);

                buttons.setWeightSum(buttonlabels.length);
                addView(buttons, new LayoutParams(maxwidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }else if(buttons.getChildCount()>0){
                buttons.getLayoutParams().width=maxwidth;
                buttons.removeAllViews();
            }
            buttons.setWeightSum(buttonlabels.length);
            for(int i=0;i<buttonlabels.length;++i){
                // Each button takes its style through a ContextThemeWrapper and gets equal weight,
                // zero base width and a height of five times dp10.
                Button b = new Button(new ContextThemeWrapper(getContext(), buttonstyles[i]), null, 0);
                b.setText(buttonlabels[i]);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0, Consts.dp10*5, 1.f);
                lp.rightMargin=Consts.dp5;
                lp.leftMargin=Consts.dp5;
                buttons.addView(b, lp);
                Runnable button=buttonactions[i];
                if(button==null){
                    b.setEnabled(false);
                }else{
                    b.setOnClickListener(view -> button.run());
                }
            }
        }
        // Applied at once, without animation.
        updateTransparency(true);
    }

    /**
     * Multiplies any requested alpha by the stored low byte of flags. For example, alpha 1 with a
     * stored 128 gives about 0.502, so a message that is not fully visible stays half transparent.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha((float)(flags&0xff)*alpha/255);
    }

    /**
     * Target byte is 255 when no message is bound or it is fully visible, else 128. With ar true
     * the byte is set at once; otherwise it animates from the current byte over 300 ms. The
     * background then becomes a red padded drawable for send errors, or is cleared.
     */
    public final void updateTransparency(boolean ar){
        Data.ChatMessage cm=(Data.ChatMessage)getTag();
        int tra=cm==null||cm.fullyVisible()?(255):(128);

        if(ar){
            flags = (flags&0xffffff00)|tra;
            setAlpha(1);
        }else{
            Anim.animate(flags&0xff, tra, 300, 3, (f,b)->{
                flags=(flags&0xffffff00)|Math.round(f);
                setAlpha(1);
            });
        }


        if(cm!=null && cm.isErrorSend()){
            setBackground(new PaddingDrawable(((LayoutParams)text.getLayoutParams()).topMargin, 0xffff8080));
        }else{
            setBackground(null);
        }
    }

    /**
     * Adds, updates or removes the reply header fromInfo according to cm.hasFrom. For media
     * messages it sets shapka and moves the media view down by shapka plus dateh, so it relies on
     * bind having set dateh first. Media without a header hides the text bubble; with a header the
     * bubble stays visible behind it.
     */
    public final void prepareReply(Data.ChatMessage cm){
        shapka=0;
        TextView fromInfo=findViewById(R.id.fromInfo);

        if(fromInfo!=null){
            if(!cm.hasFrom()) {
                removeView(fromInfo);
                fromInfo=null;
            }
        }else if(cm.hasFrom()){
            fromInfo=new TextView(getContext());
            fromInfo.setId(R.id.fromInfo);
            fromInfo.setSingleLine(false);
            fromInfo.setEllipsize(TextUtils.TruncateAt.END);
            fromInfo.setLines(2);
            fromInfo.setTextSize(14);
            fromInfo.setMaxWidth(ChatView.maxw-Consts.dp5);
            ViewGroup.LayoutParams ilp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(fromInfo, ilp);
        }

        if(fromInfo!=null){
            cm.getFrom().setup(fromInfo);
            if(cm.hasMedia()){
                text.setVisibility(View.VISIBLE);
                text.setState(cm.self()?(byte)-100:(byte)-101);
                // Header height is its last measured height plus dp10.
                shapka=fromInfo.getMeasuredHeight()+Consts.dp10;
                View media=findViewById(R.id.mediaView);
                if(media!=null){
                    if(media instanceof GiphView){
                        ((GiphView)media).noClipTopCorners();
                    }
                    LayoutParams ilp=(LayoutParams)media.getLayoutParams();
                    ilp.topMargin=shapka+dateh;
                    media.setLayoutParams(ilp);
                }
            }
        }else{
            shapka=0;
            if(cm.hasMedia()){
                View media=findViewById(R.id.mediaView);
                if(media!=null){
                    if(media instanceof GiphView){
                        ((GiphView)media).yesClipTopCorners();
                    }
                    LayoutParams ilp=(LayoutParams)media.getLayoutParams();
                    ilp.topMargin=dateh;
                    media.setLayoutParams(ilp);
                }
            }
        }
        if(!cm.hasFrom() && cm.hasMedia()){
            text.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Measures like a FrameLayout over the visible children except the button bar, which is
     * measured whatever its visibility. The bar's height plus dp5 is added after sizing, so for
     * content 120 tall and a bar 50 tall the row becomes 170 plus dp5, with the buttons under the
     * bubble instead of overlapping it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int i, n, count=getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;
        int childState=0;
        View bview=null;
        for (i = 0, n = count; i < n; ++i) {
            View child =getChildAt(i);
            if(child.getId()==R.id.buttons){
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                bview=child;
            }else if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }
        maxHeight=Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth=Math.max(maxWidth, getSuggestedMinimumWidth());
        maxWidth = resolveSizeAndState(maxWidth, widthMeasureSpec, childState);
        maxHeight = resolveSizeAndState(maxHeight, heightMeasureSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT);
        if(bview!=null){
            maxHeight+=bview.getMeasuredHeight()+Consts.dp5;
        }
        setMeasuredDimension(maxWidth, maxHeight);
    }

    /**
     * Row height at the last relayout. relayout skips its work while the height is unchanged, so
     * zeroing this forces a full pass.
     */
    public int layoutheight;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        relayout(l,t,r,b);
    }

    public final void forcedRelayout(){
        layoutheight=0;
        relayout(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Places each child by its id instead of by gravity. Children are walked in order, and y
     * carries the bottom edge produced by the previous child, so the time label and translate
     * icons sit near the bottom of the bubble or media laid out before them. Returns early when
     * the height equals layoutheight.
     */
    private void relayout(int l, int t, int r, int b) {
        flags|=F_layouted;
        int cellh=(int)(b-t);
        if(layoutheight==cellh)return;
        layoutheight=cellh;
        final int childCount = getChildCount();
        TextView fromInfo=findViewById(R.id.fromInfo);
        // right edge that the time label is aligned to
        int xmax=(int)(r-l);
        int centerx=xmax/2;
        int centery=cellh/2;
        // position of the text bubble, used to place the reply header
        int textx=0;
        int texty=0;
        // running bottom edge; time and translate views are placed above it
        int y=cellh;
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int id;
                id = child.getId();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int x;
                if (align <= 0)
                    x = lp.leftMargin;
                else
                    x = r - (lp.rightMargin + w);
                // Children not handled below start at dateh.
                int top = this.dateh;
                int nexty = y;
                switch (id){
                    case R.id.text:
                    {
                        // With a header on a media message, the bubble covers only the header
                        // area: the media's width, shapka tall, aligned with the media.
                        if(fromInfo!=null){
                            if(getTag() instanceof Data.ChatMessage && ((Data.ChatMessage)getTag()).hasMedia()){
                                View media=findViewById(R.id.mediaView);
                                if(media!=null){
                                    FrameLayout.LayoutParams mlp=(FrameLayout.LayoutParams)media.getLayoutParams();
                                    w=media.getMeasuredWidth();
                                    h=this.shapka;
                                    if (align <= 0)
                                        x = mlp.leftMargin;
                                    else
                                        x = r - (mlp.rightMargin + w);
                                    break;
                                }
                            }
                            // Without media, the bubble widens to fit the header. For a header 200
                            // wide and a bubble 150 wide, the width becomes 200 plus dp10, and a
                            // right-aligned bubble's left edge moves left to match.
                            int minw = fromInfo.getMeasuredWidth()+Consts.dp10;
                            if(w<minw){
                                if(align<=0)textx=lp.leftMargin;
                                else textx=(r - (lp.rightMargin + minw));
                                w=minw;
                            }else{
                                textx=x;
                            }
                        }else{
                            textx=x;
                        }
                        // xmax becomes the bubble's right edge plus dp5 for the time label; nexty
                        // is the bubble bottom plus dp5.
                        xmax = textx + w + Consts.dp5;
                        nexty = this.dateh + h + Consts.dp5;
                        texty = this.dateh;
                        x = textx;
                        top = texty;
                    }
                    break;
                    case R.id.time:
                        // Time sits dp5 inside xmax and dp5 above the bottom left by the previous
                        // child.
                        x = xmax - w - Consts.dp5;
                        top = y - h - Consts.dp5;
                        break;
                    case R.id.translate:
                    case R.id.translating:
                        // Translate icons are forced square at dp60/2 and pinned to the right
                        // edge.
                        w = Consts.dp60/2;
                        h = Consts.dp60/2;
                        x = r - w - Consts.dp5;
                        top = y - h - Consts.dp5;
                        break;
                    case R.id.pb:
                        // Centred on the row, or on the media view when it was placed earlier in
                        // the walk.
                        x=centerx-w/2;
                        top=centery-h/2;
                        if(w==0){
                            Debug.BR();
                        }
                        break;
                    case R.id.fromInfo:
                        if(getTag() instanceof Data.ChatMessage){
                            Data.ChatMessage cm=(Data.ChatMessage)getTag();
                            if(cm.hasMedia()){
                                View media=findViewById(R.id.mediaView);
                                if(media!=null){
                                    FrameLayout.LayoutParams mlp=(FrameLayout.LayoutParams)media.getLayoutParams();
                                    // Over media, the header spans the media width inset by dp5 on
                                    // each side.
                                    w=media.getMeasuredWidth();
                                    top=this.dateh+Consts.dp5;
                                    if (align <= 0)
                                        x = mlp.leftMargin;
                                    else
                                        x = r - (mlp.rightMargin + w);
                                    x+=Consts.dp5;
                                    w-=Consts.dp10;
                                    break;
                                }
                            }
                            x = textx + (cm.self()?Consts.dp5:Consts.dp10);
                            top = texty;
                            // When the name line is shown, the header moves down to the top of the
                            // text's second line, measuring the text first if it has no layout
                            // yet.
                            if(cm.showName()){
                                if(text.getLayout()==null){
                                    text.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                }
                                Layout lout=text.getLayout();
                                if(lout!=null) {
                                    top+=lout.getLineTop(1);
                                }
                            }
                            top+=Consts.dp3;
                        }
                        break;
                    case R.id.mediaView:
                        // Media starts below the date space and the header. It updates xmax, nexty
                        // and the centre point that later children such as time and spinner use.
                        top=shapka+this.dateh;
                        xmax=x+w;
                        nexty=top+h;
                        centerx=w/2+x;
                        centery=h/2+top;
                        break;
                    case R.id.buttons:
                        // Buttons start at y, the bottom edge left by the previous child.
                        top=y;
                        break;
                    default:
                        break;
                }
                child.layout(x, top, x + w, top + h);
                y=nexty;
            }
        }
    }

    /**
     * Builds a debug line: the view's R.id field name found by reflection (falling back to the
     * number), then position, size with measured size in parentheses, visibility and alpha.
     */
    static String viewlog(View v){
        int id=v.getId();
        String viewname=id+"";
        try {
            Field[] idrs=R.id.class.getFields();
            for(Field f:idrs){
                if(f.getInt(null)==id){
                    viewname=f.getName();
                    break;
                }
            }
        }catch(Exception e){

        }
        viewname+=": "+v.getLeft()+", "+v.getTop()+", "+v.getWidth()+"("+v.getMeasuredWidth()+")"+", "+v.getHeight()+"("+v.getMeasuredHeight()+")"+", "+v.getVisibility()+", "+v.getAlpha();
        return viewname;
    }

    @Override
    public String toString() {
        String log=viewlog(this);
        for(int i=0;i<getChildCount();++i){
            View v=getChildAt(i);
            log+="\n"+viewlog(v);
        }
        return log;
    }
}
