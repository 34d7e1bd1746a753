/*
 * Four-digit passcode screen driven by an on-screen number pad. onk collects digits into state.pin
 * and, at four digits, either checks them against the saved pincode (enter mode) or runs a
 * create-and-confirm flow. In create mode the first entry is stored in pin1 by secondEnter, which
 * slides the confirmation header in; a matching second entry saves the code and goes back. State
 * survives view rebuilds, and buildView resumes the confirmation step when pin1 is set.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragCreatepasswordBinding;
import com.velrorix.odigo.uispecial.NumKeyboard;
import com.velrorix.odigo.uispecial.PasswordPins;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;

public class CreatePassword extends F<CreatePassword.State>
{
	static class State
	{
		StringBuffer pin = new StringBuffer(Bench.notNull(App.settings.pincode));
		boolean enter = false;
		boolean change = false;
		String pin1;
		Runnable onok;
	}

	@Override protected State prepareState(State state, Object arg)
	{
		return state==null ? new State() : state;
	}

	PasswordPins pins = new PasswordPins();
	Interfaces.FloatingBool lockinput = new Interfaces.FloatingBool(false);
	/**
	 * Negative keys delete the last digit; other keys append their digit and are ignored beyond
	 * four. Example: keys 1,2,3,4 fill the pin and trigger the check, and a fifth key is dropped.
	 */
	void onk(int but)
	{
		if(lockinput.v) return;
		if(but<0)
		{
			if(state.pin.length()==0) return;
			state.pin.setLength(state.pin.length() - 1);
		}
		else
		{
			if (state.pin.length() >= 4) return;
			state.pin.append((char) (but+'0'));
		}
		pins.reanimate(state.pin.length());
		if(state.pin.length() < 4) return;
		if(state.enter)
		{
			if(App.settings.pincode.equals(state.pin.toString())) state.onok.run();
				else {state.pin.setLength(0); pins.onIdle(()->pins.resetInput(lockinput, ui.shapka1));}
			return;
		}
		if(state.pin1==null)
		{
			pins.onIdle(this::secondEnter);
		}
		else
		{
			if(state.pin1.equals(state.pin.toString()))
			{
				App.settings.pincode = state.pin1;
				App.saveSettingsNow();
				G.get().summon(8388608);
				pins.onIdle(()-> CoreApp.ca().back());
			}else {state.pin.setLength(0); pins.onIdle(()->pins.resetInput(lockinput, ui.shapka2));}
		}
	}
	private void secondEnter()
	{
		// Input stays locked from here until the slide finishes and the pins are idle, so no digit
		// lands mid-animation.
		lockinput.v=true;
		if(state.pin1==null) state.pin1=state.pin.toString();
		ui.shapka2.setVisibility(View.VISIBLE);
		ui.shapka2.setTranslationX(Consts.screenWidth());
		ui.shapka2.setRotation(90);
		Interfaces.FloatResult anim = pins.makeUnpiner();
		Anim.animate(0, 1, 300, 3, (v,hz)->{
			float k = Anim.get_i(0).getInterpolation(v);
			ui.shapka1.setRotation(k*-90);
			ui.shapka1.setTranslationX(k * -Consts.screenWidth());
			float kk = Bench.lerpFloat(1,0,Anim.get_i(1).getInterpolation(v));
			ui.shapka2.setTranslationX(kk*Consts.screenWidth());
			ui.shapka2.setRotation(kk*90);
			anim.rslt(v);
			if(hz){
				state.pin.setLength(0);
				ui.shapka1.setVisibility(View.GONE);
				pins.onIdle(()->lockinput.v=false);
			}
		});
	}

	protected FragCreatepasswordBinding ui;
	@Override protected View buildView(LayoutInflater inflater, ViewGroup container)
	{
		ui = FragCreatepasswordBinding.inflate(inflater, container, false);
		ui.toolbar.setTitle(App.gets(R.string.passcode_title), true);
		CreatePassword self=this;
		ui.toolbar.initBack(()->self.onBackPressed());
		pins.prepare(ui.pins, state.pin.length());
		new NumKeyboard().build(ui.kbd, this::onk);
		// state.pin starts as the stored pincode, so outside enter mode a stored four-digit code
		// counts as the first entry and the screen opens on the confirmation step.
		if(state.pin1!=null || (state.pin.length()==4 && !state.enter)) secondEnter();
		return ui.getRoot();
	}
}
