/*
 * Gives typed access to the ten child views of the register_page_email layout. It uses the same
 * flow as the other register page bindings: inflate, add to a parent if asked, then bind each id
 * in order. bind either returns a binding holding all ten views or throws naming the first id it
 * could not find, so a created binding never has a null field. Ids such as next, prev, p1, pikcha
 * and shapka share their R.id constants with other register layouts. This works because each
 * lookup searches only the root it was given.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class RegisterPageEmailBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind requires it to be a RelativeLayout, and getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar checkpb;

  @NonNull
  public final EditText email;

  @NonNull
  public final LinearLayout emailerror;

  @NonNull
  public final TextView emailerrortext;

  @NonNull
  public final TextView karma;

  @NonNull
  public final Button next;

  @NonNull
  public final LinearLayout p1;

  @NonNull
  public final ImageView pikcha;

  @NonNull
  public final Button prev;

  @NonNull
  public final TextView shapka;

  /**
   * Reached only from bind after every lookup returned a view, so none of these arguments is null.
   */
  private RegisterPageEmailBinding(@NonNull RelativeLayout rootView, @NonNull ProgressBar checkpb,
      @NonNull EditText email, @NonNull LinearLayout emailerror, @NonNull TextView emailerrortext,
      @NonNull TextView karma, @NonNull Button next, @NonNull LinearLayout p1,
      @NonNull ImageView pikcha, @NonNull Button prev, @NonNull TextView shapka) {
    this.rootView = rootView;
    this.checkpb = checkpb;
    this.email = email;
    this.emailerror = emailerror;
    this.emailerrortext = emailerrortext;
    this.karma = karma;
    this.next = next;
    this.p1 = p1;
    this.pikcha = pikcha;
    this.prev = prev;
    this.shapka = shapka;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterPageEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterPageEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the view is added explicitly below when
    // attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.register_page_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterPageEmailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id kept in "id".
    int id;
    missingId: {
      id = R.id.checkpb;
      ProgressBar checkpb = ViewBindings.findChildViewById(rootView, id);
      if (checkpb == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailerror;
      LinearLayout emailerror = ViewBindings.findChildViewById(rootView, id);
      if (emailerror == null) {
        break missingId;
      }

      id = R.id.emailerrortext;
      TextView emailerrortext = ViewBindings.findChildViewById(rootView, id);
      if (emailerrortext == null) {
        break missingId;
      }

      id = R.id.karma;
      TextView karma = ViewBindings.findChildViewById(rootView, id);
      if (karma == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.p1;
      LinearLayout p1 = ViewBindings.findChildViewById(rootView, id);
      if (p1 == null) {
        break missingId;
      }

      id = R.id.pikcha;
      ImageView pikcha = ViewBindings.findChildViewById(rootView, id);
      if (pikcha == null) {
        break missingId;
      }

      id = R.id.prev;
      Button prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.shapka;
      TextView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      // The cast to RelativeLayout fails with ClassCastException if the layout's root element is
      // of another type.
      return new RegisterPageEmailBinding((RelativeLayout) rootView, checkpb, email, emailerror,
          emailerrortext, karma, next, p1, pikcha, prev, shapka);
    }
    // Only reached through break, with id holding the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
