/*
 * Binds the frag_info layout to typed fields: a TextView, four plain Buttons, three ScaleButtons,
 * a shadow view and a toolbar, all under a ClipRelativeLayout root. Both inflate overloads inflate
 * the layout and call bind. bind looks up the ten children in a fixed order and builds the binding
 * only when every one is found. The first missing id stops the lookups and is reported in a
 * NullPointerException.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragInfoBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final TextView agree;

  /**
   * Here the email id is bound as a Button, whereas FragFeedbackBinding binds the same id as an
   * EditText.
   */
  @NonNull
  public final Button email;

  /**
   * fb, insta and vk are ScaleButton fields, while email, rate, share and telega are plain
   * Buttons.
   */
  @NonNull
  public final ScaleButton fb;

  @NonNull
  public final ScaleButton insta;

  @NonNull
  public final Button rate;

  @NonNull
  public final View shadow;

  @NonNull
  public final Button share;

  @NonNull
  public final Button telega;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ScaleButton vk;

  private FragInfoBinding(@NonNull ClipRelativeLayout rootView, @NonNull TextView agree,
      @NonNull Button email, @NonNull ScaleButton fb, @NonNull ScaleButton insta,
      @NonNull Button rate, @NonNull View shadow, @NonNull Button share, @NonNull Button telega,
      @NonNull Toolbar toolbar, @NonNull ScaleButton vk) {
    this.rootView = rootView;
    this.agree = agree;
    this.email = email;
    this.fb = fb;
    this.insta = insta;
    this.rate = rate;
    this.shadow = shadow;
    this.share = share;
    this.telega = telega;
    this.toolbar = toolbar;
    this.vk = vk;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated without container layout params and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is off so inflate returns the layout root rather than the parent; attaching is done
    // by hand below.
    View root = inflater.inflate(R.layout.frag_info, parent, false);
    // parent is dereferenced here, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragInfoBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // The ten lookups run alphabetically by id name, agree first and vk last; if agree and vk were
    // both missing, only agree would be reported.
    missingId: {
      id = R.id.agree;
      TextView agree = ViewBindings.findChildViewById(rootView, id);
      if (agree == null) {
        break missingId;
      }

      id = R.id.email;
      Button email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.fb;
      ScaleButton fb = ViewBindings.findChildViewById(rootView, id);
      if (fb == null) {
        break missingId;
      }

      id = R.id.insta;
      ScaleButton insta = ViewBindings.findChildViewById(rootView, id);
      if (insta == null) {
        break missingId;
      }

      id = R.id.rate;
      Button rate = ViewBindings.findChildViewById(rootView, id);
      if (rate == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.share;
      Button share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.telega;
      Button telega = ViewBindings.findChildViewById(rootView, id);
      if (telega == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vk;
      ScaleButton vk = ViewBindings.findChildViewById(rootView, id);
      if (vk == null) {
        break missingId;
      }

      // Only reached once all ten lookups returned non-null; the root cast throws
      // ClassCastException for any root other than ClipRelativeLayout.
      return new FragInfoBinding((ClipRelativeLayout) rootView, agree, email, fb, insta, rate,
          shadow, share, telega, toolbar, vk);
    }
    // The numeric id is turned back into its resource name, such as com.velrorix.odigo:id/agree,
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
