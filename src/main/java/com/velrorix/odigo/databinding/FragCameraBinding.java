/*
 * Holds typed references to the eight required views of the frag_camera layout, under a
 * ClipRelativeLayout root. These include a CameraView and a PhotoView from third-party libraries,
 * next to the app's own controls. Both inflate overloads inflate the layout and call bind. bind
 * checks each id in a fixed order and throws naming the first missing one. Otherwise it builds the
 * holder through the private constructor, and callers reach the views through the public final
 * fields.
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
import com.otaliastudios.cameraview.CameraView;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragCameraBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  /**
   * bind casts the view under this id to the CameraView library class; a different class throws
   * ClassCastException during binding.
   */
  @NonNull
  public final CameraView camview;

  @NonNull
  public final ScaleButton face;

  @NonNull
  public final ScaleButton flash;

  /**
   * Must be a PhotoView from the photoview library, or the typed lookup in bind fails with
   * ClassCastException.
   */
  @NonNull
  public final PhotoView preview;

  /**
   * send and sendb use separate ids, one a LinearLayout and one a Button, and bind requires both
   * to be present.
   */
  @NonNull
  public final LinearLayout send;

  @NonNull
  public final Button sendb;

  @NonNull
  public final ScaleButton shot;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which calls this only when all eight lookups found
   * a view.
   */
  private FragCameraBinding(@NonNull ClipRelativeLayout rootView, @NonNull CameraView camview,
      @NonNull ScaleButton face, @NonNull ScaleButton flash, @NonNull PhotoView preview,
      @NonNull LinearLayout send, @NonNull Button sendb, @NonNull ScaleButton shot,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.camview = camview;
    this.face = face;
    this.flash = flash;
    this.preview = preview;
    this.send = send;
    this.sendb = sendb;
    this.shot = shot;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no container layout parameters; the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the manual add below needs a non-null parent whenever
    // attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.frag_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragCameraBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.camview;
      // The lookup runs before any other, so a layout without camview reports camview even if
      // later views are also absent.
      CameraView camview = ViewBindings.findChildViewById(rootView, id);
      if (camview == null) {
        break missingId;
      }

      id = R.id.face;
      ScaleButton face = ViewBindings.findChildViewById(rootView, id);
      if (face == null) {
        break missingId;
      }

      id = R.id.flash;
      ScaleButton flash = ViewBindings.findChildViewById(rootView, id);
      if (flash == null) {
        break missingId;
      }

      id = R.id.preview;
      // The typed assignment fails with ClassCastException if the view under preview is not a
      // PhotoView, before the null check runs.
      PhotoView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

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

      id = R.id.shot;
      ScaleButton shot = ViewBindings.findChildViewById(rootView, id);
      if (shot == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Needs a ClipRelativeLayout root; any other root class throws ClassCastException after the
      // eight lookups succeed.
      return new FragCameraBinding((ClipRelativeLayout) rootView, camview, face, flash, preview,
          send, sendb, shot, toolbar);
    }
    // The resource name, not the raw number, goes into the message. For example, a layout missing
    // shot and toolbar reports shot, the first one checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
