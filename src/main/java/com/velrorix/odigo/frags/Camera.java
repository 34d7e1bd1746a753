package com.velrorix.odigo.frags;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragCameraBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.ImageBeforeSend;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public class Camera extends F <Camera.State> {
	/**
	 * Static, so the chosen flash mode carries over to the next camera screen; the cycle uses 0
	 * auto, 1 on and 3 off.
	 */
	static int curflash;

    /**
     * The bitmap is uploaded as an avatar, cropped to the maximum custom avatar size, and the
     * upload result goes to rslt.
     */
    public static void takePhotoForAvatar (Interfaces.StringResult rslt, boolean round) {
        CoreApp.ca ().permCam (() -> {
            Camera.State cstate = new Camera.State();
            cstate.rslt = bitmap -> Utils.uploadBitmapAsAvatar (bitmap, round, rslt);
            cstate.crop = Avas.MAX_CUSTOM_AVATAR_SIZE;
            cstate.avatar = true;
            CoreApp.ca ().toFrag (Camera.class, cstate);
        });
    }

    /**
     * Sends the captured image to the current chat cropped to 1024 and then leaves the camera
     * screen.
     */
    public static void takePhotoAndSend () {
        CoreApp.ca ().permCam (() -> {
            Camera.State cstate = new Camera.State();
            cstate.rslt = bitmap -> {
                Chat.getCurrent ().sendImage (bitmap);
                CoreApp.ca ().back ();
            };
            cstate.crop = 1024;
            CoreApp.ca ().toFrag (Camera.class, cstate);
        });
    }

	static class State {
		Interfaces.BitmapResult rslt;
        int crop = 0;
        ImageBeforeSend beforesend;
        boolean avatar = false;
        boolean rotation = false;
    }

    FragCameraBinding ui;

    /**
     * Advances the flash cycle and wraps it with & 3; value 2 falls through to 3, so 1 goes to off
     * and 3 wraps to 0, auto.
     */
    Flash changeFlash () {
		curflash = (curflash + 1) & 3;
		switch (curflash) {
			case 0: return Flash.AUTO;
			case 1: return Flash.ON;
			case 2: curflash = 3;
			case 3: return Flash.OFF;
		}
		return Flash.OFF;
	}
	private void updateFlash () {
		switch (curflash) {
			case 0:
                ui.flash.changeImage (App.getResDrawable(R.drawable.ic_photo_flash_auto));
				break;
			case 1: ui.flash.changeImage (App.getResDrawable(R.drawable.ic_photo_flash_on));
				break;
			case 2: ui.flash.changeImage (App.getResDrawable(R.drawable.ic_photo_flash_auto));
				break;
			case 3: ui.flash.changeImage (App.getResDrawable(R.drawable.ic_photo_flash_off));
				break;
		}
	}
	/**
	 * Hides the live camera and controls; front shots are flipped horizontally to undo the selfie
	 * mirror before being handed on.
	 */
	private void preview (Bitmap shot, boolean front) {
		ui.camview.setVisibility (View.GONE);
		if (front) {
			Matrix matrix = new Matrix();
			matrix.preScale(-1.0f, 1.0f);
            shot = Bitmap.createBitmap(shot, 0, 0, shot.getWidth (), shot.getHeight (),
					matrix, false);
		}
        // Chat photos are shown in the preview with the send button, while avatars skip the
        // preview and go directly into cropping.
        if (!state.avatar) {
            state.beforesend.setBitmap (shot, ui.preview, state.crop);
            ui.send.setVisibility (View.VISIBLE);
        } else {
            state.beforesend.setBitmap (shot, null, 0);
            ui.send.setVisibility (View.GONE);
            ui.preview.setVisibility (View.GONE);
            crop ();
        }
        ui.shot.setVisibility (View.GONE);

		ui.face.setAnimation (null);
		ui.face.setVisibility (View.GONE);

		ui.flash.setAnimation (null);
		ui.flash.setVisibility (View.GONE);

        revisb ();
	}

	@Override
	public boolean handleKey (KeyEvent ke) {
		// Volume keys act as a shutter only while the live camera is visible; both down and up are
		// consumed but only down shoots, giving one picture per press.
		if (ui.camview.getVisibility () != View.VISIBLE)
			return false;
		int action = ke.getAction ();
		int keyCode = ke.getKeyCode ();
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handled = true;
				if (action == KeyEvent.ACTION_DOWN)
					shot ();
				break;
		}
		return handled;
	}

    /**
     * Returns the signed shortest turn from u to v, e.g. u=350, v=10 gives -340 then +360 = 20;
     * u=10, v=350 gives 340 then -360 = -20.
     */
    static int angle_delta (int u, int v) {
        // angles in [0..360) range
        while (u < 0) u += 360;
        while (v < 0) v += 360;
        int dt = v - u;
        if (u < 180) {
            if (dt > 180) dt -= 360;
        } else {
            if (dt < -180) dt += 360;
        }
        return dt;
    }
    OrientationTracker orientationTracker = new OrientationTracker ();
    /**
     * Tracking stops while cropping so tilt no longer rotates the views.
     */
    private void crop () {
        orientationTracker.disable ();
        state.beforesend.crop (ui.getRoot (), state.avatar,
                ui.getRoot ().indexOfChild (ui.toolbar));
        ui.preview.setVisibility (View.GONE);
        revisb ();
    }
    private void done () {
        state.rslt.rslt (state.beforesend.done (state.crop));
    }
	private void shot () {
		ui.camview.takePicture ();
	}
    /**
     * Icon 0 crops when ImageBeforeSend allows it; icon 1 (done) appears only for avatars with a
     * cropper open.
     */
    private void revisb () {
        ui.toolbar.showRiteIcon (0, state.beforesend.isVisibleCropButton ());
        ui.toolbar.showRiteIcon (1, state.beforesend.hasCroper() && state.avatar);
    }

	/**
	 * args is ignored and the state is returned unchanged, so the static entry points build the
	 * State themselves.
	 */
	@Override
	protected Camera.State prepareState (Camera.State state, Object args) {
		return state;
	}

    @Override
    protected View buildView (LayoutInflater inflater, ViewGroup container) {
        App.hideKeyboard ();

        ui = FragCameraBinding.inflate (inflater, container, false);

        // On a rebuild the existing ImageBeforeSend is kept, so a taken bitmap survives, but any
        // open cropper is reset.
        if (state.beforesend == null)
            state.beforesend = new ImageBeforeSend();
        else
            state.beforesend.resetCroper ();

        orientationTracker.enable ();

        final Camera me = this;
        ui.toolbar.initBack (() -> me.onBackPressed ());
        ui.toolbar.setRiteIconScale (0.6f);

        ui.toolbar.initRiteIcons (Consts.dp5,
                new Drawable[]{
                        App.getResDrawable (R.drawable.ic_crop),
                        App.getResDrawable (R.drawable.ic_done)},
                (its, index) -> {
                    if (index == 0)
                        crop ();
                    else if (index == 1)
                        done ();
                });
        revisb ();

        ui.camview.setFacing (Facing.BACK);
        // Steps back one before changeFlash advances, re-applying the stored mode instead of
        // moving to the next one; e.g. 0 becomes -1 and (-1+1)&3 is 0.
        curflash--;
        ui.camview.setFlash (changeFlash());
        ui.camview.addCameraListener (new CameraListener() {
            @Override
            public void onOrientationChanged (int orientation) {}
            @Override
            public void onVideoTaken (VideoResult r) {}
            @Override
            public void onPictureTaken (PictureResult r) {
                // Records the orientation at capture time; pvrot later rotates the preview by the
                // difference from the current target angle.
                state.beforesend.shotangle = state.beforesend.curangle;
                ui.camview.close ();
                r.toBitmap (bitmap -> {
                    boolean front = ui.camview.getFacing () == Facing.FRONT;
                    preview (bitmap, front);
                });
            }
        });

        ui.sendb.setOnClickListener (view -> done ());

        ScaleButton.setAction (ui.shot, this::shot);
        ScaleButton.setAction (ui.face, () -> ui.camview.toggleFacing ());
        ScaleButton.setAction (ui.flash, () -> {
            Flash flash = changeFlash();
            ui.camview.setFlash (flash);
            updateFlash ();
        });

        updateFlash ();

        return ui.getRoot ();
    }

    @Override
    public void onResume () {
        super.onResume ();
        ui.camview.open ();
        // While cropping, the tracker stays off so the crop view is not rotated.
        if (!state.beforesend.hasCroper ())
            orientationTracker.enable ();
    }

    @Override
    public void onPause () {
        super.onPause ();
        ui.camview.close ();
        orientationTracker.disable ();
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
        orientationTracker.disable ();
        orientationTracker = null;
        ui.camview.destroy ();
    }

