/*
 * Text view whose background is set only through setState, which keeps a ChatItemDrawable in step
 * with a state byte; the public setBackground calls Debug.BR and sets nothing.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatTextView;

import com.velrorix.odigo.drawable.ChatItemDrawable;
import com.velrorix.odigo.tools.Debug;

public class ChatItemText extends AppCompatTextView {
    public ChatItemText(Context context) {
        super(context);
    }

    @Override
    public void setBackground(Drawable background) {
        Debug.BR();
    }

    public final void setState(byte state) {
        setState(state, null);
    }

    /**
     * State -99 removes the background. Any other state updates the existing ChatItemDrawable or
     * installs a new one, and a null lastitem leaves its last-item flag unchanged.
     */
    public final void setState(byte state, Boolean lastitem) {
        if(state==-99) {
            super.setBackground(null);
            return;
        }
        Drawable drw = getBackground();
        if(!(drw instanceof ChatItemDrawable))
        {
            super.setBackground(drw = new ChatItemDrawable(state));
        }
        else
        {
            ((ChatItemDrawable)drw).setState(state);
        }
        if(lastitem!=null)
            ((ChatItemDrawable)drw).lastItem(lastitem);
    }
}
