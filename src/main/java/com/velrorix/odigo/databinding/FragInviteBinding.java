/*
 * Gives typed access to the child views of the frag_invite layout so callers need not look them up
 * one by one. Either inflate overload builds the layout and passes its root to bind. bind resolves
 * five child ids in a fixed order and either constructs the binding or throws, naming the first id
 * it could not find. The root must be a ClipRelativeLayout, and every field is assigned once in
 * the private constructor.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

/**
 * Instances come only from bind, directly or through inflate, so a binding never exists with any
 * of its views unset.
 */
public final class FragInviteBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final ImageView bg;

  @NonNull
  public final TextView code;

  @NonNull
  public final ImageView qr;

  @NonNull
  public final Button share;

  @NonNull
  public final Toolbar toolbar;

  private FragInviteBinding(@NonNull ClipRelativeLayout rootView, @NonNull ImageView bg,
      @NonNull TextView code, @NonNull ImageView qr, @NonNull Button share,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bg = bg;
    this.code = code;
    this.qr = qr;
    this.share = share;
    this.toolbar = toolbar;
  }

  /**
   * Narrows ViewBinding's View return type to ClipRelativeLayout, the same object bind cast the
   * root to.
   */
  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to take layout params from, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout params here;
    // the root is added afterwards only when attachToParent is true, which then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.frag_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragInviteBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      id = R.id.bg;
      ImageView bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.code;
      TextView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.qr;
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.share;
      Button share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast throws ClassCastException if the
      // layout root is not a ClipRelativeLayout.
      return new FragInviteBinding((ClipRelativeLayout) rootView, bg, code, qr, share, toolbar);
    }
    // getResourceName turns the numeric id left by the break into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
