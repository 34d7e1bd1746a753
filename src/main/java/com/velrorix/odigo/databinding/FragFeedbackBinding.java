/*
 * Binds the views of the frag_feedback layout to typed fields, so callers can reach them without
 * doing their own lookups. Both inflate overloads inflate the layout and hand the root to bind.
 * bind looks up each required child by id in a fixed order and builds the binding only when all
 * twelve are found. A missing child ends the lookups early and raises a NullPointerException
 * naming that id. The root must be a ClipRelativeLayout, which getRoot returns.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragFeedbackBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView emailerror;

  @NonNull
  public final Button send;

  /**
   * The five rating buttons are kept as separate fields, star0 through star4, and bind resolves
   * them in that index order.
   */
  @NonNull
  public final ScaleButton star0;

  @NonNull
  public final ScaleButton star1;

  @NonNull
  public final ScaleButton star2;

  @NonNull
  public final ScaleButton star3;

  @NonNull
  public final ScaleButton star4;

  @NonNull
  public final LinearLayout stars;

  @NonNull
  public final EditText text;

  /**
   * Held only as a plain View, so any view type carrying the textclick id satisfies bind.
   */
  @NonNull
  public final View textclick;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way to build an instance; the constructor stores the references
   * it is given and checks nothing itself.
   */
  private FragFeedbackBinding(@NonNull ClipRelativeLayout rootView, @NonNull EditText email,
      @NonNull TextView emailerror, @NonNull Button send, @NonNull ScaleButton star0,
      @NonNull ScaleButton star1, @NonNull ScaleButton star2, @NonNull ScaleButton star3,
      @NonNull ScaleButton star4, @NonNull LinearLayout stars, @NonNull EditText text,
      @NonNull View textclick, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.email = email;
    this.emailerror = emailerror;
    this.send = send;
    this.star0 = star0;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.stars = stars;
    this.text = text;
    this.textclick = textclick;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root is inflated without layout params from a
    // container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays off even when a parent is given: the parent still supplies layout params for
    // the root, and inflate then returns the layout root rather than the parent, which is what
    // bind needs.
    View root = inflater.inflate(R.layout.frag_feedback, parent, false);
    // Attaching is done by hand after inflation, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFeedbackBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // Lookups run in the fixed order below and the first failure wins: if both send and text were
    // absent, id would hold R.id.send when the block exits, because send is checked earlier.
    missingId: {
      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailerror;
      TextView emailerror = ViewBindings.findChildViewById(rootView, id);
      if (emailerror == null) {
        break missingId;
      }

      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.star0;
      ScaleButton star0 = ViewBindings.findChildViewById(rootView, id);
      if (star0 == null) {
        break missingId;
      }

      id = R.id.star1;
      ScaleButton star1 = ViewBindings.findChildViewById(rootView, id);
      if (star1 == null) {
        break missingId;
      }

      id = R.id.star2;
      ScaleButton star2 = ViewBindings.findChildViewById(rootView, id);
      if (star2 == null) {
        break missingId;
      }

      id = R.id.star3;
      ScaleButton star3 = ViewBindings.findChildViewById(rootView, id);
      if (star3 == null) {
        break missingId;
      }

      id = R.id.star4;
      ScaleButton star4 = ViewBindings.findChildViewById(rootView, id);
      if (star4 == null) {
        break missingId;
      }

      id = R.id.stars;
      LinearLayout stars = ViewBindings.findChildViewById(rootView, id);
      if (stars == null) {
        break missingId;
      }

      id = R.id.text;
      EditText text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.textclick;
      View textclick = ViewBindings.findChildViewById(rootView, id);
      if (textclick == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if the layout
      // root is not a ClipRelativeLayout.
      return new FragFeedbackBinding((ClipRelativeLayout) rootView, email, emailerror, send, star0,
          star1, star2, star3, star4, stars, text, textclick, toolbar);
    }
    // getResourceName turns the numeric id into package:type/entry form, so the message reads like
    // Missing required view with ID: com.velrorix.odigo:id/email.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
