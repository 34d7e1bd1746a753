/*
 * Binds the frag_translation_settings layout: a ClipRelativeLayout root holding a LinearLayout, a
 * plain View and a toolkit Toolbar. The inflate overloads hand the tree to bind, which finds each
 * of the three ids below the root. It then builds the binding, or throws naming the first id that
 * is missing.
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

public final class FragTranslationSettingsBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout canvas;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragTranslationSettingsBinding(@NonNull ClipRelativeLayout rootView,
      @NonNull LinearLayout canvas, @NonNull View shadow, @NonNull Toolbar toolbar) {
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
  public static FragTranslationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragTranslationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_translation_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragTranslationSettingsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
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
      // The layout must use com.velrorix.toolkit.ui.ctls.Toolbar under this id. Any other class
      // throws ClassCastException here.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. The root cast throws ClassCastException if
      // the layout's root is not a ClipRelativeLayout.
      return new FragTranslationSettingsBinding((ClipRelativeLayout) rootView, canvas, shadow,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
