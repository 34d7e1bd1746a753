/*
 * Gives typed access to the int_item row, which has a SmoothCheckBox cb and a TextView text under
 * a LinearLayout root. The inflate overloads create the view from the layout and hand it to bind.
 * bind finds both children by id and builds the binding only when both are present.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

public final class IntItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SmoothCheckBox cb;

  @NonNull
  public final TextView text;

  private IntItemBinding(@NonNull LinearLayout rootView, @NonNull SmoothCheckBox cb,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.cb = cb;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.int_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // cb is checked before text, so when both are missing the error names cb.
    missingId: {
      id = R.id.cb;
      SmoothCheckBox cb = ViewBindings.findChildViewById(rootView, id);
      if (cb == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root cast happens only after both lookups succeed. A root of another type throws
      // ClassCastException here instead of the missing-view error.
      return new IntItemBinding((LinearLayout) rootView, cb, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
