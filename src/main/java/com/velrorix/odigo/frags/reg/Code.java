/*
 * Registration page for entering an invite or promo code. It hands its binding to an InviteCode.UI
 * and reacts to an accepted code by recording it in settings, activating invite codes with the
 * server, and moving to the next page. It also asks G twice, at once and after 300 ms, to summon
 * with the shared InviteStatus, which onDestroy flags to stop.
 */
package com.velrorix.odigo.frags.reg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.databinding.RegisterPageCodeBinding;
import com.velrorix.odigo.frags.InviteCode;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.net.Helpers;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;

public class Code extends Register.Page
{
  InviteCode.UI uicore = new InviteCode.UI(new InviteCode.State());
  Helpers.InviteStatus invitestatus = new Helpers.InviteStatus();

  @Override
  protected void inflate(LayoutInflater inflater, ViewGroup container)
    {
    ui = RegisterPageCodeBinding.inflate(inflater,container,false);
    }


  @Override
  protected boolean hidden()
    {
    return App.settings.promoset || App.settings.inviteset;
    }


  @Override
  protected void onDestroy()
    {
    // Raised before the reference is dropped, so any holder of the same object can see it.
    invitestatus.stop = true;
    invitestatus = null;
    }


  @Override
  protected void setup(Register register)
    {
    RegisterPageCodeBinding ui = (RegisterPageCodeBinding)this.ui;

    ui.getRoot().setOnClickListener(v -> App.hideKeyboard());

    uicore.getState().setcode = (code, prom) ->
      {
      // A null code is ignored; only non-promo codes are activated through meteor, and both kinds
      // hide the button area before advancing.
      if(code!=null)
        {
        if(!prom)
          {
          App.settings.inviteset = true;
          App.meteor.activateInviteCode(code, karma -> InviteCode.showKarmaAlert(karma, () -> {}));
          }
        else
          App.settings.promoset = true;
        App.saveSettings();

        ui.btnarea.setVisibility(View.GONE);

        register.nextPage(this);
        }
      };
    uicore.setCtls(ui);

    ViewGroup.LayoutParams lp = ui.pikcha.getLayoutParams();
    // The picture is a square at three fifths of screen width, e.g. 1080 px gives 648 by 648.
    lp.width = Consts.screenWidth()*3/5;
    lp.height = lp.width;
    ui.pikcha.setLayoutParams(lp);
    ui.pikcha.setMinimumWidth(lp.width);
    ui.pikcha.setMinimumHeight(lp.height);

    CallProxy.post(() -> G.get().summon(4194304, invitestatus));
    CallProxy.post(300, () -> G.get().summon(4194304, invitestatus));

    ui.btnarea.setVisibility(App.settings.promoset || App.settings.inviteset? View.GONE : View.VISIBLE);

    ui.next.setOnClickListener(v -> register.nextPage(this));
    ui.prev.setOnClickListener(v -> register.prevPage(this));
    }
  }
