/*
 * Binds intro_screen_1, in which a RelativeLayout root holds an info TextView, a logo ImageView
 * and a LinearLayout s1s. Construction always passes through bind, whether the view comes from an
 * inflate overload or straight from a caller. bind resolves the three children by id and throws if
 * any is absent. Only the layout resource and the s1s id set this class apart from the other two
 * intro-screen bindings.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class IntroScreen1Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout s1s;

  private IntroScreen1Binding(@NonNull RelativeLayout rootView, @NonNull TextView info,
      @NonNull ImageView logo, @NonNull LinearLayout s1s) {
    this.rootView = rootView;
    this.info = info;
    this.logo = logo;
    this.s1s = s1s;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroScreen1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroScreen1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only shapes the root's layout parameters here; attachToParent true then
    // needs that parent to be non-null for addView below.
    View root = inflater.inflate(R.layout.intro_screen_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroScreen1Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // info is tried first, then logo, then s1s. The id variable records whichever lookup is
    // current, so the thrown message names the first absent child in that order.
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.s1s;
      LinearLayout s1s = ViewBindings.findChildViewById(rootView, id);
      if (s1s == null) {
        break missingId;
      }

      // Casting the root only at this point means a non-RelativeLayout root raises
      // ClassCastException after the lookups rather than the missing-view exception.
      return new IntroScreen1Binding((RelativeLayout) rootView, info, logo, s1s);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
