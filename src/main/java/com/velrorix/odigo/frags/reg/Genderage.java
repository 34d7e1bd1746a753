/*
 * Registration page for the user's gender and age. Values are copied from settings in inflate, or
 * reset by okLogin, then edited through the gender buttons, an any-age or specific-age switch and
 * a seek bar that works with one thumb or as a range; saveValues writes them back when Next is
 * pressed. Changed fields are sent to meteor as a bit mask, and the first edit relabels Next.
 */
package com.velrorix.odigo.frags.reg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionManager;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.odigo.databinding.RegisterPageGenderageBinding;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Interfaces;

public class Genderage extends Register.Page
{
  /**
   * 0, 1 or 2, matching the three gender buttons.
   */
  int my_gender;
  int myage0;
  int myage1;
  /**
   * True means no age filter; it is stored as both ages 0.
   */
  boolean myageany;
  int pppcollp, pppexpad;


  /**
   * Bit 1 marks a gender change and bit 2 an age change; nothing is sent when neither changed.
   */
  protected void saveValues()
    {
    int chmask = 0;

    int mg = this.my_gender;
    if(mg!=App.settings.my_gender)
      {
      App.settings.my_gender = this.my_gender;
      App.settings_dirty = true;
      chmask |= 1;
      }
    int ag0 = myage0;
    int ag1 = myage1;
    if(myageany)
      ag0 = ag1 = 0;

    if(ag0!=App.settings.my_age_0 || ag1!=App.settings.my_age_1)
      {
      App.settings.my_age_0 = ag0;
      App.settings.my_age_1 = ag1;
      App.settings_dirty = true;
      chmask |= 2;
      }

    if(chmask!=0)
      App.meteor.sendProfileInfo(chmask);
    }


  @Override
  protected void inflate(LayoutInflater inflater, ViewGroup container)
    {
    ui = RegisterPageGenderageBinding.inflate(inflater,container,false);
    my_gender = App.settings.my_gender;
    // Ages 0 and 0 in settings are read back as any age.
    myageany = App.settings.my_age_0==0 && App.settings.my_age_1==0;
    myage0 = App.settings.my_age_0;
    myage1 = App.settings.my_age_1;
    }


  @Override
  protected void okLogin()
    {
    // Resets to any age while keeping the saved gender.
    my_gender = App.settings.my_gender;
    myageany = true;
    myage0 = myage1 = 0;
    }


