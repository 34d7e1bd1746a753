/*
 * Overlay grid of nine emoji buttons drawn over a blurred copy of what lies behind it. Tapping one
 * sends that emoji's resource name, prefixed with e_, through App.meteor.storyEmo together with
 * the state string, then closes.
 */
package com.velrorix.odigo.frags;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Res;
import com.velrorix.odigo.databinding.FragEmojiselBinding;
import com.velrorix.odigo.drawable.ParalaxDrawable;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.ui.FragScroller;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public class EmojiSel extends FragScroller.FF<String>
{
	@Override protected String prepareState(String state, Object arg){return state;}

	/**
	 * The parallax background depends on scroll position, so it has to redraw on every scroll.
	 */
	@Override protected void onScroll()
	{
		if(pd!=null) pd.invalidateSelf();
	}

	ParalaxDrawable pd;
	private void initb(ScaleButton b, int emo)
	{
		b.changeImage(App.getResDrawable(Res.valByIndex("emo_", emo)));
		ScaleButton.setAction(b, ()->{
			String sss = Res.nameByIndex("emo_", emo);
			App.meteor.storyEmo(state, "e_" + sss);
			close(true);
		});
	}

	FragEmojiselBinding ui;
	@Override protected View buildView(LayoutInflater inflater, ViewGroup container)
	{
		ui = FragEmojiselBinding.inflate(inflater, container, false);
		// Button i shows and sends the i-th emo_ resource, so reordering these calls changes which
		// emoji each cell gives.
		initb(ui.e00,0);
		initb(ui.e10,1);
		initb(ui.e20,2);
		initb(ui.e01,3);
		initb(ui.e11,4);
		initb(ui.e21,5);
		initb(ui.e02,6);
		initb(ui.e12,7);
		initb(ui.e22,8);
		use(ui.getRoot());
		{
			Bitmap bmp = new Utils.Blurer().blur((View) frame.get().getParent());
			pd = new ParalaxDrawable(frame.get(), bmp, 0x80000000);
			ui.getRoot().setBackground(pd);
		}
		return ui.getRoot();
	}
}
