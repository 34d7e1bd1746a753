/*
 * Binds the frag_import_cam layout to a ZXingScannerView from the barcodescanner library, a shadow
 * view and a toolbar, under a ClipRelativeLayout root. inflate hands the inflated root to bind.
 * bind resolves scanview, shadow and toolbar in that order and throws a NullPointerException
 * naming the first id it cannot find.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public final class FragImportCamBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  /**
   * The binding stores this scanner view and calls nothing on it.
   */
  @NonNull
  public final ZXingScannerView scanview;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragImportCamBinding(@NonNull ClipRelativeLayout rootView,
      @NonNull ZXingScannerView scanview, @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.scanview = scanview;
    this.shadow = shadow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragImportCamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragImportCamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off so the result is the layout root; when attachToParent is true,
    // parent must be non-null for the addView that follows.
    View root = inflater.inflate(R.layout.frag_import_cam, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragImportCamBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      id = R.id.scanview;
      ZXingScannerView scanview = ViewBindings.findChildViewById(rootView, id);
      if (scanview == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All three lookups succeeded; the root cast throws ClassCastException if the layout root is
      // not a ClipRelativeLayout.
      return new FragImportCamBinding((ClipRelativeLayout) rootView, scanview, shadow, toolbar);
    }
    // For example, if scanview was found but shadow was not, id holds R.id.shadow and the message
    // ends in the name of that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
