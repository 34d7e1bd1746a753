/*
 * Binds the frag_register layout, whose RelativeLayout root contains a SimpleViewPager, using the
 * same path as the other bindings: inflate builds the tree, then bind resolves it. Only the pager
 * is looked up by ID.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

public final class FragRegisterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final SimpleViewPager vpreg;

  private FragRegisterBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout root,
      @NonNull SimpleViewPager vpreg) {
    this.rootView = rootView;
    this.root = root;
    this.vpreg = vpreg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false and attaching is done with addView, so attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.frag_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragRegisterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root of another type fails with
      // ClassCastException first. root and rootView end up as the same object.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.vpreg;
      // This is the only lookup, so a failed bind always reports R.id.vpreg in the exception
      // message.
      SimpleViewPager vpreg = ViewBindings.findChildViewById(rootView, id);
      if (vpreg == null) {
        break missingId;
      }

      return new FragRegisterBinding((RelativeLayout) rootView, root, vpreg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
