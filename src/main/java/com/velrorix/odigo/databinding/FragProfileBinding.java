/*
 * Gives typed, final references to the views of the frag_profile layout, so callers reach them
 * through fields instead of repeated id lookups. An instance comes from inflate, which inflates
 * that layout and passes its root to bind, or from calling bind directly on a root that is already
 * inflated. bind looks up each child id in turn and calls the private constructor only when every
 * lookup returns a view. As a result, every public field is non-null for as long as the binding
 * exists. If any id is absent, no binding is built and an exception naming the first absent id is
 * thrown.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.AvatarsView;
import com.velrorix.odigo.ctls.IMScrollView;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.odigo.ctls.ScrollingIndicator;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;
import com.velrorix.toolkit.ui.ctls.Toolbar;

/**
 * A binding-class that holds a reference to all defined Views in the layout file,
 * and provides a single place to access them all.
 */
public final class FragProfileBinding implements ViewBinding {
  /**
   * The layout's root view, typed as ClipRelativeLayout because bind casts the view it receives to
   * that class; a root of any other class fails with ClassCastException after all child lookups
   * have succeeded.
   */
  @NonNull
  private final ClipRelativeLayout rootView;

  /**
   * Like every public field below, this is assigned once in the constructor and, because bind
   * checks it first, never null; field names are the camel-case forms of the layout ids.
   */
  @NonNull
  public final LinearLayout aboutclick;

  @NonNull
  public final TextView age;

  @NonNull
  public final RelativeLayout ageclick;

  @NonNull
  public final SmoothCheckBox agerange;

  @NonNull
  public final RangeSeekBar agesb;

  @NonNull
  public final TextView agetitle;

  @NonNull
  public final RelativeLayout avablock;

  @NonNull
  public final AvatarsView avatar;

  @NonNull
  public final LinearLayout block0;

  @NonNull
  public final ScaleButton btnAgeOk;

  @NonNull
  public final ScaleButton btnAgeRemove;

  @NonNull
  public final ScaleButton btnGenderRemove;

  @NonNull
  public final LinearLayout cbage;

  @NonNull
  public final TextView country;

  @NonNull
  public final LinearLayout countryclick;

  @NonNull
  public final EditText email;

  @NonNull
  public final ScaleButton emailBtnOk;

  @NonNull
  public final TextView emailInfo;

  @NonNull
  public final ProgressBar emailProgress;

  /**
   * Declared as a plain View, so only the base View API is available on it; bind accepts any view
   * class that carries this id.
   */
  @NonNull
  public final View emailclickarea;

  @NonNull
  public final TextView emaillabel;

  @NonNull
  public final RelativeLayout emailpanel;

  @NonNull
  public final Button enterCode;

  @NonNull
  public final RelativeLayout enterCodeBlock;

  @NonNull
  public final TextView expalert;

  @NonNull
  public final Button export;

  @NonNull
  public final TextView gender;

  @NonNull
  public final Button gender0;

  @NonNull
  public final Button gender1;

  @NonNull
  public final TextView genderTitle;

  @NonNull
  public final LinearLayout genderbuttons;

  @NonNull
  public final RelativeLayout genderclick;

  @NonNull
  public final TextView getvip;

  /**
   * hl0, hl1, hl2 and hl4 are plain Views matched by id alone, so any view class with these ids
   * satisfies bind.
   */
  @NonNull
  public final View hl0;

  @NonNull
  public final View hl1;

  @NonNull
  public final View hl2;

  @NonNull
  public final View hl4;

  @NonNull
  public final TextView hobby;

  @NonNull
  public final LinearLayout hobbyclick;

  @NonNull
  public final ScrollingIndicator indicator;

  @NonNull
  public final Button invite;

  @NonNull
  public final TextView langs;

  @NonNull
  public final LinearLayout langsclick;

  @NonNull
  public final EditText login;

  @NonNull
  public final ScaleButton loginBtnOk;

  @NonNull
  public final TextView loginInfo;

  @NonNull
  public final View loginclickarea;

  @NonNull
  public final RelativeLayout loginpanel;

