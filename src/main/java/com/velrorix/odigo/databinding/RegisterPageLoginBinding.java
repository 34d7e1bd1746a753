/*
 * Gives typed access to the eleven child views of the register_page_login layout. Unlike the other
 * register pages bound here, this layout has a LinearLayout as its root. Either inflate overload
 * inflates the layout, adds it to a parent if asked, and hands the root to bind. bind resolves
 * each id in order and either returns a binding with all eleven views or throws
 * NullPointerException naming the first id that is missing.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class RegisterPageLoginBinding implements ViewBinding {
  /**
   * Root of this layout, a LinearLayout rather than a RelativeLayout, which is why getRoot here
   * returns LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agree;

  @NonNull
  public final CardView card;

  @NonNull
  public final View hl0;

  @NonNull
  public final Button imp;

  @NonNull
  public final EditText login;

  /**
   * Filled from R.id.login_info; the field name is the id in camel case.
   */
  @NonNull
  public final TextView loginInfo;

  @NonNull
  public final View loginclickarea;

  @NonNull
  public final RelativeLayout loginpanel;

  @NonNull
  public final Button register;

  @NonNull
  public final LinearLayout rgpanel;

  @NonNull
  public final TextView shapka;

  /**
   * Private, so instances come only from bind after all eleven lookups succeeded.
   */
  private RegisterPageLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView agree,
      @NonNull CardView card, @NonNull View hl0, @NonNull Button imp, @NonNull EditText login,
      @NonNull TextView loginInfo, @NonNull View loginclickarea, @NonNull RelativeLayout loginpanel,
      @NonNull Button register, @NonNull LinearLayout rgpanel, @NonNull TextView shapka) {
    this.rootView = rootView;
    this.agree = agree;
    this.card = card;
    this.hl0 = hl0;
    this.imp = imp;
    this.login = login;
    this.loginInfo = loginInfo;
    this.loginclickarea = loginclickarea;
    this.loginpanel = loginpanel;
    this.register = register;
    this.rgpanel = rgpanel;
    this.shapka = shapka;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterPageLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterPageLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attaching is handled separately below so that bind
    // always receives the inflated root itself.
    View root = inflater.inflate(R.layout.register_page_login, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterPageLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id kept in "id".
    int id;
    missingId: {
      id = R.id.agree;
      TextView agree = ViewBindings.findChildViewById(rootView, id);
      if (agree == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.hl0;
      View hl0 = ViewBindings.findChildViewById(rootView, id);
      if (hl0 == null) {
        break missingId;
      }

      id = R.id.imp;
      Button imp = ViewBindings.findChildViewById(rootView, id);
      if (imp == null) {
        break missingId;
      }

      id = R.id.login;
      EditText login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.login_info;
      TextView loginInfo = ViewBindings.findChildViewById(rootView, id);
      if (loginInfo == null) {
        break missingId;
      }

      id = R.id.loginclickarea;
      View loginclickarea = ViewBindings.findChildViewById(rootView, id);
      if (loginclickarea == null) {
        break missingId;
      }

      id = R.id.loginpanel;
      RelativeLayout loginpanel = ViewBindings.findChildViewById(rootView, id);
      if (loginpanel == null) {
        break missingId;
      }

      id = R.id.register;
      Button register = ViewBindings.findChildViewById(rootView, id);
      if (register == null) {
        break missingId;
      }

      id = R.id.rgpanel;
      LinearLayout rgpanel = ViewBindings.findChildViewById(rootView, id);
      if (rgpanel == null) {
        break missingId;
      }

      id = R.id.shapka;
      TextView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the root passed in is any other type
      // of view.
      return new RegisterPageLoginBinding((LinearLayout) rootView, agree, card, hl0, imp, login,
          loginInfo, loginclickarea, loginpanel, register, rgpanel, shapka);
    }
    // Converts the id of the missing view to its resource name so the exception names the layout
    // entry, for example one ending in id/login.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
