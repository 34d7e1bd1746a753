/*
 * Holds typed references to the views of the friend_item layout, whose root is a swipeable list
 * row (ListSwipeItem). Callers either inflate the layout through one of the two inflate overloads
 * or pass an already-inflated view to bind. Both routes end in bind, which looks up each required
 * child by id and throws if any is absent. The fields are final and set once in the private
 * constructor, so a binding always reflects the view tree it was built from. getRoot returns the
 * same row object that fitm points to.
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

public final class FriendItemBinding implements ViewBinding {
  /**
   * Same object as fitm; getRoot returns it typed as ListSwipeItem rather than plain View.
   */
  @NonNull
  private final ListSwipeItem rootView;

  @NonNull
  public final ImageView ava;

  @NonNull
  public final ImageView avaring;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView desc;

  @NonNull
  public final RelativeLayout dopicons;

  /**
   * fitm is not found by id: bind assigns the root itself to it, so fitm and rootView always refer
   * to the same row.
   */
  @NonNull
  public final ListSwipeItem fitm;

  @NonNull
  public final ImageView flag;

  @NonNull
  public final RelativeLayout iconpnl;

  @NonNull
  public final RelativeLayout itemLayout;

  @NonNull
  public final Space itemLeft;

  @NonNull
  public final RelativeLayout itemRight;

  @NonNull
  public final TextView lastmsg;

  @NonNull
  public final ImageView sign;

  @NonNull
  public final LinearLayout texts;

  @NonNull
  public final TextView timewas;

  @NonNull
  public final TextView unread;

  private FriendItemBinding(@NonNull ListSwipeItem rootView, @NonNull ImageView ava,
      @NonNull ImageView avaring, @NonNull TextView delete, @NonNull TextView desc,
      @NonNull RelativeLayout dopicons, @NonNull ListSwipeItem fitm, @NonNull ImageView flag,
      @NonNull RelativeLayout iconpnl, @NonNull RelativeLayout itemLayout,
      @NonNull Space itemLeft, @NonNull RelativeLayout itemRight, @NonNull TextView lastmsg,
      @NonNull ImageView sign, @NonNull LinearLayout texts, @NonNull TextView timewas,
      @NonNull TextView unread) {
    this.rootView = rootView;
    this.ava = ava;
    this.avaring = avaring;
    this.delete = delete;
    this.desc = desc;
    this.dopicons = dopicons;
    this.fitm = fitm;
    this.flag = flag;
    this.iconpnl = iconpnl;
    this.itemLayout = itemLayout;
    this.itemLeft = itemLeft;
    this.itemRight = itemRight;
    this.lastmsg = lastmsg;
    this.sign = sign;
    this.texts = texts;
    this.timewas = timewas;
    this.unread = unread;
  }

  @Override
  @NonNull
  public ListSwipeItem getRoot() {
    return rootView;
  }

  /**
   * With a null parent the root's layout attributes are not resolved against any container, and
   * the row is returned unattached.
   */
  @NonNull
  public static FriendItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so a given parent only supplies layout parameters
    // and the add happens below. If attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.friend_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout missing a required id fails the same way whether it
    // was inflated here or bound directly.
    return bind(root);
  }

  @NonNull
  public static FriendItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Any lookup that returns null breaks out while id still holds the id that failed, and control
    // falls to the error path after the block; reaching the return means every child was found.
    // For example, if ava and avaring exist but delete is absent, id is R.id.delete at the break
    // and the message names delete.
    missingId: {
      id = R.id.ava;
      ImageView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      id = R.id.avaring;
      ImageView avaring = ViewBindings.findChildViewById(rootView, id);
      if (avaring == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.dopicons;
      RelativeLayout dopicons = ViewBindings.findChildViewById(rootView, id);
      if (dopicons == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a ListSwipeItem throws
      // ClassCastException here, after the first five lookups have passed.
      ListSwipeItem fitm = (ListSwipeItem) rootView;

      id = R.id.flag;
      ImageView flag = ViewBindings.findChildViewById(rootView, id);
      if (flag == null) {
        break missingId;
      }

      id = R.id.iconpnl;
      RelativeLayout iconpnl = ViewBindings.findChildViewById(rootView, id);
      if (iconpnl == null) {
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

      id = R.id.lastmsg;
      TextView lastmsg = ViewBindings.findChildViewById(rootView, id);
      if (lastmsg == null) {
        break missingId;
      }

      id = R.id.sign;
      ImageView sign = ViewBindings.findChildViewById(rootView, id);
      if (sign == null) {
        break missingId;
      }

      id = R.id.texts;
      LinearLayout texts = ViewBindings.findChildViewById(rootView, id);
      if (texts == null) {
        break missingId;
      }

      id = R.id.timewas;
      TextView timewas = ViewBindings.findChildViewById(rootView, id);
      if (timewas == null) {
        break missingId;
      }

      id = R.id.unread;
      TextView unread = ViewBindings.findChildViewById(rootView, id);
      if (unread == null) {
        break missingId;
      }

      return new FriendItemBinding((ListSwipeItem) rootView, ava, avaring, delete, desc, dopicons,
          fitm, flag, iconpnl, itemLayout, itemLeft, itemRight, lastmsg, sign, texts, timewas,
          unread);
    }
    // getResourceName yields the package-qualified name (package:type/entry), so the exception
    // text names the id rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
