/*
 * Inflates frag_password and binds activate, shapka and toolbar, checked in that order. bind
 * returns them with the root cast to ClipRelativeLayout, or throws a NullPointerException naming
 * the first id that has no matching view. The fields expose the children and getRoot the root.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

/**
 * Binds frag_password: toolbar, header image and the activate button.
 */
public final class FragPasswordBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final Button activate;

  @NonNull
  public final ImageView shapka;

  @NonNull
  public final Toolbar toolbar;

  private FragPasswordBinding(@NonNull ClipRelativeLayout rootView, @NonNull Button activate,
      @NonNull ImageView shapka, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.activate = activate;
    this.shapka = shapka;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater; parent only supplies layout params, and the addView below
    // does any attaching.
    View root = inflater.inflate(R.layout.frag_password, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragPasswordBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still naming the absent view, so the message below
    // reports that id rather than a later one.
    missingId: {
      id = R.id.activate;
      Button activate = ViewBindings.findChildViewById(rootView, id);
      if (activate == null) {
        break missingId;
      }

      id = R.id.shapka;
      ImageView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only a ClipRelativeLayout root passes this cast.
      return new FragPasswordBinding((ClipRelativeLayout) rootView, activate, shapka, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
