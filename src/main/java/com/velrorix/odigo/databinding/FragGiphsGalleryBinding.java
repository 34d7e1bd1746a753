/*
 * Binds the frag_giphs_gallery layout, whose root is a LinearLayout, to typed fields for a search
 * text box, a logo, a tab strip, a relative container and a shadow view. Inflation goes through
 * bind. bind resolves findtext, logo, rl, shadow and tabs in that order and stops with a
 * NullPointerException at the first one missing.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.velrorix.odigo.R;

public final class FragGiphsGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText findtext;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final RelativeLayout rl;

  /**
   * Typed as a plain View, so bind accepts any view type under the shadow id.
   */
  @NonNull
  public final View shadow;

  /**
   * A Material Components TabLayout; the binding only holds the reference and adds no tabs.
   */
  @NonNull
  public final TabLayout tabs;

  private FragGiphsGalleryBinding(@NonNull LinearLayout rootView, @NonNull EditText findtext,
      @NonNull ImageView logo, @NonNull RelativeLayout rl, @NonNull View shadow,
      @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.findtext = findtext;
    this.logo = logo;
    this.rl = rl;
    this.shadow = shadow;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragGiphsGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragGiphsGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent without attaching, so the root gets layout params based on the
    // parent while the returned view is still the layout root.
    View root = inflater.inflate(R.layout.frag_giphs_gallery, parent, false);
    // addView is called on parent directly, so attachToParent true must not be combined with a
    // null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragGiphsGalleryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      id = R.id.findtext;
      EditText findtext = ViewBindings.findChildViewById(rootView, id);
      if (findtext == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.rl;
      RelativeLayout rl = ViewBindings.findChildViewById(rootView, id);
      if (rl == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, matching the return type of getRoot; a different root
      // type fails here with ClassCastException.
      return new FragGiphsGalleryBinding((LinearLayout) rootView, findtext, logo, rl, shadow, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
