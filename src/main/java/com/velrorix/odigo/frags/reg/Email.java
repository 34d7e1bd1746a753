/*
 * Registration page for an optional email address. Each text change stores the raw text and runs
 * recheckemail, which validates it, moves EmailState into a checking state and asks meteor whether
 * the address exists; the reply sets eml and a result state only if it still matches the current
 * text. EmailState forwards every state to signal, which shows the matching message and enables or
 * disables Next. Next submits eml through setEmail when one was confirmed, then advances; a login
 * event from G reruns the check.
 */
package com.velrorix.odigo.frags.reg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.RegisterPageEmailBinding;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.ui.Helpers;

public class Email extends Register.Page implements Glob.Receiver
{
  /**
   * Address confirmed by the server check; empty means Next submits nothing. emlt holds the latest
   * typed text.
   */
  String eml = "";
  String emlt;
  boolean email_ok = false;
  EmailState estate;


  @Override
  protected boolean hidden()
    {
    // Never hides the page; it just resyncs Next with the promo flag, and skips that before
    // inflate.
    if(ui!=null)
      ((RegisterPageEmailBinding)ui).next.setEnabled(!App.settings.promoset);
    return false;
    }


  /**
   * Retries after 1 s only for the send-error id and only while attempt is below 3, so starting at
   * 1 gives at most three calls. Errors are bracketed strings: the first and last characters are
   * stripped before mapping to an id, and strings of two or fewer characters, or an id of 0, show
   * nothing.
   */
  static void setEmail(int attempt, String em)
    {
    App.meteor.setEmail(em,(error) ->
      {
      if(error==null)
        {
        I.askAlert(Utils.replacer(R.string.verification_alert_sent_email_ok,em),null,null,null,false);
        G.get().summon(32768,new Integer(8));
        }
      else if(error.length()>2)
        {
        int id = Utils.string2id(error.substring(1,error.length()-1));
        if(id==R.string.verification_alert_send_email_error && attempt<3)
          {
          CallProxy.post(1000,() -> setEmail(attempt+1,em));
          return;
          }
        else if(id!=0)
          I.askAlert(id);
        }
      });
    }


  @Override
  protected void signal(Object extra)
    {
    if(!(extra instanceof Integer))
      return;
    int errst = (int)extra;

    RegisterPageEmailBinding ui = (RegisterPageEmailBinding)this.ui;

    // Zero clears the message; any nonzero id becomes the message text, while only the four listed
    // ids change the spinner, the colour and Next.
    if(errst!=0)
      {
      switch(errst)
        {
        case R.string.profile_msg_checking:
          ui.checkpb.setVisibility(View.VISIBLE);
          ui.emailerrortext.setTextColor(0xFFFFFFFF);
          ui.emailerror.setVisibility(View.VISIBLE);
          ui.next.setEnabled(false);
          break;
        case R.string.verification_email_already_exist:
          ui.checkpb.setVisibility(View.GONE);
          ui.emailerrortext.setTextColor(0xFFFF8080);
          ui.emailerror.setVisibility(View.VISIBLE);
          ui.next.setEnabled(false);
          break;
        case R.string.verification_email_error:
          ui.checkpb.setVisibility(View.GONE);
          ui.emailerrortext.setTextColor(0xFFFF8080);
          ui.emailerror.setVisibility(View.VISIBLE);
          // Dropping the confirmed address keeps Next from submitting a stale one.
          eml = "";
          ui.next.setEnabled(false);
          break;
        case R.string.verification_email_ok_reg:
          ui.checkpb.setVisibility(View.GONE);
          ui.emailerrortext.setTextColor(0xFF80FF80);
          ui.emailerror.setVisibility(View.VISIBLE);
          ui.next.setEnabled(true);
          break;
        }
      ui.emailerrortext.setText(errst);
      }
    else
      {
      ui.emailerror.setVisibility(View.INVISIBLE);
      ui.next.setEnabled(!App.settings.promoset);
      }
    }


