/*
 * Gives typed access to the karma_item layout: seven text views plus itemLayout, which is the
 * RelativeLayout root itself. inflate builds the tree and hands it to bind. bind stops at the
 * first absent id and throws, so every binding it returns has all fields set.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class KarmaItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView act;

  @NonNull
  public final TextView anon;

  @NonNull
  public final TextView deadtime;

  @NonNull
  public final TextView desc;

  /**
   * This is the same object that getRoot returns, because bind takes it from the root instead of
   * searching for it.
   */
  @NonNull
  public final RelativeLayout itemLayout;

  @NonNull
  public final TextView login;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView val;

  private KarmaItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView act,
      @NonNull TextView anon, @NonNull TextView deadtime, @NonNull TextView desc,
      @NonNull RelativeLayout itemLayout, @NonNull TextView login, @NonNull TextView timestamp,
      @NonNull TextView val) {
    this.rootView = rootView;
    this.act = act;
    this.anon = anon;
    this.deadtime = deadtime;
    this.desc = desc;
    this.itemLayout = itemLayout;
    this.login = login;
    this.timestamp = timestamp;
    this.val = val;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KarmaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KarmaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only shapes the layout parameters. The view is added below only if
    // attachToParent is true, and a null parent with true fails at addView.
    View root = inflater.inflate(R.layout.karma_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KarmaItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Ids are tried in the order act, anon, deadtime, desc, login, timestamp, val. The value left
    // in id is the one the exception names, so with act present and anon absent, anon is reported.
    missingId: {
      id = R.id.act;
      TextView act = ViewBindings.findChildViewById(rootView, id);
      if (act == null) {
        break missingId;
      }

      id = R.id.anon;
      TextView anon = ViewBindings.findChildViewById(rootView, id);
      if (anon == null) {
        break missingId;
      }

      id = R.id.deadtime;
      TextView deadtime = ViewBindings.findChildViewById(rootView, id);
      if (deadtime == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      // The root is not searched for because ViewBindings.findChildViewById skips the view it
      // starts from, so the root is reused by cast. A root that is not a RelativeLayout throws
      // ClassCastException here.
      RelativeLayout itemLayout = (RelativeLayout) rootView;

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.val;
      TextView val = ViewBindings.findChildViewById(rootView, id);
      if (val == null) {
        break missingId;
      }

      return new KarmaItemBinding((RelativeLayout) rootView, act, anon, deadtime, desc, itemLayout,
          login, timestamp, val);
    }
    // Converts the id of the first missing view into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
