/*
 * Binds the frag_countrysel layout. inflate builds the tree, and bind looks up its three required
 * children in order, then stores them with the root cast to ClipRelativeLayout. An instance is
 * constructed only when every lookup succeeds.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragCountryselBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final ListView lv;

  @NonNull
  public final View shadow;

  /**
   * Typed as the toolkit's own Toolbar class, as the import shows, not a platform toolbar.
   */
  @NonNull
  public final Toolbar toolbar;

  private FragCountryselBinding(@NonNull ClipRelativeLayout rootView, @NonNull ListView lv,
      @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.lv = lv;
    this.shadow = shadow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragCountryselBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragCountryselBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the return value is the layout root that bind expects, not
    // parent.
    View root = inflater.inflate(R.layout.frag_countrysel, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragCountryselBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.lv;
      ListView lv = ViewBindings.findChildViewById(rootView, id);
      if (lv == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Because the cast comes last, a wrong root class shows up as ClassCastException only after
      // all three children are found.
      return new FragCountryselBinding((ClipRelativeLayout) rootView, lv, shadow, toolbar);
    }
    // Turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
