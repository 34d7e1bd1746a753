/*
 * Gives typed access to the fourteen child views of the register_page_genderage layout. These
 * include the app's own RangeSeekBar and the toolkit's SmoothCheckBox. Either inflate overload
 * inflates the layout, adds it to a parent if asked, and hands the root to bind. bind looks up
 * each id in a fixed order and constructs the binding only when none is missing; otherwise it
 * throws NullPointerException naming the first missing id. All fields are final and set once, so
 * the references belong to the single tree that was bound.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

public final class RegisterPageGenderageBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the incoming view to RelativeLayout before storing it
   * here.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RangeSeekBar age;

  @NonNull
  public final SmoothCheckBox agerange;

  @NonNull
  public final CardView card;

  @NonNull
  public final LinearLayout cbage;

  @NonNull
  public final View chop;

  /**
   * myAge0 and myAge1 come from my_age_0 and my_age_1, and myGender0 to myGender2 from my_gender_0
   * to my_gender_2; the ids place an underscore before each digit.
   */
  @NonNull
  public final Button myAge0;

  @NonNull
  public final Button myAge1;

  @NonNull
  public final Button myGender0;

  @NonNull
  public final Button myGender1;

  @NonNull
  public final Button myGender2;

  @NonNull
  public final Button next;

  @NonNull
  public final LinearLayout ppp;

  @NonNull
  public final Button prev;

  @NonNull
  public final LinearLayout sbpanel;

  /**
   * Only bind calls this, after all fourteen lookups returned views, so every argument is
   * non-null.
   */
  private RegisterPageGenderageBinding(@NonNull RelativeLayout rootView, @NonNull RangeSeekBar age,
      @NonNull SmoothCheckBox agerange, @NonNull CardView card, @NonNull LinearLayout cbage,
      @NonNull View chop, @NonNull Button myAge0, @NonNull Button myAge1, @NonNull Button myGender0,
      @NonNull Button myGender1, @NonNull Button myGender2, @NonNull Button next,
      @NonNull LinearLayout ppp, @NonNull Button prev, @NonNull LinearLayout sbpanel) {
    this.rootView = rootView;
    this.age = age;
    this.agerange = agerange;
    this.card = card;
    this.cbage = cbage;
    this.chop = chop;
    this.myAge0 = myAge0;
    this.myAge1 = myAge1;
    this.myGender0 = myGender0;
    this.myGender1 = myGender1;
    this.myGender2 = myGender2;
    this.next = next;
    this.ppp = ppp;
    this.prev = prev;
    this.sbpanel = sbpanel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterPageGenderageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterPageGenderageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attaching off lets the inflater size layout params for that parent
    // without adding the view; the addView below does the attaching.
    View root = inflater.inflate(R.layout.register_page_genderage, parent, false);
    // A true attachToParent with a null parent would throw here, so callers that attach must
    // supply the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterPageGenderageBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id kept in "id".
    int id;
    missingId: {
      id = R.id.age;
      // The lookup is generic, so its result is cast to the declared type of the local variable;
      // if the layout used a different class for this id, a ClassCastException would be thrown on
      // this line.
      RangeSeekBar age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.agerange;
      SmoothCheckBox agerange = ViewBindings.findChildViewById(rootView, id);
      if (agerange == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cbage;
      LinearLayout cbage = ViewBindings.findChildViewById(rootView, id);
      if (cbage == null) {
        break missingId;
      }

      id = R.id.chop;
      View chop = ViewBindings.findChildViewById(rootView, id);
      if (chop == null) {
        break missingId;
      }

      id = R.id.my_age_0;
      Button myAge0 = ViewBindings.findChildViewById(rootView, id);
      if (myAge0 == null) {
        break missingId;
      }

      id = R.id.my_age_1;
      Button myAge1 = ViewBindings.findChildViewById(rootView, id);
      if (myAge1 == null) {
        break missingId;
      }

      id = R.id.my_gender_0;
      Button myGender0 = ViewBindings.findChildViewById(rootView, id);
      if (myGender0 == null) {
        break missingId;
      }

      id = R.id.my_gender_1;
      Button myGender1 = ViewBindings.findChildViewById(rootView, id);
      if (myGender1 == null) {
        break missingId;
      }

      id = R.id.my_gender_2;
      Button myGender2 = ViewBindings.findChildViewById(rootView, id);
      if (myGender2 == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.ppp;
      LinearLayout ppp = ViewBindings.findChildViewById(rootView, id);
      if (ppp == null) {
        break missingId;
      }

      id = R.id.prev;
      Button prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.sbpanel;
      LinearLayout sbpanel = ViewBindings.findChildViewById(rootView, id);
      if (sbpanel == null) {
        break missingId;
      }

      return new RegisterPageGenderageBinding((RelativeLayout) rootView, age, agerange, card,
          cbage, chop, myAge0, myAge1, myGender0, myGender1, myGender2, next, ppp, prev, sbpanel);
    }
    // Reached only through a break, so id is the one whose lookup returned null, and its resource
    // name is put into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
