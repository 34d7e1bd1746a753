/*
 * Binds the frag_export layout to nine typed fields. Either inflate overload creates the tree and
 * passes its root to bind. bind finds each required child in declared order, expbtn through
 * toolbar, and only after all succeed builds the binding with the root cast to ClipRelativeLayout.
 * A missing child ends the search and throws, so a returned instance never has a null field.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragExportBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout expbtn;

  @NonNull
  public final TextView expt;

  @NonNull
  public final ImageView qr;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView savedt;

  /**
   * Plain View, so only View methods are usable on it without a cast.
   */
  @NonNull
  public final View shadow;

  @NonNull
  public final Button share;

  @NonNull
  public final RelativeLayout sharebtn;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind is the only path in, and it passes arguments in lookup order.
   */
  private FragExportBinding(@NonNull ClipRelativeLayout rootView, @NonNull LinearLayout expbtn,
      @NonNull TextView expt, @NonNull ImageView qr, @NonNull Button save,
      @NonNull TextView savedt, @NonNull View shadow, @NonNull Button share,
      @NonNull RelativeLayout sharebtn, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.expbtn = expbtn;
    this.expt = expt;
    this.qr = qr;
    this.save = save;
    this.savedt = savedt;
    this.shadow = shadow;
    this.share = share;
    this.sharebtn = sharebtn;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Parent null and attach false, so the root comes back detached, with no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through the inflater would change the return value to parent; keeping it false
    // hands bind the layout root.
    View root = inflater.inflate(R.layout.frag_export, parent, false);
    // parent must be non-null whenever attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragExportBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.expbtn;
      LinearLayout expbtn = ViewBindings.findChildViewById(rootView, id);
      if (expbtn == null) {
        break missingId;
      }

      id = R.id.expt;
      TextView expt = ViewBindings.findChildViewById(rootView, id);
      if (expt == null) {
        break missingId;
      }

      id = R.id.qr;
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.savedt;
      TextView savedt = ViewBindings.findChildViewById(rootView, id);
      if (savedt == null) {
        break missingId;
      }

      // The same R.id.shadow appears in other layouts, but lookups are scoped to rootView's tree,
      // so only this layout's view is found.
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

      id = R.id.sharebtn;
      RelativeLayout sharebtn = ViewBindings.findChildViewById(rootView, id);
      if (sharebtn == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast comes after all nine lookups, so a wrong root class with a complete tree
      // fails here with ClassCastException.
      return new FragExportBinding((ClipRelativeLayout) rootView, expbtn, expt, qr, save, savedt,
          shadow, share, sharebtn, toolbar);
    }
    // With both save and share missing, only save is named, since the search stopped there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
