/*
 * Shows the passcode intro page: a titled toolbar with a back button, a header image loaded from
 * assets, and an activate button that opens CreatePassword with argument 1.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragPasswordBinding;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.ui.Frag;

public class Password extends F<Frag.NoState> {

    FragPasswordBinding ui;

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        ui =FragPasswordBinding.inflate(inflater, container, false);
        ui.toolbar.setTitle(App.gets(R.string.passcode_title), true);
        ui.toolbar.initBack(this::onBackPressed);
        ImageProc.load("file:///android_asset/password.png", ui.shapka, null);
        ui.activate.setOnClickListener(view -> CoreApp.ca().toFrag(CreatePassword.class, 1, null));
        return ui.getRoot();
    }
}
