/*
 * Gives typed access to the views of the rounded_float_2btn layout. Its fields form two sets typed
 * alike, left, leftbg, iconleft and lefttext against rite, ritebg, iconrite and ritetext, plus the
 * RelativeLayout bg. inflate builds the tree and forwards it to bind, which fetches all nine
 * children by id and stops at the first one absent. The fields are final, so an instance always
 * describes the one tree it was bound to.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class RoundedFloat2btnBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to LinearLayout from
   * the View that ViewBinding declares.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout bg;

  @NonNull
  public final ImageView iconleft;

  @NonNull
  public final ImageView iconrite;

  @NonNull
  public final LinearLayout left;

  @NonNull
  public final View leftbg;

  @NonNull
  public final TextView lefttext;

  @NonNull
  public final LinearLayout rite;

  @NonNull
  public final View ritebg;

  @NonNull
  public final TextView ritetext;

  private RoundedFloat2btnBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout bg,
      @NonNull ImageView iconleft, @NonNull ImageView iconrite, @NonNull LinearLayout left,
      @NonNull View leftbg, @NonNull TextView lefttext, @NonNull LinearLayout rite,
      @NonNull View ritebg, @NonNull TextView ritetext) {
    this.rootView = rootView;
    this.bg = bg;
    this.iconleft = iconleft;
    this.iconrite = iconrite;
    this.left = left;
    this.leftbg = leftbg;
    this.lefttext = lefttext;
    this.rite = rite;
    this.ritebg = ritebg;
    this.ritetext = ritetext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundedFloat2btnBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a detached tree; equivalent to passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoundedFloat2btnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root instead of the parent, so bind always
    // searches the right tree. The optional addView below is the only attachment, and it needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.rounded_float_2btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoundedFloat2btnBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still
    // holding the failing resource; lookups run in field order, bg first and ritetext last.
    missingId: {
      id = R.id.bg;
      RelativeLayout bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.iconleft;
      ImageView iconleft = ViewBindings.findChildViewById(rootView, id);
      if (iconleft == null) {
        break missingId;
      }

      id = R.id.iconrite;
      ImageView iconrite = ViewBindings.findChildViewById(rootView, id);
      if (iconrite == null) {
        break missingId;
      }

      id = R.id.left;
      LinearLayout left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.leftbg;
      View leftbg = ViewBindings.findChildViewById(rootView, id);
      if (leftbg == null) {
        break missingId;
      }

      id = R.id.lefttext;
      TextView lefttext = ViewBindings.findChildViewById(rootView, id);
      if (lefttext == null) {
        break missingId;
      }

      id = R.id.rite;
      LinearLayout rite = ViewBindings.findChildViewById(rootView, id);
      if (rite == null) {
        break missingId;
      }

      id = R.id.ritebg;
      View ritebg = ViewBindings.findChildViewById(rootView, id);
      if (ritebg == null) {
        break missingId;
      }

      id = R.id.ritetext;
      TextView ritetext = ViewBindings.findChildViewById(rootView, id);
      if (ritetext == null) {
        break missingId;
      }

      // All nine lookups succeeded; the root cast throws ClassCastException if the layout root is
      // not a LinearLayout.
      return new RoundedFloat2btnBinding((LinearLayout) rootView, bg, iconleft, iconrite, left,
          leftbg, lefttext, rite, ritebg, ritetext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