  @NonNull
  public final TextView namelabel;

  @NonNull
  public final ScaleButton plus;

  @NonNull
  public final TextView selfinfo;

  @NonNull
  public final View shadow;

  @NonNull
  public final ImageView sign;

  @NonNull
  public final TextView status;

  @NonNull
  public final RelativeLayout statusback;

  @NonNull
  public final Button subscription;

  /**
   * Custom control types such as this one must match the class actually declared in the layout,
   * because the generic lookup result is cast to the field's type on assignment.
   */
  @NonNull
  public final IMScrollView sv;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way to build an instance; the argument order here must match the
   * call in bind exactly, since many neighbouring parameters share a type and a swap would still
   * compile.
   */
  private FragProfileBinding(@NonNull ClipRelativeLayout rootView,
      @NonNull LinearLayout aboutclick, @NonNull TextView age, @NonNull RelativeLayout ageclick,
      @NonNull SmoothCheckBox agerange, @NonNull RangeSeekBar agesb, @NonNull TextView agetitle,
      @NonNull RelativeLayout avablock, @NonNull AvatarsView avatar, @NonNull LinearLayout block0,
      @NonNull ScaleButton btnAgeOk, @NonNull ScaleButton btnAgeRemove,
      @NonNull ScaleButton btnGenderRemove, @NonNull LinearLayout cbage, @NonNull TextView country,
      @NonNull LinearLayout countryclick, @NonNull EditText email,
      @NonNull ScaleButton emailBtnOk, @NonNull TextView emailInfo,
      @NonNull ProgressBar emailProgress, @NonNull View emailclickarea,
      @NonNull TextView emaillabel, @NonNull RelativeLayout emailpanel, @NonNull Button enterCode,
      @NonNull RelativeLayout enterCodeBlock, @NonNull TextView expalert, @NonNull Button export,
      @NonNull TextView gender, @NonNull Button gender0, @NonNull Button gender1,
      @NonNull TextView genderTitle, @NonNull LinearLayout genderbuttons,
      @NonNull RelativeLayout genderclick, @NonNull TextView getvip, @NonNull View hl0,
      @NonNull View hl1, @NonNull View hl2, @NonNull View hl4, @NonNull TextView hobby,
      @NonNull LinearLayout hobbyclick, @NonNull ScrollingIndicator indicator,
      @NonNull Button invite, @NonNull TextView langs, @NonNull LinearLayout langsclick,
      @NonNull EditText login, @NonNull ScaleButton loginBtnOk, @NonNull TextView loginInfo,
      @NonNull View loginclickarea, @NonNull RelativeLayout loginpanel, @NonNull TextView namelabel,
      @NonNull ScaleButton plus, @NonNull TextView selfinfo, @NonNull View shadow,
      @NonNull ImageView sign, @NonNull TextView status, @NonNull RelativeLayout statusback,
      @NonNull Button subscription, @NonNull IMScrollView sv, @NonNull Toolbar toolbar) {
    // Plain reference copies with no checks, because bind has already rejected nulls before
    // reaching this constructor.
    this.rootView = rootView;
    this.aboutclick = aboutclick;
    this.age = age;
    this.ageclick = ageclick;
    this.agerange = agerange;
    this.agesb = agesb;
    this.agetitle = agetitle;
    this.avablock = avablock;
    this.avatar = avatar;
    this.block0 = block0;
    this.btnAgeOk = btnAgeOk;
    this.btnAgeRemove = btnAgeRemove;
    this.btnGenderRemove = btnGenderRemove;
    this.cbage = cbage;
    this.country = country;
    this.countryclick = countryclick;
    this.email = email;
    this.emailBtnOk = emailBtnOk;
    this.emailInfo = emailInfo;
    this.emailProgress = emailProgress;
    this.emailclickarea = emailclickarea;
    this.emaillabel = emaillabel;
    this.emailpanel = emailpanel;
    this.enterCode = enterCode;
    this.enterCodeBlock = enterCodeBlock;
    this.expalert = expalert;
    this.export = export;
    this.gender = gender;
    this.gender0 = gender0;
    this.gender1 = gender1;
    this.genderTitle = genderTitle;
    this.genderbuttons = genderbuttons;
    this.genderclick = genderclick;
    this.getvip = getvip;
    this.hl0 = hl0;
    this.hl1 = hl1;
    this.hl2 = hl2;
    this.hl4 = hl4;
    this.hobby = hobby;
    this.hobbyclick = hobbyclick;
    this.indicator = indicator;
    this.invite = invite;
    this.langs = langs;
    this.langsclick = langsclick;
    this.login = login;
    this.loginBtnOk = loginBtnOk;
    this.loginInfo = loginInfo;
    this.loginclickarea = loginclickarea;
    this.loginpanel = loginpanel;
    this.namelabel = namelabel;
    this.plus = plus;
    this.selfinfo = selfinfo;
    this.shadow = shadow;
    this.sign = sign;
    this.status = status;
    this.statusback = statusback;
    this.subscription = subscription;
    this.sv = sv;
    this.toolbar = toolbar;
  }