  @Override
  public void setup(Register register)
    {
    // With regpage 0, no listeners are attached.
    if(App.settings.regpage==0)
      return;

    RegisterPageGenderageBinding ui = (RegisterPageGenderageBinding)this.ui;

    // Relabels Next only on the first change made during this setup.
    Runnable stchanged = new Runnable()
      {
      boolean ad = false;

      public void run()
        {
        if(!ad)
          ui.next.setText(App.gets(R.string.reg_next_button));
        ad = true;
        }
      };

    Runnable setsex = () ->
      {
      ui.myGender0.setActivated(my_gender==0);
      ui.myGender1.setActivated(my_gender==1);
      ui.myGender2.setActivated(my_gender==2);
      };
    setsex.run();
    ui.myGender0.setOnClickListener(v ->
      {
      if(my_gender!=0)
        {
        my_gender = 0;
        setsex.run();
        stchanged.run();
        }
      });
    ui.myGender1.setOnClickListener(v ->
      {
      if(my_gender!=1)
        {
        my_gender = 1;
        setsex.run();
        stchanged.run();
        }
      });
    ui.myGender2.setOnClickListener(v ->
      {
      if(my_gender!=2)
        {
        my_gender = 2;
        setsex.run();
        stchanged.run();
        }
      });

    ui.myAge0.setActivated(myageany);
    ui.myAge0.setActivated(!myageany);
    Runnable agetxt = () ->
      {
      // The text shows the prompt for any age, one age when both ends agree, otherwise the range.
      // Equal ends of 0 are first replaced by the seek bar minimum.
      if(myageany && myage0==0 && myage1==0)
        {
        ui.myAge1.setText(App.gets(R.string.reg_2_age_choose));
        return;
        }
      if(myage0==myage1)
        {
        if(myage0==0)
          myage1 = myage0 = (Integer)ui.age.getAbsoluteMinValue();
        ui.myAge1.setText(Utils.makeYears(myage0));
        }
      else ui.myAge1.setText(Utils.replacer(App.gets(R.string.age_range),""+myage0,""+myage1));
      };
    agetxt.run();

    // True means range mode, set when the ages differ; range mode uses two thumbs with maxdelta
    // 10, single mode one thumb with maxdelta 0.
    Interfaces.FloatingBool single = new Interfaces.FloatingBool(myage0!=myage1);
    RangeSeekBar sb = ui.age;
    sb.maxdelta = single.v? 10:0;
    sb.singleThumb(!single.v);
    sb.setSelectedMinValue(myage0);
    sb.setSelectedMaxValue(myage1);
    sb.setNotifyWhileDragging(true);

    ui.sbpanel.setVisibility(myageany? View.GONE : View.VISIBLE);
    ui.chop.setVisibility(myageany? View.VISIBLE : View.GONE);
    ui.myAge0.setActivated(myageany);
    ui.myAge1.setActivated(!myageany);

    // Heights are read after 100 ms, once laid out; pppcollp records the collapsed layout and
    // pppexpad the expanded one.
    CallProxy.post(100, () ->
      {
      if(myageany)
        pppcollp = ui.ppp.getHeight();
      else
        pppexpad = ui.ppp.getHeight();
      });

    sb.setOnRangeSeekBarChangeListener((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) (bar, minValue, maxValue) ->
      {
      // Bar moves are ignored while any age is selected.
      if(myage0!=minValue && !myageany)
        {
        myage0 = minValue;
        agetxt.run();
        stchanged.run();
        }
      if(myage1!=maxValue && !myageany)
        {
        myage1 = maxValue;
        agetxt.run();
        stchanged.run();
        }
      });

    ui.agerange.setChecked(single.v,false);
    ui.agerange.setParentHandler(sc ->
      {
      single.v = !single.v;
      sc.setChecked(single.v,true);
      // Switching to single collapses both ends to myage0; switching to range spans 10 years
      // capped at 99, e.g. 95 gives 95 to 99.
      if(!single.v)
        {
        myage1 = myage0;
        sb.singleThumb(true);
        sb.maxdelta = 0;
        sb.setSelectedMinValue(myage0);
        sb.setSelectedMaxValue(myage0);
        }
      else
        {
        sb.singleThumb(false);
        sb.maxdelta = 10;
        myage1 = myage0+10;
        if(myage1>99)
          myage1 = 99;
        sb.setSelectedMinValue(myage0);
        sb.setSelectedMaxValue(myage1);
        }
      agetxt.run();
      stchanged.run();
      });

    ui.myAge0.setOnClickListener(v ->
      {
      // The ages are kept, so choosing a specific age again restores them.
      myageany = true;
      ui.myAge0.setActivated(true);
      ui.myAge1.setActivated(false);

      TransitionManager.beginDelayedTransition(ui.card);
      ui.sbpanel.setVisibility(View.GONE);
      ui.chop.setVisibility(View.VISIBLE);
      CallProxy.post(100, () ->
        {
        pppcollp = ui.ppp.getHeight();
        correct(ui.chop);
        });

      agetxt.run();
      stchanged.run();
      });
    ui.myAge1.setOnClickListener(v ->
      {
      myageany = false;
      ui.myAge0.setActivated(false);
      ui.myAge1.setActivated(true);
      TransitionManager.beginDelayedTransition(ui.card);
      ui.sbpanel.setVisibility(View.VISIBLE);
      ui.chop.setVisibility(View.GONE);

      CallProxy.post(100, () ->
        {
        pppexpad = ui.ppp.getHeight();
        correct(ui.chop);
        });
      // If no age was chosen yet, start at the bar minimum, spanning 10 more in range mode.
      if(myage0==0)
        {
        myage0 = (Integer)sb.getAbsoluteMinValue();
        myage1 = ((Integer)sb.getAbsoluteMinValue())+(single.v? 10:0);
        sb.setSelectedMinValue(myage0);
        sb.setSelectedMaxValue(myage1);
        }
      agetxt.run();
      stchanged.run();
      });

    // Values reach settings and meteor only here.
    ui.next.setOnClickListener(v ->
      {
      saveValues();
      register.nextPage(this);
      });
    }


  private void correct(View vg)
    {

    }
  }
