/*
 * Drives a square avatar pager under a toolbar whose background blends in as the content scrolls,
 * and zooms the pager into a full-screen overlay when tapped. init wires the toolbar, pager and
 * host callbacks, and schedules one updateScroll(0) after the toolbar is laid out. That call
 * stores a snapshot of the unscrolled toolbar, which animateAva needs before it will open.
 * animateAva builds the overlay views and animates them in; deanimateAva animates them out and
 * clears those fields. The animatingava flag makes taps, back presses and new zooms do nothing
 * while either animation runs.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.AvatarsView;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Colors;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.Toolbar;

import java.util.ArrayList;

public class AvatarsPager {


    /**
     * Called with doit=false to decide whether the select button is enabled for an avatar id, and
     * with doit=true when that button is tapped.
     */
    public interface KnopkaHandler {
        boolean invoke(String id, boolean doit);
    }

    /**
     * A null avadeler means the zoom toolbar gets no delete icon; a null khandler means no select
     * button is created.
     */
    public AvatarsPager(Interfaces.StringResult avadeler_,KnopkaHandler khandler_) {
        avadeler=avadeler_;
        khandler=khandler_;
    }

    /**
     * As alpha rises, the fill goes from transparent to colorPrimary and the shadow fades out. For
     * example, setAlpha(128) gives a fill about halfway to colorPrimary and a shadow alpha of 127.
     */
    static class TbBg extends Drawable
    {
        Drawable shadow=App.getResDrawable(R.drawable.gradient_shadow);
        int bgcolor=0;
        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(bgcolor);
            shadow.draw(canvas);
        }


        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The shadow keeps this drawable's bounds so that it covers the same area when drawn.
            shadow.setBounds(left,top,right,bottom);
            super.setBounds(left, top, right, bottom);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is not applied as plain opacity here; it only sets the blend fraction.
            float cur=(float)alpha/255f;
            bgcolor=Colors.lerpColor(0,App.getResColor(R.color.colorPrimary),cur);
            shadow.setAlpha(255-alpha);
            invalidateSelf();

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return  PixelFormat.TRANSLUCENT;
        }
    }



    /**
     * The pager embedded in the page; aview is the second pager shown inside the overlay.
     */
    AvatarsView avatar;
    AvatarsView aview;
    boolean animatingava=false;
    Interfaces.IntReturn getPaddingTop;
    Interfaces.IntResult scrollTo;
    Interfaces.FloatResult fsalpha;
    ImageView transit;
    /**
     * The last offset passed to updateScroll.
     */
    int curscroll=0;
    Toolbar tb,tbzoom;
    View shapka,knopka,tbfake;
    Interfaces.StringResult avadeler;
    MenuItem korzina;
    /**
     * Non-null while the overlay exists; doBack relies on this.
     */
    AlertBase.Back back;
    KnopkaHandler khandler;
    /**
     * Snapshot of the toolbar at scroll 0, reused as the fake toolbar in the overlay.
     */
    Bitmap toolbarimage;

    public final void init(Toolbar tb_, AvatarsView avatar_, Interfaces.IntReturn getPaddingTop_, Interfaces.IntResult scrollTo_,Interfaces.FloatResult scrol) {
        tb=tb_;
        avatar=avatar_;
        getPaddingTop=getPaddingTop_;
        scrollTo=scrollTo_;
        fsalpha=scrol;
        // The toolbar must use TbBg, because animateAva later calls setAlpha(0) on this
        // background.
        tb.setBackground(new TbBg());

        avatar.setOnClickListener(v->{
            animateAva(avatar.getCurBitmap());
        });

        // Runs only once, after the first layout. By then the toolbar has a height for the
        // snapshot; Bitmap.createBitmap throws on a height of 0.
        tb.addOnLayoutChangeListener(  new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                {updateScroll(0);
                tb.removeOnLayoutChangeListener(this);
                }

            }
        });

        // The pager is made square, with its height set to the screen width.
        int realh=Consts.screenWidth();

        {RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)avatar.getLayoutParams();
        lp.height =realh;
        avatar.setLayoutParams(lp);
        }

    }

    /**
     * Plays the zoom in reverse over 300 ms as f goes from 1 to 0. For example, realtranslt=400
     * and padding 80 start transit at 480, put it at 280 when f=0.5 and end at 80. The alpha value
     * scales every fade.
     */
    private void deanimateAva(final float alpha, final int realtranslt) {
        // The overlay pager is dropped at once, and the transit image stands in for it during the
        // return.
        aview.setAlpha(0f);aview.cleanup();aview=null;
        final int startans=getPaddingTop.action();
        transit.setTranslationY(realtranslt+startans);
        transit.setAlpha(1f);
        Anim.animate(1f,0f,300, (f, ending) -> {
            int myex=Math.round((float)realtranslt*f);
            transit.setTranslationY(myex+startans);
            back.black.setAlpha(alpha*f);
            tbfake.setAlpha(1f-alpha*f);
            tbzoom.setAlpha(alpha*f);
            if (knopka!=null)
                knopka.setAlpha(alpha*f);
            if (shapka!=null)
                shapka.setAlpha(alpha*f);
            // Clearing these fields lets the next animateAva build fresh views; back is replaced
            // by the result of noNeedAnymore in a later post.
            if (ending) {transit=null;tbfake=null;tbzoom=null;knopka=null;shapka=null;
                CallProxy.post(()->back = back.noNeedAnymore());
                avatar.setTranslationY(0f);avatar.setVisibility(View.VISIBLE);tb.setVisibility(View.VISIBLE);
               animatingava=false;
            }
        });
        animatingava=true;

    }

    /**
     * The delete menu item is visible only when the pager holds more than one avatar.
     */
    private void updateKorzinaVis()
    {
        if (korzina!=null)
        {korzina.setVisible(avatar.count()>1);

        }

    }

    /**
     * Does nothing without a toolbar snapshot or during an animation.
     */
    private void animateAva(Bitmap image) {
        if (toolbarimage==null)
            return;
        if (animatingava)
            return;
        final int startans=getPaddingTop.action();
        int cscroll=curscroll;
        int screenw=Consts.screenWidth();
        int screenh=Consts.screenHeight();
        // The distance that centres the square vertically. For example, on a 1080x1920 screen with
        // a top padding of 100: (1920-1080)/2-100 = 320. A result of 0 becomes 1 because revert
        // divides by it.
        int realtranslt=((screenh-screenw)/2)-startans;
        if (realtranslt==0)
            realtranslt=1;
        final int backtranslt=realtranslt;
        back=AlertBase.createFullScreenBack();


        transit=new ImageView(CoreApp.ca());
        transit.setImageBitmap(image);
        transit.setAlpha(0f);
        back.addView(transit,new RelativeLayout.LayoutParams(screenw,screenw));
        transit.setTranslationY(startans);

        aview=new AvatarsView(CoreApp.ca());
        aview.setAlpha(0f);
        aview.setSame(avatar);
        // On a page change, transit shows the new page's bitmap, or loads one if none is ready.
        aview.setHandler(index -> {
                Bitmap bm=aview.getCurBitmap();
                if (bm!=null)
                    transit.setImageBitmap(bm);
                else
                {aview.getCurAvaCore().loadHighest(3,(bit, done) -> {
                    if (bit!=null && transit!=null)
                        transit.setImageBitmap(bit);
                });
                }
                updateTbZoomText();
        },delta -> {
                // Drag distance as a fraction of half the screen width, capped at 1. For example,
                // width 1080 and delta -600 give 600/540, capped to 1, which closes the overlay
                // with alpha 0.
                float absdel=(float)Math.abs(delta);
                float pageofs=absdel/(Consts.screenWidth()/2);
                if (pageofs>1)pageofs=1f;
                if (delta<0)
                {if (pageofs>0.5f)
                {//back down
                    // Adding delta makes the return start from where the drag left the image.
                    // Returning false ends the drag handling.
                    deanimateAva(1f-pageofs,backtranslt+delta);
                    return false;
                }}
                    else
                {back.black.setAlpha(1f-pageofs);
                    tbfake.setAlpha(pageofs);
                    tbzoom.setAlpha(1f-pageofs);
                    if (knopka!=null)
                        knopka.setAlpha(1f-pageofs);
                    if (shapka!=null)
                        shapka.setAlpha(1f-pageofs);
                }
                return true;
        });

        // One close action shared by the overlay tap, the background tap and the select button.
        final View.OnClickListener thisistheend=v -> {
            if (animatingava)return;
            deanimateAva(1f,backtranslt);

        };

        aview.setOnClickListener(thisistheend);
        back.addView(aview,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        tbfake=new View(CoreApp.ca());
        // The fake toolbar has the snapshot's height and sits where the real toolbar was. It fades
        // in as the overlay fades out, so the page looks restored.
        back.addView(tbfake,new RelativeLayout.LayoutParams(screenw,toolbarimage.getHeight()));
        tbfake.setTranslationY(startans);
        BitmapDrawable bd=new BitmapDrawable(App.ctx().getResources(),toolbarimage);
        tbfake.setBackground(bd);
        tbfake.setAlpha(0f);

        tbzoom=new Toolbar();
        tbzoom.setAlpha(0f);
        RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Consts.const_actionbarheight);
        rlp.topMargin=Consts.const_statusbarheight;
        back.addView(tbzoom,rlp);
        tbzoom.initBack(()->deanimateAva(1f,backtranslt));
        if (avadeler!=null) {
            tbzoom.setRiteIconScale(0.5f);
            Drawable rby =App.getResDrawable(R.drawable.ic_delete);
            // The id of the page currently shown in aview is passed to avadeler only from the
            // callback given to I.ask.
            tbzoom.initRiteIcon(rby,
                    (aSender, aItemId) -> {
                        I.ask(App.gets(R.string.system_dialog_del_avatar),() ->
                                avadeler.rslt(aview.getCurAvaCore().id)
                        );
                    });
            updateKorzinaVis();
        }

        if (khandler!=null) {
            LayoutInflater lInflater = CoreApp.ca().getLayoutInflater();
            knopka=lInflater.inflate(R.layout.button, null);
            Button bt=(Button) knopka;
            bt.setText(App.gets(R.string.avatars_button_select));
            knopka.setAlpha(0f);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Places the button dp10 below the bottom edge of the centred square.
            lp.topMargin=((screenh-screenw)/2)+screenw+Consts.dp10;
            back.addView(knopka,lp);
            knopka.setOnClickListener(v->{
                if (!animatingava)
                {khandler.invoke(aview.getCurAvaCore().id,true);
                thisistheend.onClick(null);
                }
            });
        }

        if (avatar.getCurAvaCore().isBanned())
            updateShapka();
        updateTbZoomText();

        back.black.setOnClickListener(thisistheend);
        // Converts pixels of travel into an opacity from 0 to 1.
        final float revert=1f/(float)realtranslt;
        // The total travel covers the scroll offset plus the centring distance. When the page is
        // scrolled, the first cscroll pixels scroll the content back to the top; after that the
        // scroll is pinned at 0 and the real toolbar background is made transparent.
        final int calbackt=realtranslt+cscroll;
        if (cscroll==0)
            scrollTo.rslt(0);
        Anim.animate(0f,1f,300, (f, ending) -> {int myex=Math.round(((float)calbackt)*f);
            if (curscroll>0)
        {if (myex<=cscroll) {
            scrollTo.rslt(cscroll-myex);

        } else
        {//cur alfas
            scrollTo.rslt(0);
            transit.setAlpha(1f);
            fsalpha.rslt(0f);
           tb.getBackground().setAlpha(0);

        }


        } else
            {
                // The pager and transit slide down together. For example, cscroll=0 and
                // realtranslt=320 give at f=0.5 myex=160, a background alpha of 0.5 and a
                // still-visible pager; the pager hides once progress passes half.
                transit.setAlpha(1f);
                avatar.setTranslationY(myex-cscroll);
                transit.setTranslationY(myex-cscroll+startans);
                back.black.setAlpha((float)(myex-cscroll)*revert);
                tbfake.setAlpha(1f-(float)(myex-cscroll)*revert);
                if ((myex-cscroll)*revert>0.5f)
                    avatar.setVisibility(View.INVISIBLE);
                tbzoom.setAlpha((float)(myex-cscroll)*revert);
                if (knopka!=null)
                    knopka.setAlpha((float)(myex-cscroll)*revert);
                if (shapka!=null)
                    shapka.setAlpha((float)(myex-cscroll)*revert);
            }
                // At the end, the live overlay pager replaces the transit image.
                if (ending) { animatingava=false;  transit.setAlpha(0f);aview.setAlpha(1f);tbzoom.setAlpha(1f);}

            });
        animatingava=true;


    }

    /**
     * Does nothing when no overlay is open. The first time, the banner is inflated and added, and
     * the method calls itself once so that the existing-banner branch fills it in. The select
     * button is hidden while the banner shows.
     */
    private void updateShapka() {
        if (back==null)
            return;
        if (shapka!=null)
        {if (avatar.getCurAvaCore().isBanned()) {
            shapka.setVisibility(View.VISIBLE);
            ImageView img=shapka.findViewById(R.id.img);
            img.setImageDrawable(App.getResDrawable(R.drawable.ic_ava_reject_100));
            TextView bt=shapka.findViewById(R.id.btext);
            bt.setText(App.gets(R.string.avatars_rejected));
            if (knopka!=null)
                knopka.setVisibility(View.GONE);
            }
            else
        {  shapka.setVisibility(View.GONE);
            if (knopka!=null)
                knopka.setVisibility(View.VISIBLE);
        }}
            else
        {if (avatar.getCurAvaCore().isBanned()) {
            LayoutInflater lInflater = CoreApp.ca().getLayoutInflater();
            shapka = lInflater.inflate(R.layout.button_d, null);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin=Consts.const_statusbarheight+Consts.const_actionbarheight+Consts.dp10;
            back.addView(shapka,lp);
            updateShapka();
                }
        }
    }



    private void updateTbZoomText() {
        if (tbzoom!=null)
            tbzoom.setTitle(avatar.getTbText(),true);
        if (knopka!=null)
        {
            // The button is enabled only if khandler accepts the current id with doit=false.
            knopka.setEnabled(khandler.invoke(avatar.getCurAvaCore().id,false));
        }
        updateShapka();

    }

    public final void updateScroll(int scrollby)
    {curscroll=scrollby;
        // Scroll as a fraction of the screen width, clamped to 0..1. For example, 540 on a
        // 1080-wide screen passes 0.5 to fsalpha.
        float end=(float)curscroll/(float) Consts.screenWidth();
        if (end<0) end=0;
        if (end>1) end=1;

        fsalpha.rslt(end);
        // The snapshot is taken only once, and only at the top, so it shows the unscrolled
        // toolbar.
        if (curscroll==0 && toolbarimage==null)
           {
               toolbarimage=Bitmap.createBitmap(Consts.screenWidth(),tb.getHeight(),Bitmap.Config.ARGB_8888);
               Canvas canvas=new Canvas(toolbarimage);
               tb.draw(canvas);
           }
        // The pager moves by half the scroll, giving the parallax effect.
        avatar.paralaxY(curscroll/2);

    }

    /**
     * Returns true when the back press is consumed: it is swallowed during an animation, and it
     * closes an open overlay through the background tap.
     */
    public final boolean doBack()
    {if (animatingava)
        return true;
        if (back!=null)
        {back.black.performClick();
        return true;}
        return false;
    }

    public final void refreshAvas(ArrayList<Avas.Ava> avastmp)
    {
        avatar.setAvatars(avastmp);
        updateTbZoomText();
        // An open overlay shows the refreshed current bitmap.
        if (transit!=null)
            transit.setImageBitmap(avatar.getCurBitmap());
        updateKorzinaVis();
    }


}
