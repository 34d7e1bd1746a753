/*
 * Registration page for picking an avatar. Setup wires an AvatarChooser to the avatar view and the
 * choose button, and stores a global-event receiver in the Next button's tag so that an event
 * relabels the button. onDestroy reads that tag back to unregister the receiver, along with the
 * chooser when one exists.
 */
package com.velrorix.odigo.frags.reg;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.RegisterPageAvatarBinding;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.uispecial.AvatarChooser;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;

public class Avatar extends Register.Page
{
  AvatarChooser achooser;
  /**
   * Set by the global event and kept across setup calls, so a rebuilt page restores the Next
   * label.
   */
  boolean page2dirty;


  @Override
  protected void onBackShown()
    {
    if(achooser!=null)
      achooser.onBackShown();
    }


  @Override
  protected void onDestroy()
    {
    if(achooser!=null)
      G.get().unreg(achooser);
    RegisterPageAvatarBinding ui = (RegisterPageAvatarBinding)this.ui;
    Glob.Receiver sb = (Glob.Receiver)ui.next.getTag();
    G.get().unreg(sb);
    ui.next.setTag(null);
    }


  @Override
  protected void inflate(LayoutInflater inflater, ViewGroup container)
    {
    ui = RegisterPageAvatarBinding.inflate(inflater,container,false);
    }



  @Override
  protected void setup(Register register)
    {
    RegisterPageAvatarBinding ui = (RegisterPageAvatarBinding) this.ui;

    if(achooser==null)
      {
      achooser = new AvatarChooser
        (
        () -> CoreApp.ca().isTop(Register.class)
        );
      }
    // The callback given for a chosen bitmap does nothing.
    achooser.init(ui.ava, -1, 62857, (bmp) -> {});

    ui.chooseava.setOnClickListener(v -> achooser.choose());

    if(page2dirty)
      ui.next.setText(App.gets(R.string.reg_next_button));
    // The receiver registers itself with G from its field initializer when it is constructed;
    // keeping it in the tag is what lets onDestroy find and unregister it.
    ui.next.setTag(new Glob.Receiver()
      {
      Button sb = gsb(); //init global listener and update tag

      @Override
      public void globalEvent(int message, Object extra)
        {
        page2dirty = true;
        ui.next.setText(App.gets(R.string.reg_next_button)); //ensure button state updated
        }

      Button gsb()
        {
        G.get().reg(this,64);
        return ui.next;
        }
      });

    ui.next.setOnClickListener(v -> register.nextPage(this));
    ui.prev.setOnClickListener(v -> register.prevPage(this));
    }
  }
