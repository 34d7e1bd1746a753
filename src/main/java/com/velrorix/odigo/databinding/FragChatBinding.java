/*
 * Holds typed references to the views of the frag_chat layout, so callers can reach each one
 * without repeated lookups. Either inflate overload builds the view tree and hands its root to
 * bind. bind looks up all twenty-nine required children by id in a fixed order and passes them to
 * the private constructor, with the root cast to SwipeRelativeLayout. An instance is created only
 * after every lookup has succeeded, so no field is ever null, and getRoot returns the same view
 * that bind received.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.ChatView;
import com.velrorix.toolkit.ui.ctls.RefresherLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.ScaleModeButton;
import com.velrorix.toolkit.ui.ctls.SwipeRelativeLayout;

import eightbitlab.com.blurview.BlurView;

/**
 * Every field is final and assigned once, so the binding keeps the same view references for its
 * whole life. Holding an instance keeps all thirty views reachable.
 */
public final class FragChatBinding implements ViewBinding {
  /**
   * Private and read through getRoot. Its static type is SwipeRelativeLayout because bind casts
   * the root to that class before constructing.
   */
  @NonNull
  private final SwipeRelativeLayout rootView;

  /**
   * This is the only child field typed as plain View, so anything beyond View methods needs a cast
   * at the call site.
   */
  @NonNull
  public final View autosign;

  @NonNull
  public final ImageView ava;

  @NonNull
  public final RelativeLayout avablock;

  @NonNull
  public final LinearLayout back;

  @NonNull
  public final ImageView bg;

  @NonNull
  public final BlurView blurView;

  @NonNull
  public final LinearLayout bottompanel;

  @NonNull
  public final ScaleButton cancelReply;

  @NonNull
  public final LinearLayout chat;

  /**
   * ChatView is imported from the app's own ctls package, not from the toolkit package that
   * supplies ScaleButton, RefresherLayout and the root class.
   */
  @NonNull
  public final ChatView chatview;

  @NonNull
  public final LinearLayout desc;

  @NonNull
  public final ScaleButton giph;

  @NonNull
  public final TextView info;

  @NonNull
  public final EditText intext;

  @NonNull
  public final TextView login;

  @NonNull
  public final RelativeLayout msgin;

  @NonNull
  public final TextView nochat;

  @NonNull
  public final LinearLayout opts;

  @NonNull
  public final RelativeLayout pgdn;

  @NonNull
  public final FloatingActionButton pgdnb;

  @NonNull
  public final RefresherLayout refresher;

  @NonNull
  public final TextView replyInfo;

  @NonNull
  public final LinearLayout replyPanel;

  @NonNull
  public final ScaleButton selftr;

  @NonNull
  public final ScaleModeButton send;

  @NonNull
  public final RelativeLayout sendblock;

  @NonNull
  public final ImageView sign;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView unrxx;

  /**
   * Private, so bind is the only way in. It stores arguments without checks because bind has
   * already rejected every null. The parameter order must match the positional call in bind, where
   * same-typed parameters such as the several TextView ones could be swapped without a compile
   * error.
   */
  private FragChatBinding(@NonNull SwipeRelativeLayout rootView, @NonNull View autosign,
      @NonNull ImageView ava, @NonNull RelativeLayout avablock, @NonNull LinearLayout back,
      @NonNull ImageView bg, @NonNull BlurView blurView, @NonNull LinearLayout bottompanel,
      @NonNull ScaleButton cancelReply, @NonNull LinearLayout chat, @NonNull ChatView chatview,
      @NonNull LinearLayout desc, @NonNull ScaleButton giph, @NonNull TextView info,
      @NonNull EditText intext, @NonNull TextView login, @NonNull RelativeLayout msgin,
      @NonNull TextView nochat, @NonNull LinearLayout opts, @NonNull RelativeLayout pgdn,
      @NonNull FloatingActionButton pgdnb, @NonNull RefresherLayout refresher,
      @NonNull TextView replyInfo, @NonNull LinearLayout replyPanel, @NonNull ScaleButton selftr,
      @NonNull ScaleModeButton send, @NonNull RelativeLayout sendblock, @NonNull ImageView sign,
      @NonNull TextView status, @NonNull TextView unrxx) {
    this.rootView = rootView;
    this.autosign = autosign;
    this.ava = ava;
    this.avablock = avablock;
    this.back = back;
    this.bg = bg;
    this.blurView = blurView;
    this.bottompanel = bottompanel;
    this.cancelReply = cancelReply;
    this.chat = chat;
    this.chatview = chatview;
    this.desc = desc;
    this.giph = giph;
    this.info = info;
    this.intext = intext;
    this.login = login;
    this.msgin = msgin;
    this.nochat = nochat;
    this.opts = opts;
    this.pgdn = pgdn;
    this.pgdnb = pgdnb;
    this.refresher = refresher;
    this.replyInfo = replyInfo;
    this.replyPanel = replyPanel;
    this.selftr = selftr;
    this.send = send;
    this.sendblock = sendblock;
    this.sign = sign;
    this.status = status;
    this.unrxx = unrxx;
  }

