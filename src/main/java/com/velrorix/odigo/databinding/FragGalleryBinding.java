/*
 * Binds the views of the frag_gallery layout to typed fields. inflate inflates the layout,
 * optionally attaches it, and passes the root to bind. bind checks preview, send, sendb and
 * toolbar in that order and throws a NullPointerException naming the first id not found. The root
 * itself also fills the rl field, so rl and getRoot return the same ClipRelativeLayout.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragGalleryBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final PhotoView preview;

  /**
   * Same object as rootView; bind assigns it from the root rather than looking it up by id.
   */
  @NonNull
  public final ClipRelativeLayout rl;

  /**
   * send is a LinearLayout while sendb is a Button, and bind looks up the two ids separately.
   */
  @NonNull
  public final LinearLayout send;

  @NonNull
  public final Button sendb;

  @NonNull
  public final Toolbar toolbar;

  private FragGalleryBinding(@NonNull ClipRelativeLayout rootView, @NonNull PhotoView preview,
      @NonNull ClipRelativeLayout rl, @NonNull LinearLayout send, @NonNull Button sendb,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.preview = preview;
    this.rl = rl;
    this.send = send;
    this.sendb = sendb;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left off here so inflate returns the layout root, not the parent; attaching
    // follows by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragGalleryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      id = R.id.preview;
      PhotoView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // rl is taken straight from the root with no lookup, so it can never cause a missing-view
      // error; the cast throws ClassCastException if the root is of another type.
      ClipRelativeLayout rl = (ClipRelativeLayout) rootView;

      id = R.id.send;
      LinearLayout send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendb;
      Button sendb = ViewBindings.findChildViewById(rootView, id);
      if (sendb == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragGalleryBinding((ClipRelativeLayout) rootView, preview, rl, send, sendb,
          toolbar);
    }
    // id holds whichever lookup failed, for example R.id.sendb if preview and send were found but
    // sendb was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
