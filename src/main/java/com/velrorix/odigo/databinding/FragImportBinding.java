/*
 * Binds the frag_import layout to its three Button fields, fromcam, fromgal and noqr, plus a
 * toolbar, under a RelativeLayout root. inflate passes the inflated root to bind. bind finds each
 * child by id in declaration order and throws a NullPointerException naming the first one absent.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragImportBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button fromcam;

  @NonNull
  public final Button fromgal;

  @NonNull
  public final Button noqr;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; instances come only from bind, after every reference has been checked non-null.
   */
  private FragImportBinding(@NonNull RelativeLayout rootView, @NonNull Button fromcam,
      @NonNull Button fromgal, @NonNull Button noqr, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fromcam = fromcam;
    this.fromgal = fromgal;
    this.noqr = noqr;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragImportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so inflate yields the layout root. Any parent only supplies
    // layout params until the addView below, which needs parent non-null.
    View root = inflater.inflate(R.layout.frag_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragImportBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // Checks run fromcam, fromgal, noqr, toolbar; with fromgal and toolbar both absent, the
    // message names fromgal, the earlier one.
    missingId: {
      id = R.id.fromcam;
      Button fromcam = ViewBindings.findChildViewById(rootView, id);
      if (fromcam == null) {
        break missingId;
      }

      id = R.id.fromgal;
      Button fromgal = ViewBindings.findChildViewById(rootView, id);
      if (fromgal == null) {
        break missingId;
      }

      id = R.id.noqr;
      Button noqr = ViewBindings.findChildViewById(rootView, id);
      if (noqr == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after four successful lookups; the cast fails with ClassCastException if the
      // root is not a RelativeLayout.
      return new FragImportBinding((RelativeLayout) rootView, fromcam, fromgal, noqr, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