  /**
   * Narrows ViewBinding's View return type to SwipeRelativeLayout, so callers can use that class's
   * methods without casting.
   */
  @Override
  @NonNull
  public SwipeRelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached. With a null parent the inflater generates no layout params for the root, so
   * the root's layout_ attributes are not applied at this point.
   */
  @NonNull
  public static FragChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, even when attachToParent is true. Attaching through the
    // inflater would make it return parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.frag_chat, parent, false);
    // parent is @Nullable, yet a true attachToParent with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere from frag_chat, since it needs only the tree, not how
   * the tree was created.
   */
  @NonNull
  public static FragChatBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.autosign;
      // findChildViewById is generic, so each local's declared type decides the cast. A view of
      // another class under this id throws ClassCastException here instead of taking the
      // missing-id path.
      View autosign = ViewBindings.findChildViewById(rootView, id);
      if (autosign == null) {
        break missingId;
      }

      id = R.id.ava;
      ImageView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      // Order affects only the message: with avablock and back both missing, the break here
      // reports avablock, and back is never searched.
      id = R.id.avablock;
      RelativeLayout avablock = ViewBindings.findChildViewById(rootView, id);
      if (avablock == null) {
        break missingId;
      }

      id = R.id.back;
      LinearLayout back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bg;
      ImageView bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.blurView;
      BlurView blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      id = R.id.bottompanel;
      LinearLayout bottompanel = ViewBindings.findChildViewById(rootView, id);
      if (bottompanel == null) {
        break missingId;
      }

      id = R.id.cancelReply;
      ScaleButton cancelReply = ViewBindings.findChildViewById(rootView, id);
      if (cancelReply == null) {
        break missingId;
      }

      id = R.id.chat;
      LinearLayout chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chatview;
      ChatView chatview = ViewBindings.findChildViewById(rootView, id);
      if (chatview == null) {
        break missingId;
      }

      id = R.id.desc;
      LinearLayout desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.giph;
      ScaleButton giph = ViewBindings.findChildViewById(rootView, id);
      if (giph == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.intext;
      EditText intext = ViewBindings.findChildViewById(rootView, id);
      if (intext == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.msgin;
      RelativeLayout msgin = ViewBindings.findChildViewById(rootView, id);
      if (msgin == null) {
        break missingId;
      }

      id = R.id.nochat;
      TextView nochat = ViewBindings.findChildViewById(rootView, id);
      if (nochat == null) {
        break missingId;
      }

      id = R.id.opts;
      LinearLayout opts = ViewBindings.findChildViewById(rootView, id);
      if (opts == null) {
        break missingId;
      }

      id = R.id.pgdn;
      RelativeLayout pgdn = ViewBindings.findChildViewById(rootView, id);
      if (pgdn == null) {
        break missingId;
      }

      id = R.id.pgdnb;
      FloatingActionButton pgdnb = ViewBindings.findChildViewById(rootView, id);
      if (pgdnb == null) {
        break missingId;
      }

      id = R.id.refresher;
      RefresherLayout refresher = ViewBindings.findChildViewById(rootView, id);
      if (refresher == null) {
        break missingId;
      }

      id = R.id.replyInfo;
      TextView replyInfo = ViewBindings.findChildViewById(rootView, id);
      if (replyInfo == null) {
        break missingId;
      }

      id = R.id.replyPanel;
      LinearLayout replyPanel = ViewBindings.findChildViewById(rootView, id);
      if (replyPanel == null) {
        break missingId;
      }

      id = R.id.selftr;
      ScaleButton selftr = ViewBindings.findChildViewById(rootView, id);
      if (selftr == null) {
        break missingId;
      }

      id = R.id.send;
      ScaleModeButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendblock;
      RelativeLayout sendblock = ViewBindings.findChildViewById(rootView, id);
      if (sendblock == null) {
        break missingId;
      }

      id = R.id.sign;
      ImageView sign = ViewBindings.findChildViewById(rootView, id);
      if (sign == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.unrxx;
      TextView unrxx = ViewBindings.findChildViewById(rootView, id);
      if (unrxx == null) {
        break missingId;
      }

      // The root cast runs only after all twenty-nine children are found. A root of the wrong
      // class with a complete tree therefore fails with ClassCastException rather than the
      // missing-id exception.
      return new FragChatBinding((SwipeRelativeLayout) rootView, autosign, ava, avablock, back, bg,
          blurView, bottompanel, cancelReply, chat, chatview, desc, giph, info, intext, login,
          msgin, nochat, opts, pgdn, pgdnb, refresher, replyInfo, replyPanel, selftr, send,
          sendblock, sign, status, unrxx);
    }
    // getResourceName returns the full package:type/entry form, so a missing status is reported
    // with a name ending in :id/status.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception leaves bind, and either inflate through it, with nothing returned. A caller
    // that wants to recover must catch it around those calls.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
