/*
 * Lets the user replace their avatar by tapping an ImageView, and keeps that view showing the
 * current or pending avatar. init must run before choose or any event, since it sets the view, the
 * hit rectangle and the result callback. Global events refresh the view (0x40), hide it while
 * storing a pending bitmap (0x80), or show it again (256). A pending bitmap in beforeset takes
 * priority over the account's main avatar when drawing. onBackShown applies a refresh deferred by
 * forceUpdate or the 0x80 event.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.frags.Avatars;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.Interfaces;

public class AvatarChooser implements Glob.Receiver {

	
	ImageView ava;
	/**
	 * The on-screen square of the avatar, passed to the avatar picker; a negative top makes choose
	 * recompute it.
	 */
	Rect avar;
	Bitmap beforeset;
	Interfaces.BoolReturn isActive;

	int ascale = 42857;
	Interfaces.StringResult onchoose;

	public AvatarChooser(Interfaces.BoolReturn isActive) {
		this.isActive = isActive;
		G.get().reg(this, 0x40 | 0x80 | 256);
	}
	public final void forceUpdate() {
		updav = true;
		updateAvatar();
	}
	boolean updav = false;

	@Override
	public void globalEvent(int code, Object data) {
		if ((code&0x40) != 0)
			updateAvatar();
		if ((code&0x80) != 0) {
			ava.setVisibility(View.INVISIBLE);
			beforeset = (Bitmap)data;
			updav = true;
		}
		if ((code&256) != 0)
			ava.setVisibility(View.VISIBLE);
	}

	public final void updateAvatar() {
		G.delayCall(7, this::updateAvatarNow);
	}

	private void changeAvatar() {
		// Does nothing if the avatar picker is already open.
		if (CoreApp.ca().isFrag(Avatars.class))
			return;
		if (!G.get().isBit(16) && App.meteor.isConnected()) {
			App.meteor.loadAvatarsCollection();
			MainActivity.inst().toAvatars(s -> {
				// Custom picks arrive as "(custom)" plus an id; the 8-character prefix is stripped
				// and the lowest-resolution image becomes beforeset. They do not reach onchoose;
				// only other picks are added to the collection and reported.
				if (s.startsWith("(custom)")) {
					beforeset = null;
					Avas.Ava ava = RuntimeStorage.avas.get(s.substring(8));
					//noinspection CodeBlock2Expr
					if (ava != null)
						ava.loadLowest(-1, 0, false, (lowest, u) -> {
							beforeset = lowest;
						});
				} else {
					App.meteor.addCollectionAvatar(s, true);
					onchoose.rslt(s);
				}
			}, avar, ascale);
		} else
			I.askAlert(R.string.alert_not_connected);
	}

	final public void choose() {
		if (avar.top < 0) {
			int[] wl = new int[2];
			ava.getLocationOnScreen(wl);
			int dpsz = ava.getHeight();
			// Centers the square horizontally at the view's current screen top, using its height
			// as side, e.g. width 1080 and height 200 give left 440.
			avar = new Rect(wl[0] = (Consts.screenWidth()-dpsz)/2, wl[1], wl[0]+dpsz, wl[1]+dpsz);
		}
		if (isActive.action())
			changeAvatar();
	}

	Interfaces.Cancelable proctask = null;

	final public void init(ImageView iv, int top, int scale, Interfaces.StringResult cb) {
		ascale = scale;
		ava = iv;
		onchoose = cb;
		int sz = Utils.avasize(ascale);
		ava.setMinimumWidth(sz);
		ava.setMinimumHeight(sz);
		ava.setOnClickListener(v->choose());
		int left = (Consts.screenWidth()-sz)/2;
		avar = new Rect(left, top, left+sz, top+sz);
		updateAvatarNow();
	}

	final public void updateAvatarNow() {
		int sz = Utils.avasize(ascale);
		if (beforeset != null) {
			// Cancels the previous load and compares the finishing task with proctask, so only the
			// newest load sets the image.
			if (proctask != null)
				proctask.cancel();
			proctask =
			ImageProc.load(() -> beforeset, sz, 3, (task, u, r) -> {
				if (proctask == task) {
					ava.setImageBitmap(r);
					proctask = null;
				}
			});
		} else {
			Avas.Ava ava = App.meteor.mainAva();
			if (ava == null)
				ava = RuntimeStorage.avas.ava404();
			ava.loadTo(-1, sz, true, this.ava);
		}
	}

	public final boolean onBackShown() {
		if (updav) {
			updateAvatarNow();
			updav = false;
			return true;
		}
		return false;
	}
	
}
