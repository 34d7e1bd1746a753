/*
 * Gathers the sixteen child views of the frag_restore_account layout, which sit under a
 * FrameLayout root, into public fields. They are two LinearLayouts, two EditTexts, two Buttons,
 * five TextViews, two ProgressBars, two RelativeLayouts and a toolkit Toolbar. Either inflate
 * method passes the tree to bind. bind resolves every ID in the order the fields are declared and
 * builds the instance only when all sixteen are present; otherwise it throws NullPointerException
 * naming the first absent ID.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragRestoreAccountBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout block0;

  @NonNull
  public final LinearLayout block1;

  @NonNull
  public final EditText code;

  @NonNull
  public final Button doreset;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView emailerror;

  @NonNull
  public final TextView info;

  @NonNull
  public final TextView info1;

  @NonNull
  public final ProgressBar pb0;

  @NonNull
  public final ProgressBar pb1;

  @NonNull
  public final TextView resend;

  @NonNull
  public final RelativeLayout screen0;

  @NonNull
  public final RelativeLayout screen1;

  @NonNull
  public final Button send;

  @NonNull
  public final TextView sendinfo;

  /**
   * This Toolbar is the one from com.velrorix.toolkit.ui.ctls, not androidx, so calls on it go to
   * that class.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after each argument has been checked against null.
   */
  private FragRestoreAccountBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout block0,
      @NonNull LinearLayout block1, @NonNull EditText code, @NonNull Button doreset,
      @NonNull EditText email, @NonNull TextView emailerror, @NonNull TextView info,
      @NonNull TextView info1, @NonNull ProgressBar pb0, @NonNull ProgressBar pb1,
      @NonNull TextView resend, @NonNull RelativeLayout screen0, @NonNull RelativeLayout screen1,
      @NonNull Button send, @NonNull TextView sendinfo, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.block0 = block0;
    this.block1 = block1;
    this.code = code;
    this.doreset = doreset;
    this.email = email;
    this.emailerror = emailerror;
    this.info = info;
    this.info1 = info1;
    this.pb0 = pb0;
    this.pb1 = pb1;
    this.resend = resend;
    this.screen0 = screen0;
    this.screen1 = screen1;
    this.send = send;
    this.sendinfo = sendinfo;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragRestoreAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root is not attached and the caller must add getRoot()
    // wherever it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragRestoreAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so parent only generates the root's layout
    // parameters. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.frag_restore_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragRestoreAccountBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup so that, when one returns null, the break leaves it holding
    // exactly the ID that failed.
    int id;
    missingId: {
      id = R.id.block0;
      // The result type is inferred from the assignment. If the layout puts a different class
      // under this ID, the assignment throws ClassCastException rather than taking the null path.
      LinearLayout block0 = ViewBindings.findChildViewById(rootView, id);
      if (block0 == null) {
        break missingId;
      }

      id = R.id.block1;
      LinearLayout block1 = ViewBindings.findChildViewById(rootView, id);
      if (block1 == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.doreset;
      Button doreset = ViewBindings.findChildViewById(rootView, id);
      if (doreset == null) {
        break missingId;
      }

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

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.info1;
      TextView info1 = ViewBindings.findChildViewById(rootView, id);
      if (info1 == null) {
        break missingId;
      }

      id = R.id.pb0;
      ProgressBar pb0 = ViewBindings.findChildViewById(rootView, id);
      if (pb0 == null) {
        break missingId;
      }

      id = R.id.pb1;
      ProgressBar pb1 = ViewBindings.findChildViewById(rootView, id);
      if (pb1 == null) {
        break missingId;
      }

      id = R.id.resend;
      TextView resend = ViewBindings.findChildViewById(rootView, id);
      if (resend == null) {
        break missingId;
      }

      id = R.id.screen0;
      RelativeLayout screen0 = ViewBindings.findChildViewById(rootView, id);
      if (screen0 == null) {
        break missingId;
      }

      id = R.id.screen1;
      RelativeLayout screen1 = ViewBindings.findChildViewById(rootView, id);
      if (screen1 == null) {
        break missingId;
      }

      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendinfo;
      TextView sendinfo = ViewBindings.findChildViewById(rootView, id);
      if (sendinfo == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Last lookup; reaching the constructor below means all sixteen views were found.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout.
      return new FragRestoreAccountBinding((FrameLayout) rootView, block0, block1, code, doreset,
          email, emailerror, info, info1, pb0, pb1, resend, screen0, screen1, send, sendinfo,
          toolbar);
    }
    // Example: with block0 through info present and info1 absent, the break leaves id equal to
    // R.id.info1. The message names that entry, not any later ID that may also be absent, because
    // the later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
