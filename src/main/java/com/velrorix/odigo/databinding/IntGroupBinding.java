/*
 * Wraps the int_group layout, whose root LinearLayout has no children that this class tracks, so
 * the binding exposes only getRoot. inflate builds the view and passes it to bind, which just
 * checks and casts the root.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.R;

public final class IntGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private IntGroupBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntGroupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.int_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntGroupBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else here would dereference rootView. Casting null succeeds
    // in Java, so without this check a binding holding null would be returned.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new IntGroupBinding((LinearLayout) rootView);
  }
}
