/*
 * Text view that passes every string given to setText through Bench.decodeCode before displaying
 * it.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.velrorix.toolkit.Bench;

public class DecodeTextView extends AppCompatTextView {
    public DecodeTextView(Context context) {
        super(context);
    }

    public DecodeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecodeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // TextView.setText(CharSequence) reaches this overload too, so plain setText calls are
        // also decoded.
        super.setText(Bench.decodeCode(text.toString()), type);
    }
}
