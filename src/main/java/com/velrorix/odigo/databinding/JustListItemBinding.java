/*
 * Binds the just_list_item layout, a swipeable list row whose root is a ListSwipeItem. It exposes
 * the ava image, the del and desc texts, the item layout with its left Space and right panel, a
 * LinearLayout llh and a text view. inflate creates the row and always routes through bind. bind
 * resolves each child by id, takes bitm from the root itself, and returns a binding only when
 * every lookup succeeds. Its shape follows FriendItemBinding with fewer children.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.woxthebox.draglistview.swipe.ListSwipeItem;
import com.velrorix.odigo.R;

public final class JustListItemBinding implements ViewBinding {
  /**
   * Same object as bitm; getRoot hands it out typed as ListSwipeItem.
   */
  @NonNull
  private final ListSwipeItem rootView;

  @NonNull
  public final ImageView ava;

  /**
   * bitm is not looked up by id: bind assigns the root to it, so it is the row itself, not a
   * child.
   */
  @NonNull
  public final ListSwipeItem bitm;

  @NonNull
  public final TextView del;

  @NonNull
  public final TextView desc;

  @NonNull
  public final RelativeLayout itemLayout;

  @NonNull
  public final Space itemLeft;

  @NonNull
  public final RelativeLayout itemRight;

  @NonNull
  public final LinearLayout llh;

  @NonNull
  public final TextView text;

  private JustListItemBinding(@NonNull ListSwipeItem rootView, @NonNull ImageView ava,
      @NonNull ListSwipeItem bitm, @NonNull TextView del, @NonNull TextView desc,
      @NonNull RelativeLayout itemLayout, @NonNull Space itemLeft,
      @NonNull RelativeLayout itemRight, @NonNull LinearLayout llh, @NonNull TextView text) {
    this.rootView = rootView;
    this.ava = ava;
    this.bitm = bitm;
    this.del = del;
    this.desc = desc;
    this.itemLayout = itemLayout;
    this.itemLeft = itemLeft;
    this.itemRight = itemRight;
    this.llh = llh;
    this.text = text;
  }

  @Override
  @NonNull
  public ListSwipeItem getRoot() {
    return rootView;
  }

  @NonNull
  public static JustListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout attributes are not resolved against a
    // container, and the row is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JustListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.just_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JustListItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // If ava is present but desc is missing, id still equals R.id.desc at the break, so the
    // exception reports desc; del, checked earlier, must already have been found.
    missingId: {
      id = R.id.ava;
      ImageView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      // The cast sits between the ava and del lookups, so a root that is not a ListSwipeItem
      // throws ClassCastException here once ava has been found.
      ListSwipeItem bitm = (ListSwipeItem) rootView;

      id = R.id.del;
      TextView del = ViewBindings.findChildViewById(rootView, id);
      if (del == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.item_layout;
      RelativeLayout itemLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemLayout == null) {
        break missingId;
      }

      id = R.id.item_left;
      Space itemLeft = ViewBindings.findChildViewById(rootView, id);
      if (itemLeft == null) {
        break missingId;
      }

      id = R.id.item_right;
      RelativeLayout itemRight = ViewBindings.findChildViewById(rootView, id);
      if (itemRight == null) {
        break missingId;
      }

      id = R.id.llh;
      LinearLayout llh = ViewBindings.findChildViewById(rootView, id);
      if (llh == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; bitm and rootView therefore end up as the
      // same object.
      return new JustListItemBinding((ListSwipeItem) rootView, ava, bitm, del, desc, itemLayout,
          itemLeft, itemRight, llh, text);
    }
    // Turns the failing integer id into its resource name for the message. Only one id is reported
    // per failure, even when several children are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
