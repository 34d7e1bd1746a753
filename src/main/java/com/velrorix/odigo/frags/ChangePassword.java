/*
 * Reuses the passcode creation screen in change mode: prepareState sets state.change, and
 * buildView clears any entered pin digits before the parent builds its view, then shows the prompt
 * for entering the new passcode.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;

public class ChangePassword extends CreatePassword {
    @Override
    protected CreatePassword.State prepareState (CreatePassword.State state, Object args) {
        state = super.prepareState (state, args);
        state.change = true;
        return state;
    }

    @Override
    protected View buildView (LayoutInflater inflater, ViewGroup container)
    {
        ((State)state).pin.setLength (0);
        View view = super.buildView (inflater, container);
        ui.shapka1.setText (App.gets (R.string.passcode_enter_new));
        return view;
    }
}
