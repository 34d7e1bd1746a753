/*
 * Builds a phone-style numeric keypad of four rows of three keys into the vertical LinearLayout
 * given to build. build stores the callback first, then addLine creates each row and makeB each
 * key. Digit keys report their digit through onKeyResult, the empty-named key reports -1, and a
 * null name leaves a blank gap. The constructor flag picks between fixed-size round keys and keys
 * that share the row width equally.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.Interfaces;

public class NumKeyboard {
    int paddingLR = 0;
    int paddingB = 0;

    /**
     * When true, keys are fixed squares with round outlines and borderless ripples; when false
     * they stretch by weight to fill thirds of the row.
     */
    boolean circleb = false;
    Interfaces.IntResult onKeyResult;

    public NumKeyboard() {
            buttonSize = Consts.DpToPix(56);
    }

    int buttonSize;

    public NumKeyboard(int paddingLR, int paddingB, boolean circle) {
        buttonSize = Consts.DpToPix(56);
        this.paddingLR = paddingLR;
        this.paddingB = paddingB;
        circleb = circle;
        // Round keys are drawn at buttonSize minus dp10, so growing the row here keeps each key at
        // 56dp and leaves room for its dp10 bottom margin.
        if(circleb) buttonSize += Consts.dp10;
    }

    private void makeB(LinearLayout line,String name,int index){
        FrameLayout box = new FrameLayout(line.getContext());

        LinearLayout.LayoutParams bp=null;
        // Width 0 with weight 1 and match-parent height lets three keys split the row evenly
        // against the weight sum of 3 set in addLine.
        if(circleb) bp = new LinearLayout.LayoutParams(buttonSize-Consts.dp10,buttonSize-Consts.dp10);
        else bp = new LinearLayout.LayoutParams(0,-1,1);

        int bspace=0;
        if(circleb) bspace=Consts.dp10;
        else bspace=Consts.dp5;

        bp.leftMargin=index==0?Consts.dp10:bspace;
        bp.rightMargin=index==2?Consts.dp10:bspace;
        bp.bottomMargin=Consts.dp10;

        line.addView(box,bp);

        // A null name adds only the empty, margined box so the column stays aligned; an empty name
        // still gets a clickable key but no outline.
        if(name != null){
            if(name.length()>0){
                View vb = new View(line.getContext());
                vb.setBackground(App.getResDrawable(circleb?R.drawable.shape_whitewire_r28:R.drawable.shape_whitewire_r5));
                box.addView(vb,new FrameLayout.LayoutParams(-1,-1));
            }
            TextView bt = new TextView(line.getContext());
            bt.setTextColor(Color.WHITE);
            bt.setTextSize(24);
            bt.setGravity(Gravity.CENTER);
            box.addView(bt,new FrameLayout.LayoutParams(-1,-1));

            //RippleDrawable

            TypedValue typedValue = new TypedValue();
            MainActivity.inst().getTheme().resolveAttribute(circleb?android.R.attr.selectableItemBackgroundBorderless:android.R.attr.selectableItemBackground, typedValue, true);

            bt.setBackgroundResource(typedValue.resourceId);
            bt.setClickable(true);

            if(name.length()>0) {
                // The digit comes from the first character: "7\nPQRS" gives '7' - '0' = 7.
                bt.setOnClickListener(v -> onKeyResult.rslt(name.charAt(0) - '0'));
            }

            int pos=name.indexOf('\n');
            // Text after the newline is shrunk to 40%; "1\n " has a blank second line so the 1
            // sits at the same height as keys with letters.
            if(pos>0){
                SpannableStringBuilder spans = new SpannableStringBuilder(name);
                spans.setSpan(new RelativeSizeSpan(0.4f),pos+1,spans.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bt.setText(spans);
            }
            else if(name.length()>0) bt.setText(name);
            else{
                // A zero-width space, then a space whose single character (index 1 to 2) is
                // replaced by the drawable sized to the 24sp text height.
                SpannableStringBuilder spans = new SpannableStringBuilder('\u200B'+" ");
                spans.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_zaboy,Consts.dp3/2,Math.round(Consts.SpToPix(24)),true),1,2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bt.setText(spans);


                bt.setOnClickListener(v -> onKeyResult.rslt(-1));
            }
        }
    }

    private void addLine(LinearLayout formaster,String b1,String b2,String b3){
        LinearLayout line = new LinearLayout(formaster.getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setGravity(Gravity.CENTER_HORIZONTAL);
                if(!circleb)line.setWeightSum(3);

        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, buttonSize);
        pp.leftMargin = paddingLR;
        pp.rightMargin = paddingLR;
        // Only the last row passes a null first key, so the extra bottom padding goes below the
        // keypad alone.
        if(b1==null)pp.bottomMargin=paddingB;
        formaster.addView(line,pp);

        makeB(line,b1,0);
        makeB(line,b2,1);
        makeB(line,b3,2);
    }

    public final void build(LinearLayout formaster, Interfaces.IntResult onKeyResult){
        // Stored before any key exists, because every click lambda reads this field only when
        // tapped.
        this.onKeyResult = onKeyResult;
        addLine(formaster, "1\n ", "2\nABC", "3\nDEF");
        addLine(formaster, "4\nGHI", "5\nJKL", "6\nMNO");
        addLine(formaster, "7\nPQRS", "8\nTUV", "9\nWXYZ");
        addLine(formaster, null, "0", "");

    }
}
