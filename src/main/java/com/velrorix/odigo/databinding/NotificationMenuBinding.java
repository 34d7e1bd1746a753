/*
 * Binds the notification_menu layout under a LinearLayout root: three LinearLayouts v1, v2 and v3,
 * each followed by a RadioButton v1c, v2c or v3c. bind looks them up in that alternating order and
 * passes them to the constructor by position. Because three parameters share each type, a mismatch
 * in order would swap views without any error.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class NotificationMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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

  private NotificationMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout v1,
      @NonNull RadioButton v1c, @NonNull LinearLayout v2, @NonNull RadioButton v2c,
      @NonNull LinearLayout v3, @NonNull RadioButton v3c) {
    this.rootView = rootView;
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
  public static NotificationMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the optional addView below does, and it throws
    // NullPointerException when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.notification_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If v1 and v1c are found and v2 is missing, the exception names v2 and the three later ids
    // are skipped.
    missingId: {
      id = R.id.v1;
      LinearLayout v1 = ViewBindings.findChildViewById(rootView, id);
      if (v1 == null) {
        break missingId;
      }

      id = R.id.v1c;
      // A view with this id that is not a RadioButton throws ClassCastException on assignment,
      // before the next lookup.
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

      // All six lookups succeeded; the root cast can still throw ClassCastException.
      return new NotificationMenuBinding((LinearLayout) rootView, v1, v1c, v2, v2c, v3, v3c);
    }
    // Gives the resource name of whichever id the loop stopped on.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
