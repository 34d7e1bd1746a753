/*
 * Gives typed access to the four child views of the rounded_float_button layout: two
 * LinearLayouts, bg and clickable, an ImageView icon and a TextView text. inflate builds the tree,
 * and bind collects the children by id and throws on the first one absent. Otherwise the private
 * constructor stores them with the root.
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

public final class RoundedFloatButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bg;

  @NonNull
  public final LinearLayout clickable;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  private RoundedFloatButtonBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bg,
      @NonNull LinearLayout clickable, @NonNull ImageView icon, @NonNull TextView text) {
    this.rootView = rootView;
    this.bg = bg;
    this.clickable = clickable;
    this.icon = icon;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundedFloatButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoundedFloatButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root, not the parent, must reach bind, so attachToRoot stays false and attaching
    // is done by addView. That call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.rounded_float_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoundedFloatButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view breaks out with id still set, and the code below names it; for example, with
    // icon absent but bg and clickable present, the message names icon.
    missingId: {
      id = R.id.bg;
      LinearLayout bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.clickable;
      LinearLayout clickable = ViewBindings.findChildViewById(rootView, id);
      if (clickable == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new RoundedFloatButtonBinding((LinearLayout) rootView, bg, clickable, icon, text);
    }
    // getResourceName turns the integer id into a readable resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