  private void recheckemail()
    {
    RegisterPageEmailBinding ui = (RegisterPageEmailBinding)this.ui;

    if(emlt==null)
      return;
    String em = Bench.getValidEmail(emlt);
    // Empty text is accepted: it clears eml and resets the state to 0.
    email_ok = em!=null || Bench.isEmpty(emlt);
    if(email_ok)
      {
      if(Bench.isEmpty(emlt))
        {
        ui.next.setEnabled(!App.settings.promoset);
        eml = "";
        estate.toState(0);
        return;
        }
      ui.next.setEnabled(false);
      estate.toState(R.string.profile_msg_checking);
      emlt = em; //we're checking a verified one!

      Runnable chwait = () ->
        {
        if(Bench.getValidEmail(emlt)==null)
          {
          estate.toState(R.string.verification_email_error);
          return;
          }

        // When not logged in nothing happens now; the login event in globalEvent reruns the check.
        if (!App.meteor.isLoggedIn()) return;
        App.meteor.checkEmail(emlt, (email,bexists) ->
        {
          // Replies for text that has since changed are ignored.
          if(emlt.equals(email))
          {
            eml = emlt;
            if (bexists)
            {
              estate.toState(R.string.verification_email_already_exist);
            } else
            {
              estate.toState(R.string.verification_email_ok_reg);
              ui.next.setText(App.gets(R.string.reg_next_button));
            }
          }
        });
        };

      chwait.run();
      // One retry after 2 s if Next is still disabled, e.g. when the first reply never came.
      CallProxy.post(2000, () ->
        { if(!ui.next.isEnabled()) chwait.run(); });
      }
    else
      estate.toState(R.string.verification_email_error);
    }



  @Override
  protected void inflate(LayoutInflater inflater, ViewGroup container)
    {
    ui = RegisterPageEmailBinding.inflate(inflater,container,false);
    // Registered with the same mask that globalEvent tests; onDestroy unregisters it.
    G.get().reg(this,134217728);
    }



  @Override
  protected void setup(Register register)
    {
    RegisterPageEmailBinding ui = (RegisterPageEmailBinding)this.ui;
    if(estate==null)
      estate = new EmailState();

    ui.getRoot().setOnClickListener(v -> App.hideKeyboard());

    ViewGroup.LayoutParams lp = ui.pikcha.getLayoutParams();
    // The picture is a quarter of screen width with height at 19/30 of that, e.g. 1080 px gives
    // 270 by 171.
    lp.width = Consts.screenWidth()/4;
    lp.height = lp.width*19/30;
    ui.pikcha.setLayoutParams(lp);
    ui.pikcha.setMinimumWidth(lp.width);
    ui.pikcha.setMinimumHeight(lp.height);

    if(emlt!=null)
      ui.email.setText(emlt);
    Helpers.onChange(ui.email, (es) ->
      {
      emlt = es;
      recheckemail();
      });

    ui.next.setOnClickListener(v ->
      {
      // With a confirmed address, Next requires a login and stops here without one.
      if(!eml.isEmpty())
        {
        if(!App.meteor.isLoggedIn())
          {
          App.toast(App.gets(R.string.alert_not_connected));
          return;
          }

        setEmail(1,eml);
        }
      register.nextPage(this);
      });

    ui.prev.setOnClickListener(v -> register.prevPage(this));

    ui.next.setEnabled(!App.settings.promoset);

    recheckemail();
    }


  @Override
  public void globalEvent(int message, Object extra)
    {
    if((message&0x8000000)!=0)
      {
      if(!(((CommCore.ConnEvent)extra).loggedin))
        return;
      recheckemail();
      }
    }


  @Override
  protected void onDestroy()
    {
    G.get().unreg(this);
    }



  class EmailState extends Anim.StateDelay
  {
    @Override
    public int getStateDelay(int state)
      {
      return state==R.string.profile_msg_checking? 500 : 0;
      }

    @Override
    public void applyState(int state)
      {
      signal(state);
      }
  }
}