/**
 * Wraps the difference into [0, 360), e.g. needangle 90 and shotangle 270 give -180 and then 180.
 */
private void pvrot () {
    int delta = state.beforesend.needangle - state.beforesend.shotangle;
    if (delta < 0)
        delta += 360;
    ui.preview.setRotationTo (delta);
}

/**
 * state.rotation blocks reentry during the 300 ms button animation; the posted callback commits
 * the target and calls again to catch any change made in the meantime.
 */
private void checkRotate () {
    if (state.rotation) return;
    if (state.beforesend.curangle == state.beforesend.needangle)
        return;

    int needAngle = state.beforesend.needangle;
    int fromAngle = needAngle;
    int curAngle = state.beforesend.curangle;

    // Turning between 270 and 0 uses 360 for the 0, so the animation takes the 90 degree path
    // instead of spinning 270 degrees back.
    if (fromAngle == 0 && state.beforesend.curangle == 270)
        fromAngle = 360;

    if (curAngle == 0 && fromAngle == 270)
        curAngle = 360;

    // Once a shot exists, the preview is rotated at once and the buttons are not animated.
    if (state.beforesend.hasBitmap ()) {
        pvrot ();
        state.beforesend.curangle = state.beforesend.needangle;
        return;
    }
    Anim.animate (curAngle, fromAngle, 300, 1, (interpolatedTime, interpolator) -> {
        float deg = interpolatedTime;
        ui.flash.setRotation(deg);
        ui.face.setRotation(deg);
    });
    state.rotation = true;
    CallProxy.post (300, () -> {
        state.rotation = false;
        state.beforesend.curangle = needAngle;
        checkRotate ();
    });
}

