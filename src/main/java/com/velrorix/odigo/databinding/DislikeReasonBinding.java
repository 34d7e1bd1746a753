/*
 * Holds typed references to the views of the dislike_reason layout, whose root is a LinearLayout.
 * Both inflate overloads end in bind, which looks each required view up once and then either
 * builds the holder or throws an exception naming the first id it could not find. The constructor
 * is private, so bind is the only way to get an instance. Callers then read the public final
 * fields instead of searching the view tree again.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class DislikeReasonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View rclk;

  @NonNull
  public final EditText reason;

  @NonNull
  public final LinearLayout v1;

  @NonNull
  public final RadioButton v1c;

  @NonNull
  public final LinearLayout v2;

  @NonNull
  public final RadioButton v2c;

  @NonNull
  public final LinearLayout v3;

  @NonNull
  public final RadioButton v3c;

  /**
   * Only bind calls this, and only after every lookup returned a non-null view, so none of these
   * final fields is ever null.
   */
  private DislikeReasonBinding(@NonNull LinearLayout rootView, @NonNull View rclk,
      @NonNull EditText reason, @NonNull LinearLayout v1, @NonNull RadioButton v1c,
      @NonNull LinearLayout v2, @NonNull RadioButton v2c, @NonNull LinearLayout v3,
      @NonNull RadioButton v3c) {
    this.rootView = rootView;
    this.rclk = rclk;
    this.reason = reason;
    this.v1 = v1;
    this.v1c = v1c;
    this.v2 = v2;
    this.v2c = v2c;
    this.v3 = v3;
    this.v3c = v3c;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DislikeReasonBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater ignores the root's layout_ attributes and nothing is attached,
    // so the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DislikeReasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters from
    // parent without adding the view. The add below happens only on request, so when
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dislike_reason, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DislikeReasonBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rclk;
      View rclk = ViewBindings.findChildViewById(rootView, id);
      if (rclk == null) {
        break missingId;
      }

      id = R.id.reason;
      // If the view under this id is not an EditText, the assignment throws ClassCastException
      // before the null check; View-typed locals like rclk accept any class.
      EditText reason = ViewBindings.findChildViewById(rootView, id);
      if (reason == null) {
        break missingId;
      }

      id = R.id.v1;
      LinearLayout v1 = ViewBindings.findChildViewById(rootView, id);
      if (v1 == null) {
        break missingId;
      }

      id = R.id.v1c;
      RadioButton v1c = ViewBindings.findChildViewById(rootView, id);
      if (v1c == null) {
        break missingId;
      }

      id = R.id.v2;
      LinearLayout v2 = ViewBindings.findChildViewById(rootView, id);
      if (v2 == null) {
        break missingId;
      }

      id = R.id.v2c;
      RadioButton v2c = ViewBindings.findChildViewById(rootView, id);
      if (v2c == null) {
        break missingId;
      }

      id = R.id.v3;
      LinearLayout v3 = ViewBindings.findChildViewById(rootView, id);
      if (v3 == null) {
        break missingId;
      }

      id = R.id.v3c;
      RadioButton v3c = ViewBindings.findChildViewById(rootView, id);
      if (v3c == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root throws
      // ClassCastException here, after all lookups have succeeded.
      return new DislikeReasonBinding((LinearLayout) rootView, rclk, reason, v1, v1c, v2, v2c, v3,
          v3c);
    }
    // Reached only through a break, so id holds the lookup that failed. For example, if reason and
    // v2 are both absent, the sequence stops at reason and the message names reason.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
