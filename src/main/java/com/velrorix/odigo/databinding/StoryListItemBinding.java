/*
 * Gives typed access to the views of the story_list_item layout, whose root is a ListSwipeItem
 * from the draglistview library. bind takes the root itself as bitm, then looks up thirteen
 * children by id, including item_layout, item_left and item_right, and throws on the first one
 * absent. Otherwise the private constructor stores them. inflate builds the tree and forwards it
 * to bind.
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

public final class StoryListItemBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as ListSwipeItem, so callers can use its ListSwipeItem methods
   * without a cast.
   */
  @NonNull
  private final ListSwipeItem rootView;

  @NonNull
  public final ListSwipeItem bitm;

  @NonNull
  public final LinearLayout blockblock;

  @NonNull
  public final TextView blocked;

  @NonNull
  public final ImageView blockicon;

  @NonNull
  public final TextView del;

  @NonNull
  public final RelativeLayout itemLayout;

  /**
   * A Space rather than a visible widget, bound to R.id.item_left.
   */
  @NonNull
  public final Space itemLeft;

  @NonNull
  public final RelativeLayout itemRight;

  @NonNull
  public final LinearLayout llh;

  @NonNull
  public final ImageView notoff;

  @NonNull
  public final TextView published;

  @NonNull
  public final ImageView tempo;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView views;

  private StoryListItemBinding(@NonNull ListSwipeItem rootView, @NonNull ListSwipeItem bitm,
      @NonNull LinearLayout blockblock, @NonNull TextView blocked, @NonNull ImageView blockicon,
      @NonNull TextView del, @NonNull RelativeLayout itemLayout, @NonNull Space itemLeft,
      @NonNull RelativeLayout itemRight, @NonNull LinearLayout llh, @NonNull ImageView notoff,
      @NonNull TextView published, @NonNull ImageView tempo, @NonNull TextView text,
      @NonNull TextView views) {
    this.rootView = rootView;
    this.bitm = bitm;
    this.blockblock = blockblock;
    this.blocked = blocked;
    this.blockicon = blockicon;
    this.del = del;
    this.itemLayout = itemLayout;
    this.itemLeft = itemLeft;
    this.itemRight = itemRight;
    this.llh = llh;
    this.notoff = notoff;
    this.published = published;
    this.tempo = tempo;
    this.text = text;
    this.views = views;
  }

  @Override
  @NonNull
  public ListSwipeItem getRoot() {
    return rootView;
  }

  @NonNull
  public static StoryListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached tree with no parent supplying layout parameters; the caller attaches getRoot
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StoryListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the ListSwipeItem root that bind casts, not
    // the parent; a true attachToRoot would hand bind the parent. addView needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.story_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StoryListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    ListSwipeItem bitm = (ListSwipeItem) rootView;
    // bitm comes from the cast above rather than a lookup, so it is never reported as missing; a
    // root of another class throws ClassCastException before any search.
    int id;
    // Each step records its id before searching, so a break leaves id on the first missing view;
    // with del and views both absent, only del is named.
    missingId: {
      id = R.id.blockblock;
      LinearLayout blockblock = ViewBindings.findChildViewById(rootView, id);
      if (blockblock == null) {
        break missingId;
      }

      id = R.id.blocked;
      TextView blocked = ViewBindings.findChildViewById(rootView, id);
      if (blocked == null) {
        break missingId;
      }

      id = R.id.blockicon;
      ImageView blockicon = ViewBindings.findChildViewById(rootView, id);
      if (blockicon == null) {
        break missingId;
      }

      id = R.id.del;
      TextView del = ViewBindings.findChildViewById(rootView, id);
      if (del == null) {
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

      id = R.id.notoff;
      ImageView notoff = ViewBindings.findChildViewById(rootView, id);
      if (notoff == null) {
        break missingId;
      }

      id = R.id.published;
      TextView published = ViewBindings.findChildViewById(rootView, id);
      if (published == null) {
        break missingId;
      }

      id = R.id.tempo;
      ImageView tempo = ViewBindings.findChildViewById(rootView, id);
      if (tempo == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.views;
      TextView views = ViewBindings.findChildViewById(rootView, id);
      if (views == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the root is cast again here, so rootView
      // and bitm end up as one object.
      return new StoryListItemBinding((ListSwipeItem) rootView, bitm, blockblock, blocked,
          blockicon, del, itemLayout, itemLeft, itemRight, llh, notoff, published, tempo, text,
          views);
    }
    // The message carries the full resource name of the failing id, not the field name;
    // item_layout, for example, is reported under that id rather than as itemLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
