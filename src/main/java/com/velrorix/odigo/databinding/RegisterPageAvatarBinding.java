/*
 * Gives typed access to the register_page_avatar layout: an ImageView ava and three Buttons
 * chooseava, next and prev inside a RelativeLayout root. The two inflate overloads lead into bind,
 * and bind into the private constructor. Every instance therefore comes from a root where all four
 * ids were found.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class RegisterPageAvatarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ava;

  @NonNull
  public final Button chooseava;

  @NonNull
  public final Button next;

  @NonNull
  public final Button prev;

  private RegisterPageAvatarBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ava,
      @NonNull Button chooseava, @NonNull Button next, @NonNull Button prev) {
    this.rootView = rootView;
    this.ava = ava;
    this.chooseava = chooseava;
    this.next = next;
    this.prev = prev;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterPageAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterPageAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only for layout parameters. The view joins parent only if
    // attachToParent is true, and then a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.register_page_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterPageAvatarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The ids are checked as ava, chooseava, next, prev. If ava and chooseava exist but next does
    // not, the message names next and prev is never searched.
    missingId: {
      id = R.id.ava;
      ImageView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      id = R.id.chooseava;
      // Since three fields share the Button type, this order must match the constructor's
      // parameter order, or next and prev would be swapped silently.
      Button chooseava = ViewBindings.findChildViewById(rootView, id);
      if (chooseava == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.prev;
      Button prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind received something other than a
      // RelativeLayout.
      return new RegisterPageAvatarBinding((RelativeLayout) rootView, ava, chooseava, next, prev);
    }
    // Builds the message from the resource name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
