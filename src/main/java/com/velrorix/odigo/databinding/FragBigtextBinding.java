/*
 * Holds typed references to the six required views of the frag_bigtext layout, whose root is a
 * ClipRelativeLayout. The inflate overloads inflate that layout and hand the root to bind. bind
 * checks bottom, custom, customframe, liminfo, text and toolbar in that order. It throws naming
 * the first id with no view; otherwise it passes all six views to the private constructor. Callers
 * work through the public fields and getRoot.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragBigtextBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final TextView custom;

  @NonNull
  public final FrameLayout customframe;

  @NonNull
  public final TextView liminfo;

  /**
   * Typed EditText, so bind fails with ClassCastException if the layout puts a plain TextView
   * under this id.
   */
  @NonNull
  public final EditText text;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after all six lookups have returned views, so every field is non-null
   * from construction on.
   */
  private FragBigtextBinding(@NonNull ClipRelativeLayout rootView, @NonNull LinearLayout bottom,
      @NonNull TextView custom, @NonNull FrameLayout customframe, @NonNull TextView liminfo,
      @NonNull EditText text, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.custom = custom;
    this.customframe = customframe;
    this.liminfo = liminfo;
    this.text = text;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragBigtextBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false; nothing is attached and the root gets no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragBigtextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that parent only supplies layout parameters. With
    // attachToParent true, parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.frag_bigtext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragBigtextBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.custom;
      TextView custom = ViewBindings.findChildViewById(rootView, id);
      if (custom == null) {
        break missingId;
      }

      id = R.id.customframe;
      // The typed assignment checks the class: a view under customframe that is not a FrameLayout
      // throws ClassCastException here, not the missing-view exception.
      FrameLayout customframe = ViewBindings.findChildViewById(rootView, id);
      if (customframe == null) {
        break missingId;
      }

      id = R.id.liminfo;
      TextView liminfo = ViewBindings.findChildViewById(rootView, id);
      if (liminfo == null) {
        break missingId;
      }

      id = R.id.text;
      EditText text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a ClipRelativeLayout; this cast is checked only after all child lookups
      // have passed.
      return new FragBigtextBinding((ClipRelativeLayout) rootView, bottom, custom, customframe,
          liminfo, text, toolbar);
    }
    // id still holds the failed lookup. If liminfo and text are both missing, the sequence stopped
    // at liminfo, so that is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
