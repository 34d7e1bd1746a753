/*
 * Binds the top_item layout, whose root is a LinearLayout, to two ImageViews (ava and sign) and
 * four TextViews (desc, karma, login and num). inflate creates the layout, optionally adds it to a
 * parent, and calls bind. bind finds the six views in alphabetical order of their ids and throws a
 * NullPointerException naming the first id it cannot find, so a returned binding has every field
 * set.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class TopItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ava;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView karma;

  @NonNull
  public final TextView login;

  @NonNull
  public final TextView num;

  @NonNull
  public final ImageView sign;

  private TopItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ava,
      @NonNull TextView desc, @NonNull TextView karma, @NonNull TextView login,
      @NonNull TextView num, @NonNull ImageView sign) {
    this.rootView = rootView;
    this.ava = ava;
    this.desc = desc;
    this.karma = karma;
    this.login = login;
    this.num = num;
    this.sign = sign;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own LinearLayout root rather than
    // the parent. The parent, when given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.top_item, parent, false);
    if (attachToParent) {
      // Requires a non-null parent: passing true with a null parent throws a NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // For example, if login is missing, ava, desc and karma are found, id stays at R.id.login, and
    // num and sign are not looked up.
    missingId: {
      id = R.id.ava;
      ImageView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.karma;
      TextView karma = ViewBindings.findChildViewById(rootView, id);
      if (karma == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.num;
      TextView num = ViewBindings.findChildViewById(rootView, id);
      if (num == null) {
        break missingId;
      }

      id = R.id.sign;
      ImageView sign = ViewBindings.findChildViewById(rootView, id);
      if (sign == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so this binding fits only a layout whose top element is
      // that class or a subclass of it.
      return new TopItemBinding((LinearLayout) rootView, ava, desc, karma, login, num, sign);
    }
    // Reached only through a break, with id set to the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
