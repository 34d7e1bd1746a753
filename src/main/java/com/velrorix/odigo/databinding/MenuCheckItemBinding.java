/*
 * Binds the menu_check_item layout: a SmoothCheckBox and a TextView under a LinearLayout root.
 * inflate builds the tree and delegates to bind. bind looks up checkbox, then text, and throws
 * NullPointerException naming the first absent one, so a constructed binding never holds a null
 * view.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

public final class MenuCheckItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SmoothCheckBox checkbox;

  @NonNull
  public final TextView text;

  private MenuCheckItemBinding(@NonNull LinearLayout rootView, @NonNull SmoothCheckBox checkbox,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuCheckItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuCheckItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation. It is needed as non-null only
    // when attachToParent is true, since addView is then called on it.
    View root = inflater.inflate(R.layout.menu_check_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuCheckItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.checkbox;
      // A view found under this id that is not a SmoothCheckBox makes this assignment throw
      // ClassCastException.
      SmoothCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; a root that is not a LinearLayout still fails
      // the cast.
      return new MenuCheckItemBinding((LinearLayout) rootView, checkbox, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
