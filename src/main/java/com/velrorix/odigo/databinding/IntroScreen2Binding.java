/*
 * Binds intro_screen_2, in which a RelativeLayout root holds an info TextView, a logo ImageView
 * and a LinearLayout s2s. The inflate overloads build the view tree and delegate to bind. bind
 * checks the three children by id in order and returns a binding only when every one is found.
 * Apart from the layout resource and the s2s id, it works the same as the screen 0 and screen 1
 * bindings.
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

public final class IntroScreen2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout s2s;

  private IntroScreen2Binding(@NonNull RelativeLayout rootView, @NonNull TextView info,
      @NonNull ImageView logo, @NonNull LinearLayout s2s) {
    this.rootView = rootView;
    this.info = info;
    this.logo = logo;
    this.s2s = s2s;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroScreen2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroScreen2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the optional parent supply layout parameters; the
    // explicit addView below then needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.intro_screen_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroScreen2Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Each failed lookup leaves its id in id before breaking out. With logo absent, for example,
    // R.id.logo reaches getResourceName, and s2s is never checked.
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

      id = R.id.s2s;
      LinearLayout s2s = ViewBindings.findChildViewById(rootView, id);
      if (s2s == null) {
        break missingId;
      }

      // The RelativeLayout cast is made only here, after all three lookups pass, so a root of
      // another type throws ClassCastException rather than the missing-view error.
      return new IntroScreen2Binding((RelativeLayout) rootView, info, logo, s2s);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
