/*
 * Binds the frag_settings layout, whose root is a toolkit ClipRelativeLayout, to a LinearLayout,
 * two Buttons, a plain View and a toolkit Toolbar. Inflation and binding follow one path: inflate
 * produces the tree, and bind looks up the five IDs in field order. bind constructs the object
 * only when all are found; otherwise it throws NullPointerException naming the first absent ID.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragSettingsBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout canvas;

  @NonNull
  public final Button dela;

  @NonNull
  public final Button kill;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragSettingsBinding(@NonNull ClipRelativeLayout rootView, @NonNull LinearLayout canvas,
      @NonNull Button dela, @NonNull Button kill, @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.canvas = canvas;
    this.dela = dela;
    this.kill = kill;
    this.shadow = shadow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here and attaching is done by hand, so attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.frag_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.canvas;
      LinearLayout canvas = ViewBindings.findChildViewById(rootView, id);
      if (canvas == null) {
        break missingId;
      }

      id = R.id.dela;
      Button dela = ViewBindings.findChildViewById(rootView, id);
      if (dela == null) {
        break missingId;
      }

      id = R.id.kill;
      Button kill = ViewBindings.findChildViewById(rootView, id);
      if (kill == null) {
        break missingId;
      }

      id = R.id.shadow;
      // Declared as plain View, so any view class under this ID is accepted; only its absence
      // fails the bind.
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ClipRelativeLayout; another root type throws
      // ClassCastException.
      return new FragSettingsBinding((ClipRelativeLayout) rootView, canvas, dela, kill, shadow,
          toolbar);
    }
    // Example: if canvas and dela are found but kill is not, id is R.id.kill here, and the shadow
    // and toolbar lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
