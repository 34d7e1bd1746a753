/*
 * Binds the kill_login_menu layout, whose LinearLayout root must contain LinearLayout children
 * with ids v1 and v2. Both inflate overloads end in bind. bind looks each id up in turn and throws
 * NullPointerException naming the first one it cannot find, so a returned binding always holds
 * both views.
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

public final class KillLoginMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout v1;

  @NonNull
  public final LinearLayout v2;

  private KillLoginMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout v1,
      @NonNull LinearLayout v2) {
    this.rootView = rootView;
    this.v1 = v1;
    this.v2 = v2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KillLoginMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KillLoginMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done here rather than by the inflater, so bind sees the same
    // detached-then-added root either way. Passing true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.kill_login_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KillLoginMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.v1;
      LinearLayout v1 = ViewBindings.findChildViewById(rootView, id);
      if (v1 == null) {
        break missingId;
      }

      id = R.id.v2;
      LinearLayout v2 = ViewBindings.findChildViewById(rootView, id);
      if (v2 == null) {
        break missingId;
      }

      // Both lookups succeeded; the cast still throws ClassCastException if the root is not a
      // LinearLayout.
      return new KillLoginMenuBinding((LinearLayout) rootView, v1, v2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
