/*
 * Binds the intro layout, in which a RelativeLayout root holds a background image bg, three plain
 * views pimpa0 to pimpa2, a skipButton TextView and a SimpleViewPager vp2. inflate turns the
 * layout into views and delegates to bind. bind resolves all six children by id in declaration
 * order and either returns a fully populated binding or throws, naming the first absent id. Every
 * field is final and set from a successful lookup, so callers can reach any child without null
 * checks.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

public final class IntroBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bg;

  /**
   * Declared as plain View, so callers get only View methods; bind looks these up with the View
   * type and accepts whatever view class the layout uses for them.
   */
  @NonNull
  public final View pimpa0;

  @NonNull
  public final View pimpa1;

  @NonNull
  public final View pimpa2;

  @NonNull
  public final TextView skipButton;

  @NonNull
  public final SimpleViewPager vp2;

  private IntroBinding(@NonNull RelativeLayout rootView, @NonNull ImageView bg,
      @NonNull View pimpa0, @NonNull View pimpa1, @NonNull View pimpa2,
      @NonNull TextView skipButton, @NonNull SimpleViewPager vp2) {
    this.rootView = rootView;
    this.bg = bg;
    this.pimpa0 = pimpa0;
    this.pimpa1 = pimpa1;
    this.pimpa2 = pimpa2;
    this.skipButton = skipButton;
    this.vp2 = vp2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // When a parent is given, it only resolves the root's layout parameters; adding happens
    // separately below, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Order is bg, pimpa0, pimpa1, pimpa2, skipButton, vp2. If pimpa1 and vp2 were both absent, id
    // would hold R.id.pimpa1 at the break, and only that name would be reported.
    missingId: {
      id = R.id.bg;
      ImageView bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.pimpa0;
      View pimpa0 = ViewBindings.findChildViewById(rootView, id);
      if (pimpa0 == null) {
        break missingId;
      }

      id = R.id.pimpa1;
      View pimpa1 = ViewBindings.findChildViewById(rootView, id);
      if (pimpa1 == null) {
        break missingId;
      }

      id = R.id.pimpa2;
      View pimpa2 = ViewBindings.findChildViewById(rootView, id);
      if (pimpa2 == null) {
        break missingId;
      }

      id = R.id.skipButton;
      TextView skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.vp2;
      SimpleViewPager vp2 = ViewBindings.findChildViewById(rootView, id);
      if (vp2 == null) {
        break missingId;
      }

      return new IntroBinding((RelativeLayout) rootView, bg, pimpa0, pimpa1, pimpa2, skipButton,
          vp2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
