/*
 * Binds the intro_screen_0 layout, in which a RelativeLayout root holds an info TextView, a logo
 * ImageView and a LinearLayout s0s. Both inflate overloads produce the view tree and pass it to
 * bind. bind looks up the three children by id and constructs the binding only if all are present.
 * The class matches IntroScreen1Binding and IntroScreen2Binding except for its layout resource and
 * the id of its LinearLayout.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class IntroScreen0Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout s0s;

  private IntroScreen0Binding(@NonNull RelativeLayout rootView, @NonNull TextView info,
      @NonNull ImageView logo, @NonNull LinearLayout s0s) {
    this.rootView = rootView;
    this.info = info;
    this.logo = logo;
    this.s0s = s0s;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroScreen0Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes are not applied against a container
    // and the view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroScreen0Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.intro_screen_0, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroScreen0Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Lookups run info, logo, s0s. If only s0s is missing, s0s is reported; any missing earlier id
    // is reported ahead of it.
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.s0s;
      LinearLayout s0s = ViewBindings.findChildViewById(rootView, id);
      if (s0s == null) {
        break missingId;
      }

      // The RelativeLayout cast comes last, so a root of another type fails with
      // ClassCastException only after all three children were found.
      return new IntroScreen0Binding((RelativeLayout) rootView, info, logo, s0s);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
