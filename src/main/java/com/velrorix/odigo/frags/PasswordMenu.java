/*
 * Shows the menu for an existing passcode: a button that asks to turn it off, a button that opens
 * ChangePassword, and two text blocks, all laid out by UIListMaker inside the canvas. Confirming
 * the turn-off clears the pincode, notifies listeners, saves settings and leaves this page.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragPasscodeBinding;
import com.velrorix.odigo.uispecial.BMenu;
import com.velrorix.odigo.uispecial.UIListMaker;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;

public class PasswordMenu extends F<Frag.NoState> {
    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        FragPasscodeBinding ui =FragPasscodeBinding.inflate(inflater, container, false);
        ui.toolbar.setTitle(App.gets(R.string.passcode_title), true);
        ui.toolbar.initBack(this::onBackPressed);
        UIListMaker maker = new UIListMaker();
        maker.addBlock(ui.canvas);
        maker.addButton(R.string.passcode_button_unplug, () -> {
            // The menu's result callback does nothing; the cancel item closes the menu itself
            // through hide.
            BMenu menu = BMenu.build(result -> {
            });
            menu.addItem(App.gets(R.string.passcode_turn_off_button), App.getResColor(R.color.commonbutton), () -> {
                // With an empty pincode the four-digit check in Main no longer passes, and the
                // 0x800000 event makes Main redraw its title icon to match.
                App.settings.pincode = "";
                G.get().summon(0x800000);
                // Settings are saved at once, before back() leaves this page.
                App.saveSettingsNow();
                CoreApp.ca().back();
            });
            menu.addItem(App.gets(R.string.passcode_turn_off_button_cancel), App.getResColor(R.color.yellowbutton), () -> {
                menu.hide(null);
            });
            menu.setTitle(App.gets(R.string.passcode_turn_off_topic) + "\n" + App.gets(R.string.passcode_turn_off));
            menu.showForCenter();
        });
        maker.addButton(R.string.passcode_button_change, () -> CoreApp.ca().toFrag(ChangePassword.class));
        maker.addText(ui.canvas, R.string.passcode_text);
        maker.addText(ui.canvas, R.string.passcode_warning);
        return ui.getRoot();
    }
}