  /**
   * Narrows ViewBinding's View return type to ClipRelativeLayout and returns the same object on
   * every call, so callers can use the root's own methods without a cast.
   */
  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with a null parent and no attach, so the root's XML
   * layout params are not resolved against any container.
   */
  @NonNull
  public static FragProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds it to parent, and then binds it; attachToParent is
   * meaningful only when a parent is given, because addView is called on it.
   */
  @NonNull
  public static FragProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater so that this method controls attachment itself;
    // parent is still passed so the inflater can build LayoutParams for the root that suit that
    // container.
    View root = inflater.inflate(R.layout.frag_profile, parent, false);
    if (attachToParent) {
      // The view is added only after inflation has completed, so the root is already laid out with
      // params from parent when it joins the hierarchy.
      parent.addView(root);
    }
    // Binding happens last, so when a child id is missing, the root has already been added to
    // parent before the exception from bind is thrown.
    return bind(root);
  }

  /**
   * Resolves each required child under rootView by id and returns a fully populated binding; it
   * either succeeds with every field set or throws, never returning a partial result.
   */
  @NonNull
  public static FragProfileBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found and can be reported below.
    int id;
    // Labeled block: a break from any failed lookup skips the return at the end and falls through
    // to the error report after the block.
    missingId: {
      id = R.id.aboutclick;
      // findChildViewById searches the views below rootView and returns null when nothing has the
      // id; its generic result is cast to LinearLayout on assignment, so a view of the wrong class
      // throws ClassCastException rather than taking the missing-view path.
      LinearLayout aboutclick = ViewBindings.findChildViewById(rootView, id);
      if (aboutclick == null) {
        break missingId;
      }

      // Lookups run in resource-name order and stop at the first miss; for example, if both agesb
      // and toolbar were absent, the error would name agesb, because its lookup comes first.
      id = R.id.age;
      TextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.ageclick;
      RelativeLayout ageclick = ViewBindings.findChildViewById(rootView, id);
      if (ageclick == null) {
        break missingId;
      }

      id = R.id.agerange;
      SmoothCheckBox agerange = ViewBindings.findChildViewById(rootView, id);
      if (agerange == null) {
        break missingId;
      }

      id = R.id.agesb;
      RangeSeekBar agesb = ViewBindings.findChildViewById(rootView, id);
      if (agesb == null) {
        break missingId;
      }

      id = R.id.agetitle;
      TextView agetitle = ViewBindings.findChildViewById(rootView, id);
      if (agetitle == null) {
        break missingId;
      }

      id = R.id.avablock;
      RelativeLayout avablock = ViewBindings.findChildViewById(rootView, id);
      if (avablock == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarsView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.block0;
      LinearLayout block0 = ViewBindings.findChildViewById(rootView, id);
      if (block0 == null) {
        break missingId;
      }

      // Layout ids use underscores while the fields use camel case, so btn_age_ok binds to
      // btnAgeOk; renaming an id in the layout changes both this lookup and the field name.
      id = R.id.btn_age_ok;
      ScaleButton btnAgeOk = ViewBindings.findChildViewById(rootView, id);
      if (btnAgeOk == null) {
        break missingId;
      }

      id = R.id.btn_age_remove;
      ScaleButton btnAgeRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnAgeRemove == null) {
        break missingId;
      }

      id = R.id.btn_gender_remove;
      ScaleButton btnGenderRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnGenderRemove == null) {
        break missingId;
      }

      id = R.id.cbage;
      LinearLayout cbage = ViewBindings.findChildViewById(rootView, id);
      if (cbage == null) {
        break missingId;
      }

      id = R.id.country;
      TextView country = ViewBindings.findChildViewById(rootView, id);
      if (country == null) {
        break missingId;
      }

      id = R.id.countryclick;
      LinearLayout countryclick = ViewBindings.findChildViewById(rootView, id);
      if (countryclick == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_btn_ok;
      ScaleButton emailBtnOk = ViewBindings.findChildViewById(rootView, id);
      if (emailBtnOk == null) {
        break missingId;
      }

      id = R.id.email_info;
      TextView emailInfo = ViewBindings.findChildViewById(rootView, id);
      if (emailInfo == null) {
        break missingId;
      }

      id = R.id.email_progress;
      ProgressBar emailProgress = ViewBindings.findChildViewById(rootView, id);
      if (emailProgress == null) {
        break missingId;
      }

      id = R.id.emailclickarea;
      View emailclickarea = ViewBindings.findChildViewById(rootView, id);
      if (emailclickarea == null) {
        break missingId;
      }

      id = R.id.emaillabel;
      TextView emaillabel = ViewBindings.findChildViewById(rootView, id);
      if (emaillabel == null) {
        break missingId;
      }

      id = R.id.emailpanel;
      RelativeLayout emailpanel = ViewBindings.findChildViewById(rootView, id);
      if (emailpanel == null) {
        break missingId;
      }

      id = R.id.enter_code;
      Button enterCode = ViewBindings.findChildViewById(rootView, id);
      if (enterCode == null) {
        break missingId;
      }

      id = R.id.enter_code_block;
      RelativeLayout enterCodeBlock = ViewBindings.findChildViewById(rootView, id);
      if (enterCodeBlock == null) {
        break missingId;
      }

      id = R.id.expalert;
      TextView expalert = ViewBindings.findChildViewById(rootView, id);
      if (expalert == null) {
        break missingId;
      }

      id = R.id.export;
      Button export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.gender;
      TextView gender = ViewBindings.findChildViewById(rootView, id);
      if (gender == null) {
        break missingId;
      }

      // gender_0 and gender_1 map to the fields gender0 and gender1.
      id = R.id.gender_0;
      Button gender0 = ViewBindings.findChildViewById(rootView, id);
      if (gender0 == null) {
        break missingId;
      }

      id = R.id.gender_1;
      Button gender1 = ViewBindings.findChildViewById(rootView, id);
      if (gender1 == null) {
        break missingId;
      }

      id = R.id.gender_title;
      TextView genderTitle = ViewBindings.findChildViewById(rootView, id);
      if (genderTitle == null) {
        break missingId;
      }

      id = R.id.genderbuttons;
      LinearLayout genderbuttons = ViewBindings.findChildViewById(rootView, id);
      if (genderbuttons == null) {
        break missingId;
      }

      id = R.id.genderclick;
      RelativeLayout genderclick = ViewBindings.findChildViewById(rootView, id);
      if (genderclick == null) {
        break missingId;
      }

      id = R.id.getvip;
      TextView getvip = ViewBindings.findChildViewById(rootView, id);
      if (getvip == null) {
        break missingId;
      }

      id = R.id.hl0;
      View hl0 = ViewBindings.findChildViewById(rootView, id);
      if (hl0 == null) {
        break missingId;
      }

      id = R.id.hl1;
      View hl1 = ViewBindings.findChildViewById(rootView, id);
      if (hl1 == null) {
        break missingId;
      }

      id = R.id.hl2;
      View hl2 = ViewBindings.findChildViewById(rootView, id);
      if (hl2 == null) {
        break missingId;
      }

      id = R.id.hl4;
      View hl4 = ViewBindings.findChildViewById(rootView, id);
      if (hl4 == null) {
        break missingId;
      }

      id = R.id.hobby;
      TextView hobby = ViewBindings.findChildViewById(rootView, id);
      if (hobby == null) {
        break missingId;
      }

      id = R.id.hobbyclick;
      LinearLayout hobbyclick = ViewBindings.findChildViewById(rootView, id);
      if (hobbyclick == null) {
        break missingId;
      }

      id = R.id.indicator;
      // A view's presence is all that is checked here; nothing about its state or content is
      // validated before it is stored.
      ScrollingIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.invite;
      Button invite = ViewBindings.findChildViewById(rootView, id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.langs;
      TextView langs = ViewBindings.findChildViewById(rootView, id);
      if (langs == null) {
        break missingId;
      }

      id = R.id.langsclick;
      LinearLayout langsclick = ViewBindings.findChildViewById(rootView, id);
      if (langsclick == null) {
        break missingId;
      }

      id = R.id.login;
      EditText login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.login_btn_ok;
      ScaleButton loginBtnOk = ViewBindings.findChildViewById(rootView, id);
      if (loginBtnOk == null) {
        break missingId;
      }

      id = R.id.login_info;
      TextView loginInfo = ViewBindings.findChildViewById(rootView, id);
      if (loginInfo == null) {
        break missingId;
      }

      id = R.id.loginclickarea;
      View loginclickarea = ViewBindings.findChildViewById(rootView, id);
      if (loginclickarea == null) {
        break missingId;
      }

      id = R.id.loginpanel;
      RelativeLayout loginpanel = ViewBindings.findChildViewById(rootView, id);
      if (loginpanel == null) {
        break missingId;
      }

      id = R.id.namelabel;
      TextView namelabel = ViewBindings.findChildViewById(rootView, id);
      if (namelabel == null) {
        break missingId;
      }

      id = R.id.plus;
      ScaleButton plus = ViewBindings.findChildViewById(rootView, id);
      if (plus == null) {
        break missingId;
      }

      id = R.id.selfinfo;
      TextView selfinfo = ViewBindings.findChildViewById(rootView, id);
      if (selfinfo == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.sign;
      ImageView sign = ViewBindings.findChildViewById(rootView, id);
      if (sign == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusback;
      RelativeLayout statusback = ViewBindings.findChildViewById(rootView, id);
      if (statusback == null) {
        break missingId;
      }

      id = R.id.subscription;
      Button subscription = ViewBindings.findChildViewById(rootView, id);
      if (subscription == null) {
        break missingId;
      }

      id = R.id.sv;
      IMScrollView sv = ViewBindings.findChildViewById(rootView, id);
      if (sv == null) {
        break missingId;
      }

      // This is the last required lookup, so passing this check means every local above is
      // non-null and construction can proceed.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast is checked only now, after every child lookup has succeeded, so a wrong root
      // class surfaces as ClassCastException rather than as a missing id.
      return new FragProfileBinding((ClipRelativeLayout) rootView, aboutclick, age, ageclick,
          agerange, agesb, agetitle, avablock, avatar, block0, btnAgeOk, btnAgeRemove,
          btnGenderRemove, cbage, country, countryclick, email, emailBtnOk, emailInfo,
          emailProgress, emailclickarea, emaillabel, emailpanel, enterCode, enterCodeBlock,
          expalert, export, gender, gender0, gender1, genderTitle, genderbuttons, genderclick,
          getvip, hl0, hl1, hl2, hl4, hobby, hobbyclick, indicator, invite, langs, langsclick, login,
          loginBtnOk, loginInfo, loginclickarea, loginpanel, namelabel, plus, selfinfo, shadow, sign,
          status, statusback, subscription, sv, toolbar);
    }
    // getResourceName turns the numeric id held in id back into its full name, of the form
    // package:id/agesb, so the message is readable; an id unknown to these resources makes this
    // call itself throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown, so the caller gets no binding at all rather than one whose
    // fields might be null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
