/*
 * Binds the frag_subs_restore layout: its ClipRelativeLayout root and six required children,
 * including a Button, the LinearLayout around it and a toolkit Toolbar. Inflation leads into bind,
 * and bind creates an instance only after every id is found, so the public fields are never null.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragSubsRestoreBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final Button restore;

  @NonNull
  public final LinearLayout restorebutton;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragSubsRestoreBinding(@NonNull ClipRelativeLayout rootView, @NonNull TextView info,
      @NonNull ProgressBar pb, @NonNull Button restore, @NonNull LinearLayout restorebutton,
      @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.info = info;
    this.pb = pb;
    this.restore = restore;
    this.restorebutton = restorebutton;
    this.shadow = shadow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragSubsRestoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since that branch calls addView on it.
   */
  @NonNull
  public static FragSubsRestoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params for the root. Attaching happens in the next step, so
    // the result is the layout root itself.
    View root = inflater.inflate(R.layout.frag_subs_restore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragSubsRestoreBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.restore;
      Button restore = ViewBindings.findChildViewById(rootView, id);
      if (restore == null) {
        break missingId;
      }

      id = R.id.restorebutton;
      LinearLayout restorebutton = ViewBindings.findChildViewById(rootView, id);
      if (restorebutton == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Toolbar here is the imported toolkit class, not android.widget.Toolbar, so the view under
      // this id must be of that class, or the assignment throws ClassCastException.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Casting the root after the lookups means a layout whose root is not a ClipRelativeLayout
      // fails with ClassCastException rather than the missing-view message.
      return new FragSubsRestoreBinding((ClipRelativeLayout) rootView, info, pb, restore,
          restorebutton, shadow, toolbar);
    }
    // id still holds the last id tried, which is the one that was not found, and getResourceName
    // turns it into its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
