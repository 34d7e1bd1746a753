/*
 * Binds the frag_liststories layout: a ProgressBar, a plain View, a Material TabLayout, a toolkit
 * Toolbar and a toolkit SimpleViewPager. The inflate overloads create the layout, attach it only
 * on request, and then call bind. bind resolves pb, shadow, tabs, toolbar and vpa in that order.
 * It builds the binding only when all five exist and otherwise throws a NullPointerException
 * naming the first id it could not find.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragListstoriesBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final View shadow;

  /**
   * Comes from the Material Components library rather than the framework, so the layout must use
   * that class for this id or bind throws ClassCastException.
   */
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  /**
   * vpa is typed as the toolkit SimpleViewPager, not a framework or AndroidX pager class.
   */
  @NonNull
  public final SimpleViewPager vpa;

  /**
   * Parameter order matches the order bind finds and passes the views; shadow is the only one
   * declared as plain View.
   */
  private FragListstoriesBinding(@NonNull ClipRelativeLayout rootView, @NonNull ProgressBar pb,
      @NonNull View shadow, @NonNull TabLayout tabs, @NonNull Toolbar toolbar,
      @NonNull SimpleViewPager vpa) {
    this.rootView = rootView;
    this.pb = pb;
    this.shadow = shadow;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.vpa = vpa;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragListstoriesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragListstoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because the root is attached with addView after
    // inflation.
    View root = inflater.inflate(R.layout.frag_liststories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragListstoriesBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.tabs;
      // The generic lookup result is cast to TabLayout on assignment, so a differently typed view
      // with this id throws ClassCastException before the null check.
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vpa;
      SimpleViewPager vpa = ViewBindings.findChildViewById(rootView, id);
      if (vpa == null) {
        break missingId;
      }

      // All five views exist; the root cast throws ClassCastException if the layout root is not a
      // ClipRelativeLayout.
      return new FragListstoriesBinding((ClipRelativeLayout) rootView, pb, shadow, tabs, toolbar,
          vpa);
    }
    // id holds the first lookup that returned null, and its resource name goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
