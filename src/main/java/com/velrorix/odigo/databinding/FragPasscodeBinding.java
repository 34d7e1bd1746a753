/*
 * Inflates frag_passcode and binds its three required children. bind looks up canvas, shadow and
 * toolbar in that order. It returns a binding with the root cast to ClipRelativeLayout, or throws
 * a NullPointerException naming the first id it could not find.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

/**
 * Binds frag_passcode: toolbar, shadow and the canvas the passcode menu is built in.
 */
public final class FragPasscodeBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout canvas;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragPasscodeBinding(@NonNull ClipRelativeLayout rootView, @NonNull LinearLayout canvas,
      @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.canvas = canvas;
    this.shadow = shadow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragPasscodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragPasscodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so parent only gives layout params; the addView below
    // attaches when asked.
    View root = inflater.inflate(R.layout.frag_passcode, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragPasscodeBinding bind(@NonNull View rootView) {
    int id;
    // Any missing child breaks out here with id left at that child, and the lines after the block
    // turn it into the error message.
    missingId: {
      id = R.id.canvas;
      LinearLayout canvas = ViewBindings.findChildViewById(rootView, id);
      if (canvas == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Other root types fail with ClassCastException.
      return new FragPasscodeBinding((ClipRelativeLayout) rootView, canvas, shadow, toolbar);
    }
    // The name is in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
