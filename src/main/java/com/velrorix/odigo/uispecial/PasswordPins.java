/*
 * Shows four PIN dots and animates each between empty and filled. Each Number pairs an empty view
 * and a filled view drawn in the same spot, and runs a state machine inherited from
 * Anim.StateAnimator in which state 1 means filled. prepare must run first: it creates the Number
 * objects, builds both rows of views into them and snaps them to their starting look. reanimate
 * then drives the states from the typed length, and resetInput shakes the base view while clearing
 * the dots from last to first.
 */
package com.velrorix.odigo.uispecial;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.Interfaces;

public class PasswordPins {
    Number[] numbers=new Number[4];

    class Number extends Anim.StateAnimator{
        @Override
        public void animate(int a, int state) {
            // Filling takes 500ms: in the first 20% of progress the filled dot grows from 0 (ai*5
            // maps 0..0.2 to 0..1), then the outline shrinks from twice its size back to 1; at ai
            // = 0.6 the second phase gets (0.6-0.2)*5/4 = 0.5.
            if(a==0 && state==1){
                fullPin.setScaleX(0);
                fullPin.setScaleY(0);
                fullPin.setAlpha(1);

                emptyPin.setAlpha(1);
                emptyPin.setScaleX(1);
                emptyPin.setScaleY(1);


                Anim.animate(0,1,500, 3,(ai, end) -> {
                    if(ai<0.2f) {
                        float inter = Anim.get_i(0).getInterpolation(ai * 5);
                        fullPin.setScaleX(inter);
                        fullPin.setScaleY(inter);


                        emptyPin.setScaleX(1);
                        emptyPin.setScaleY(1);
                    }
                    else{
                        fullPin.setScaleX(1);
                        fullPin.setScaleY(1);

                        float inter = Anim.get_i(1).getInterpolation((ai-0.2f)*5/4);
                        float s=Bench.lerpFloat(2,1,inter);
                        emptyPin.setScaleX(s);
                        emptyPin.setScaleY(s);
                    }

                    if(end){
                        endOfAnim();
                        finishPin();
                    }
                });
            }

            // Clearing takes 300ms: both views shrink to half in the first half, then the filled
            // dot shrinks to nothing while the outline grows back to full size.
            if(a==1 && state==0){
                Anim.animate(0,1,300,(ai, end) -> {
                    if(ai<0.5f) {
                        //half
                        float s=Bench.lerpFloat(1f,0.5f,ai*2);
                        fullPin.setScaleX(s);
                        fullPin.setScaleY(s);

                        emptyPin.setScaleX(s);
                        emptyPin.setScaleY(s);
                    }
                    else{
                        ai=(ai-0.5f)*2;
                        //normal
                        float inter = Anim.get_i(1).getInterpolation(ai);
                        float s=Bench.lerpFloat(0.5f,0f,ai);
                        fullPin.setScaleX(s);
                        fullPin.setScaleY(s);

                        s=Bench.lerpFloat(0.5f,1,inter);
                        emptyPin.setScaleX(s);
                        emptyPin.setScaleY(s);

                    }

                    if(end){
                        endOfAnim();
                        finishPin();
                    }
                });
            }
        }

        /**
         * Keeps at most one pending callback: a new call drops the old one, then runs at once if
         * the pin is idle or waits for finishPin at the end of the running animation.
         */
        final void onidle(Runnable run){
            idleCallback=null;

            if(isIdle())run.run();
            else idleCallback=run;
        }

        /**
         * Snaps both views to the resting look of the current state, so the end result does not
         * depend on the last animated frame, then runs the pending callback once.
         */
        private void finishPin(){
            if(getCur()==1){
                fullPin.setAlpha(1);
                fullPin.setScaleX(1);
                fullPin.setScaleY(1);

                emptyPin.setScaleX(1);
                emptyPin.setScaleY(1);
            }
            else{
                fullPin.setAlpha(0);
                fullPin.setScaleX(0);
                fullPin.setScaleY(0);

                emptyPin.setAlpha(1);
                emptyPin.setScaleX(1);
                emptyPin.setScaleY(1);
            }

            if(idleCallback!=null){
                idleCallback.run();
                idleCallback=null;
            }
        }

        Number(boolean isfull){
            super(isfull?1:0);
        }

        View emptyPin;
        View fullPin;

        Runnable idleCallback=null;

    }


    public Object tag;
    private void makePins(RelativeLayout back,int resid){
        LinearLayout linearLayout = new LinearLayout(back.getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(-1,Consts.dp20*2);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        back.addView(linearLayout,lp2);

        int pinwh = Consts.DpToPix(16);

        for(int ii=0;ii<4;ii++){
            View box = new View(back.getContext());
            box.setBackground(App.getResDrawable(resid));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pinwh,pinwh);
            if(ii>0) lp.leftMargin = Consts.dp20;
            linearLayout.addView(box,lp);

            // The resource id decides which half of each pair this row fills, so numbers must
            // already hold Number objects.
            if(resid==R.drawable.pin_empty){
                numbers[ii].emptyPin =box;
            }

            if(resid==R.drawable.pin_full){
                numbers[ii].fullPin =box;
            }
        }
    }

    public void prepare(RelativeLayout back,int filllen){
        // Pins with an index below filllen start filled: filllen 2 gives filled, filled, empty,
        // empty.
        for(int oo=0;oo<4;oo++)
            numbers[oo]=new Number(oo<filllen);

        makePins(back, R.drawable.pin_empty);
        // The filled row is added second, so it is drawn over the empty row in the same centered
        // spot.
        makePins(back, R.drawable.pin_full);

        finishAll();
    }

    public final void reanimate(int len){
        int param=0;
        // len 3 sends pins 0 to 2 to state 1 and pin 3 to state 0.
        for(Number num:numbers){
            num.toState(param<len?1:0);
            param++;
        }
    }

    public final void onIdle(Runnable run){
        numbers[numbers.length-1].onidle(run);
    }

    public final Interfaces.FloatResult makeUnpiner(){
        return new Interfaces.FloatResult() {
            float dt = 0.25f;
            float trt = 0;

            // Empties one pin per threshold reached, from the last index down: t reaching 0, 0.25,
            // 0.5 and 0.75 clears pins 3, 2, 1 and 0. Calls below the next threshold, or after all
            // four, do nothing, and one call clears at most one pin.
            int ni = numbers.length-1;
            @Override
            public void rslt(float t) {
                if(t<trt)return;
                if(ni<0)return;
                trt += dt;

                numbers[ni].toState(0);
                ni--;
            }
        };
    }

    private final void finishAll(){
        for(Number num:numbers)
            num.finishPin();
    }

    public final void resetInput(Interfaces.FloatingBool waitint, View base){
        // Raised for the whole shake and lowered only once pin 0, the last one the unpiner
        // empties, has finished animating.
        waitint.v = true;

        Interfaces.FloatResult anim = makeUnpiner();
        Anim.animate(0, 1, 300, 3, (float t, boolean end) -> {
            // The offset is the interpolated t minus 0.5, scaled by dp10; it is set back to 0 on
            // the last frame.
            base.setTranslationX((Anim.get_i(4).getInterpolation(t) - 0.5f) * Consts.dp10);

            anim.rslt(t);

            if(end) {
                base.setTranslationX(0);

                numbers[0].onidle(()-> waitint.v = false);
            }
        });
    }

}
