/*
 * Gives typed access to the child views of the register_page_code layout, so callers do not look
 * each one up by id. Either inflate overload inflates that layout, adds it to a parent if asked,
 * and passes the root to bind. bind resolves twenty child ids in a fixed order. It either builds
 * the binding or throws on the first id it cannot find. Every field is final and set once by the
 * private constructor, so an instance exists only when all twenty views were found, and its
 * references stay tied to that one inflated tree.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public final class RegisterPageCodeBinding implements ViewBinding {
  /**
   * Top view of the inflated layout, kept private and exposed through getRoot; bind casts the view
   * it receives to RelativeLayout, so the layout's root element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout btnarea;

  @NonNull
  public final LinearLayout camb;

  @NonNull
  public final CardView card;

  @NonNull
  public final ProgressBar checkpb;

  @NonNull
  public final EditText code;

  /**
   * Filled from R.id.code_btn_camera; the field name is the id with underscores turned into camel
   * case, as with codeInfo (code_info) and codeInfoText (code_info_text).
   */
  @NonNull
  public final ScaleButton codeBtnCamera;

  @NonNull
  public final LinearLayout codeInfo;

  @NonNull
  public final TextView codeInfoText;

  @NonNull
  public final View codeclickarea;

  @NonNull
  public final ScaleButton codehelp;

  @NonNull
  public final LinearLayout codelabel;

  @NonNull
  public final RelativeLayout codepanel;

  @NonNull
  public final Button confirm;

  @NonNull
  public final View hl3;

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

  @NonNull
  public final TextView timertext;

  /**
   * Private so that only bind can create an instance, and only after every lookup succeeded; the
   * arguments are stored without further checks because bind has already rejected nulls.
   */
  private RegisterPageCodeBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout btnarea,
      @NonNull LinearLayout camb, @NonNull CardView card, @NonNull ProgressBar checkpb,
      @NonNull EditText code, @NonNull ScaleButton codeBtnCamera, @NonNull LinearLayout codeInfo,
      @NonNull TextView codeInfoText, @NonNull View codeclickarea, @NonNull ScaleButton codehelp,
      @NonNull LinearLayout codelabel, @NonNull RelativeLayout codepanel, @NonNull Button confirm,
      @NonNull View hl3, @NonNull Button next, @NonNull LinearLayout p1, @NonNull ImageView pikcha,
      @NonNull Button prev, @NonNull TextView shapka, @NonNull TextView timertext) {
    this.rootView = rootView;
    this.btnarea = btnarea;
    this.camb = camb;
    this.card = card;
    this.checkpb = checkpb;
    this.code = code;
    this.codeBtnCamera = codeBtnCamera;
    this.codeInfo = codeInfo;
    this.codeInfoText = codeInfoText;
    this.codeclickarea = codeclickarea;
    this.codehelp = codehelp;
    this.codelabel = codelabel;
    this.codepanel = codepanel;
    this.confirm = confirm;
    this.hl3 = hl3;
    this.next = next;
    this.p1 = p1;
    this.pikcha = pikcha;
    this.prev = prev;
    this.shapka = shapka;
    this.timertext = timertext;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the view that bind received, which is the root of the inflated register_page_code
    // tree; every public field refers to a view inside it.
    return rootView;
  }

  @NonNull
  public static RegisterPageCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout parameters are not resolved against any
    // container and the view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterPageCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it; attaching is
    // always false here and is done below with addView instead.
    View root = inflater.inflate(R.layout.register_page_code, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both fresh inflation and an already inflated tree go through bind, so the id checks live in
    // one place.
    return bind(root);
  }

  @NonNull
  public static RegisterPageCodeBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id kept in "id".
    int id;
    // The return at the end of this block is the only exit other than break, so the code after the
    // block runs only when a lookup returned null. Example: if codehelp is absent, the nine
    // earlier lookups succeed, id is left as R.id.codehelp, and the break jumps straight to the
    // resource-name lookup below.
    missingId: {
      id = R.id.btnarea;
      FrameLayout btnarea = ViewBindings.findChildViewById(rootView, id);
      if (btnarea == null) {
        break missingId;
      }

      id = R.id.camb;
      LinearLayout camb = ViewBindings.findChildViewById(rootView, id);
      if (camb == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.checkpb;
      ProgressBar checkpb = ViewBindings.findChildViewById(rootView, id);
      if (checkpb == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.code_btn_camera;
      ScaleButton codeBtnCamera = ViewBindings.findChildViewById(rootView, id);
      if (codeBtnCamera == null) {
        break missingId;
      }

      id = R.id.code_info;
      LinearLayout codeInfo = ViewBindings.findChildViewById(rootView, id);
      if (codeInfo == null) {
        break missingId;
      }

      id = R.id.code_info_text;
      TextView codeInfoText = ViewBindings.findChildViewById(rootView, id);
      if (codeInfoText == null) {
        break missingId;
      }

      id = R.id.codeclickarea;
      View codeclickarea = ViewBindings.findChildViewById(rootView, id);
      if (codeclickarea == null) {
        break missingId;
      }

      id = R.id.codehelp;
      ScaleButton codehelp = ViewBindings.findChildViewById(rootView, id);
      if (codehelp == null) {
        break missingId;
      }

      id = R.id.codelabel;
      LinearLayout codelabel = ViewBindings.findChildViewById(rootView, id);
      if (codelabel == null) {
        break missingId;
      }

      id = R.id.codepanel;
      RelativeLayout codepanel = ViewBindings.findChildViewById(rootView, id);
      if (codepanel == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.hl3;
      View hl3 = ViewBindings.findChildViewById(rootView, id);
      if (hl3 == null) {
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

      id = R.id.timertext;
      TextView timertext = ViewBindings.findChildViewById(rootView, id);
      if (timertext == null) {
        break missingId;
      }

      // The cast gives getRoot its RelativeLayout type; a root of any other type throws
      // ClassCastException here rather than later.
      return new RegisterPageCodeBinding((RelativeLayout) rootView, btnarea, camb, card, checkpb,
          code, codeBtnCamera, codeInfo, codeInfoText, codeclickarea, codehelp, codelabel,
          codepanel, confirm, hl3, next, p1, pikcha, prev, shapka, timertext);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, for example one
    // ending in id/codehelp, so the message names the layout entry rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
