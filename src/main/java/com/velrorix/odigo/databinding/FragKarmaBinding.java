/*
 * Binds the four child views of the frag_karma layout: a TextView, a ListView, a plain View and a
 * toolkit Toolbar. The inflate overloads inflate the layout detached, attach it only on request,
 * and then defer to bind. bind checks info, lv, shadow and toolbar in that order. It returns a
 * binding when all four exist and otherwise throws a NullPointerException carrying the first
 * missing id's resource name.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragKarmaBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final ListView lv;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so the only way to get a binding is through bind, after every view has been found.
   */
  private FragKarmaBinding(@NonNull ClipRelativeLayout rootView, @NonNull TextView info,
      @NonNull ListView lv, @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.info = info;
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
  public static FragKarmaBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment; the caller adds getRoot() to a container
    // later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragKarmaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach step is separate from inflation, and passing attachToParent as true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.frag_karma, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragKarmaBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Order matters for the error: with both info and toolbar missing, the exception names info
      // because it is looked up first.
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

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

      // The root cast throws ClassCastException if frag_karma's top element is not a
      // ClipRelativeLayout.
      return new FragKarmaBinding((ClipRelativeLayout) rootView, info, lv, shadow, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
