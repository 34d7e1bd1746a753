/*
 * Binds the frag_htmlviewer layout, rooted in a RelativeLayout, to fields for a WebView, a
 * toolbar, a FrameLayout, a LinearLayout and a shadow view. Both inflate overloads end in bind.
 * bind looks up chop, info, shadow, toolbar and webka in that order. The first null result ends
 * the labelled block, and the method then throws a NullPointerException naming that id.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragHtmlviewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout chop;

  @NonNull
  public final LinearLayout info;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The binding holds the WebView but configures nothing on it; settings and page loading are left
   * to the caller.
   */
  @NonNull
  public final WebView webka;

  private FragHtmlviewerBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout chop,
      @NonNull LinearLayout info, @NonNull View shadow, @NonNull Toolbar toolbar,
      @NonNull WebView webka) {
    this.rootView = rootView;
    this.chop = chop;
    this.info = info;
    this.shadow = shadow;
    this.toolbar = toolbar;
    this.webka = webka;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragHtmlviewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the root has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragHtmlviewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays off so the returned view is the layout root that bind expects; attaching
    // afterward requires a non-null parent.
    View root = inflater.inflate(R.layout.frag_htmlviewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragHtmlviewerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // The labelled block works like a series of early exits: each break skips the constructor call
    // and lands on the error path with id still set to the failed lookup.
    missingId: {
      id = R.id.chop;
      FrameLayout chop = ViewBindings.findChildViewById(rootView, id);
      if (chop == null) {
        break missingId;
      }

      id = R.id.info;
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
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

      id = R.id.webka;
      WebView webka = ViewBindings.findChildViewById(rootView, id);
      if (webka == null) {
        break missingId;
      }

      return new FragHtmlviewerBinding((RelativeLayout) rootView, chop, info, shadow, toolbar,
          webka);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
