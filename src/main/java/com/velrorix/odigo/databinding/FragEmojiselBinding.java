/*
 * Binds the frag_emojisel layout, whose nine required children are all ScaleButton instances held
 * in nine public fields. inflate creates the tree and hands its root to bind. bind finds the nine
 * children in declared order, e00 through e22, and passes them to the private constructor with the
 * root cast to RelativeLayout. The root here is a platform RelativeLayout rather than a toolkit
 * class.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

/**
 * Each field is final and non-null once constructed, so callers can attach listeners to any of the
 * nine without checks.
 */
public final class FragEmojiselBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ScaleButton e00;

  @NonNull
  public final ScaleButton e01;

  @NonNull
  public final ScaleButton e02;

  @NonNull
  public final ScaleButton e10;

  @NonNull
  public final ScaleButton e11;

  @NonNull
  public final ScaleButton e12;

  @NonNull
  public final ScaleButton e20;

  @NonNull
  public final ScaleButton e21;

  @NonNull
  public final ScaleButton e22;

  /**
   * Parameters follow the lookup order, so the positional call in bind must list the buttons in
   * the same sequence. Swapping two arguments would still compile, because all nine share one
   * type, and would bind the wrong button.
   */
  private FragEmojiselBinding(@NonNull RelativeLayout rootView, @NonNull ScaleButton e00,
      @NonNull ScaleButton e01, @NonNull ScaleButton e02, @NonNull ScaleButton e10,
      @NonNull ScaleButton e11, @NonNull ScaleButton e12, @NonNull ScaleButton e20,
      @NonNull ScaleButton e21, @NonNull ScaleButton e22) {
    this.rootView = rootView;
    this.e00 = e00;
    this.e01 = e01;
    this.e02 = e02;
    this.e10 = e10;
    this.e11 = e11;
    this.e12 = e12;
    this.e20 = e20;
    this.e21 = e21;
    this.e22 = e22;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragEmojiselBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root: with no parent, no layout params are generated for it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragEmojiselBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the result the layout root; with true, the inflater would return
    // parent.
    View root = inflater.inflate(R.layout.frag_emojisel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragEmojiselBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.e00;
      // Each local's declared type fixes the cast, so any view under this id that is not a
      // ScaleButton throws ClassCastException on assignment.
      ScaleButton e00 = ViewBindings.findChildViewById(rootView, id);
      if (e00 == null) {
        break missingId;
      }

      id = R.id.e01;
      ScaleButton e01 = ViewBindings.findChildViewById(rootView, id);
      if (e01 == null) {
        break missingId;
      }

      id = R.id.e02;
      ScaleButton e02 = ViewBindings.findChildViewById(rootView, id);
      if (e02 == null) {
        break missingId;
      }

      id = R.id.e10;
      ScaleButton e10 = ViewBindings.findChildViewById(rootView, id);
      if (e10 == null) {
        break missingId;
      }

      id = R.id.e11;
      ScaleButton e11 = ViewBindings.findChildViewById(rootView, id);
      if (e11 == null) {
        break missingId;
      }

      id = R.id.e12;
      ScaleButton e12 = ViewBindings.findChildViewById(rootView, id);
      if (e12 == null) {
        break missingId;
      }

      id = R.id.e20;
      ScaleButton e20 = ViewBindings.findChildViewById(rootView, id);
      if (e20 == null) {
        break missingId;
      }

      id = R.id.e21;
      ScaleButton e21 = ViewBindings.findChildViewById(rootView, id);
      if (e21 == null) {
        break missingId;
      }

      id = R.id.e22;
      ScaleButton e22 = ViewBindings.findChildViewById(rootView, id);
      if (e22 == null) {
        break missingId;
      }

      return new FragEmojiselBinding((RelativeLayout) rootView, e00, e01, e02, e10, e11, e12, e20,
          e21, e22);
    }
    // A missing e12, for example, is reported by its resource name ending in :id/e12.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