/**
 * Orientation is tracked with hysteresis: readings within 70 degrees of the last snapped angle are
 * ignored apart from finishing a pending rotation.
 */
class OrientationTracker extends OrientationEventListener
{
    int oangle = 0;
    public OrientationTracker ()
    {
        super (CoreApp.ca(), SensorManager.SENSOR_DELAY_NORMAL);
    }
    @Override
    public void onOrientationChanged (int degree)
    {
        if (OrientationEventListener.ORIENTATION_UNKNOWN == degree)
            return;
        int angle;
        if (Math.abs (angle_delta (oangle, degree)) < 70) {
            if (state.beforesend.needangle != state.beforesend.curangle)
                checkRotate ();
            return;
        }

        // Rounds to the nearest quarter, e.g. 100 gives 145/90 = 1 and so 90, and 359 gives 4,
        // which default maps to 0.
        int rem = (degree + 45) / 90;
        switch (rem) {
            default:
            case 0: angle = 0; break;
            case 1: angle = 90; break;
            case 2: angle = 180; break;
            case 3: angle = 270;
        }
        oangle = angle;
        state.beforesend.needangle = oangle;
        // 90 and 270 are swapped when stored as the target, so a device reading of 100 leads to
        // needangle 270.
        if (state.beforesend.needangle == 90)
            state.beforesend.needangle = 270;
        else if (state.beforesend.needangle == 270)
            state.beforesend.needangle = 90;
        checkRotate ();
    }
}

    @Override
    public boolean doBack () {
	    // Closing a cropper returns a chat photo to its preview; for an avatar, which has no
	    // preview step, it continues to discard the bitmap as well.
	    if (state.beforesend.hasCroper ()) {
	        state.beforesend.resetCroper ();
	        revisb ();
	        orientationTracker.enable ();
	        ui.preview.setVisibility (View.VISIBLE);
	        if (!state.avatar)
	            return false;
        }
        // With a shot present, back discards it and reopens the live camera with its controls
        // instead of leaving the screen.
        if (state.beforesend.hasBitmap ()) {

            state.beforesend.resetBitmap ();
            ui.preview.setVisibility (View.GONE);
            ui.camview.open ();
            ui.camview.setVisibility (View.VISIBLE);

            ui.shot.setVisibility (View.VISIBLE);
            ui.face.setVisibility (View.VISIBLE);
            ui.flash.setVisibility (View.VISIBLE);
            ui.send.setVisibility (View.GONE);
            revisb ();
            return false;
        }
        return super.doBack ();
    }
}
