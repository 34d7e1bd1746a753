package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View of its own class, so a host can tell its media view apart with isInstance.
 */
public class JustView extends View {

	public JustView(Context context) {
		super(context);
	}

	public JustView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
