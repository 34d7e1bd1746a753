/*
 * Variant of the passcode screen that only checks the saved code, running the Runnable passed as
 * argument on a match.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;

public class EnterPassword extends CreatePassword
{

	@Override protected State prepareState(State state, Object arg)
	{
		if(arg instanceof Runnable)
		{
			if(state==null) state=new State();
			state.onok=(Runnable)arg;
			state.enter=true;
			return state;
		}
		State s = super.prepareState(state, arg);
		s.enter=true;
		return s;
	}

	@Override protected View buildView(LayoutInflater inflater, ViewGroup container)
	{
		// A new State copies the saved code into pin, which would count as already typed, so it is
		// cleared here.
		if(state.pin.toString().equals(App.settings.pincode)) state.pin.setLength(0);
		View r = super.buildView(inflater, container);
		ui.shapka1.setText(App.gets(R.string.passcode_start_screen));
		return r;
	}
}
