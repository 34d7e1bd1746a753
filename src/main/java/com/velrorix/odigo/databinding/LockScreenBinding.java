/*
 * Collects the views of the lock_screen layout under a RelativeLayout root: a LinearLayout kbd,
 * two RelativeLayouts pinblock and pins, and a TextView shapka. The constructor is private and is
 * reached only after every lookup succeeds, so instances come only from inflate or bind.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class LockScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout kbd;

  @NonNull
  public final RelativeLayout pinblock;

  @NonNull
  public final RelativeLayout pins;

  @NonNull
  public final TextView shapka;

  private LockScreenBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout kbd,
      @NonNull RelativeLayout pinblock, @NonNull RelativeLayout pins, @NonNull TextView shapka) {
    this.rootView = rootView;
    this.kbd = kbd;
    this.pinblock = pinblock;
    this.pins = pins;
    this.shapka = shapka;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LockScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LockScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself. It is added below only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.lock_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order affects only which id gets reported. If kbd is present but pinblock and pins are
    // both absent, the message names pinblock, and pins is never looked up.
    missingId: {
      id = R.id.kbd;
      LinearLayout kbd = ViewBindings.findChildViewById(rootView, id);
      if (kbd == null) {
        break missingId;
      }

      id = R.id.pinblock;
      RelativeLayout pinblock = ViewBindings.findChildViewById(rootView, id);
      if (pinblock == null) {
        break missingId;
      }

      id = R.id.pins;
      RelativeLayout pins = ViewBindings.findChildViewById(rootView, id);
      if (pins == null) {
        break missingId;
      }

      id = R.id.shapka;
      TextView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view passed to bind is not a
      // RelativeLayout.
      return new LockScreenBinding((RelativeLayout) rootView, kbd, pinblock, pins, shapka);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
