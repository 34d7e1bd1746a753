/*
 * Image picking screen with three entry points. allDevicePicsAsAvatars opens the fragment to pick,
 * crop and upload an avatar. allDevicePicsWithEdit opens it to pick, preview and return a bitmap
 * with finalcrop 1000. allDevicePics just launches the system chooser and returns the Uri without
 * this fragment. Inside the fragment, regallery launches the chooser, doEdit loads the chosen Uri
 * with Picasso into loadpath, and loadpath hands the bitmap to ImageBeforeSend. revisb keeps the
 * toolbar icons in step with the cropper. Cancelling the chooser sets backonresume, so the
 * fragment leaves when it resumes.
 */
package com.velrorix.odigo.frags;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragGalleryBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.ImageBeforeSend;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;

public class Gallery extends F<Gallery.State> {

    /**
     * Avatar mode is marked by onselava being set, and edit mode by justimagesel. finalcrop is
     * passed to ImageBeforeSend in edit mode only.
     */
    static class State {
        ImageBeforeSend beforesend;
        Interfaces.StringResult onselava;
        boolean oneava;

        int finalcrop = 0;
        Interfaces.BitmapResult justimagesel;
    }

    @Override protected State prepareState(State state, Object param) {
        if(state == null) state = new State();
        return state;
    }

    public static void allDevicePicsAsAvatars(Interfaces.StringResult r, boolean oneava) {
        State params = new State();
        params.onselava = r;
        params.oneava = oneava;
        CoreApp.ca().toFrag(Gallery.class, params);
    }

    public static void allDevicePicsWithEdit(Interfaces.BitmapResult r) {
        State params = new State();
        params.finalcrop = 1000;
        params.justimagesel = r;
        CoreApp.ca().toFrag(Gallery.class, params);
    }

    /**
     * The later setAction replaces ACTION_PICK, so the chooser runs ACTION_GET_CONTENT for images.
     * A cancelled pick never calls r.
     */
    public static void allDevicePics(final Interfaces.UriResult r) {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        Helpers.summonActivity(Intent.createChooser(i, App.gets(R.string.gallery_title)), (ok, intent) -> {
            if(ok) r.rslt(intent.getData());
        });
    }

    FragGalleryBinding ui;
    boolean backonresume = false;
    /**
     * Kept in a field because Picasso holds Targets only weakly, and a local target could be
     * collected before the load finishes.
     */
    Target loadpath = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
            // Edit mode shows the bitmap in the preview using finalcrop. Avatar mode skips the
            // preview and goes straight into the cropper.
            if(state.justimagesel != null) {
                state.beforesend.setBitmap(bm, ui.preview, state.finalcrop);
            }
            else {
                state.beforesend.setBitmap(bm, null, 0);
                crop();
            }
            revisb();
        }
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            e.printStackTrace();
            // On a failed load the chooser reopens, but only while the fragment still has state.
            if (state != null) regallery();
        }
    };

    /**
     * Icon 0 (crop) follows ImageBeforeSend's own visibility rule. Icon 1 (done) appears only in
     * avatar mode once a cropper exists.
     */
    private void revisb() {
        ui.toolbar.showRiteIcon(0, state.beforesend.isVisibleCropButton());
        ui.toolbar.showRiteIcon(1, state.beforesend.hasCroper() && state.onselava != null);
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        setHasOptionsMenu(true);
        ui = FragGalleryBinding.inflate(inflater, container, false);

        // On a rebuild the existing ImageBeforeSend is kept but its cropper is reset, so the
        // cropper UI is not reused.
        if(state.beforesend == null) state.beforesend = new ImageBeforeSend();
        else state.beforesend.resetCroper();

        ui.toolbar.initBack(this::onBackPressed);

        ui.toolbar.setRiteIconScale(0.6f);
        ui.toolbar.initRiteIcons(Consts.dp5,
                new Drawable[]
                        {App.getResDrawable(R.drawable.ic_crop), App.getResDrawable(R.drawable.ic_done)},
                (itemView, whichRite) -> {
                    // Done uploads the cropped result at Avas.MAX_CUSTOM_AVATAR_SIZE with the
                    // oneava flag and the avatar callback.
                    if(whichRite == 0) crop();
                    else if(whichRite == 1 && state.beforesend.hasCroper())
                        Utils.uploadBitmapAsAvatar(state.beforesend.done(Avas.MAX_CUSTOM_AVATAR_SIZE), state.oneava, state.onselava);
                });

        revisb();

        ui.sendb.setOnClickListener(v -> done());

        // The chooser opens straight away only when a result callback was supplied.
        if(state.onselava != null || state.justimagesel != null)
            regallery();

        return ui.getRoot();
    }

    private void crop() {
        state.beforesend.crop(ui.getRoot(), state.onselava != null, ui.getRoot().indexOfChild(ui.toolbar));
        ui.preview.setVisibility(View.GONE);
        revisb();
    }

    /**
     * Returns the finalcrop result to the caller, then leaves. This only happens in edit mode.
     */
    private void done() {
        if(state.justimagesel != null) {
            state.justimagesel.rslt(state.beforesend.done(state.finalcrop));
            CoreApp.ca().back();
        }
    }

    private void doEdit(Uri u) {
        // Ignores a new pick while a cropper is already active.
        if(state.beforesend.hasCroper()) return;
        Picasso.get().load(u).into(loadpath);
        if(state.justimagesel != null) ui.send.setVisibility(View.VISIBLE);
    }

    private void noedit() {
        state.beforesend.resetCroper();
        ui.preview.setVisibility(View.VISIBLE);
        revisb();
    }

    private void regallery() {
        ui.preview.setVisibility(View.GONE);
        // Posted, so the chooser launches after the current work on this thread rather than during
        // view building or back handling.
        CallProxy.post(() -> {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            Helpers.summonActivity(Intent.createChooser(i, App.gets(R.string.gallery_title)), (ok, intent) -> {
                // A cancelled chooser cannot navigate back directly, so it sets a flag that
                // onResume handles.
                if (ok) doEdit(intent.getData()); else backonresume = true;
            });
        });
    }

    /**
     * In avatar mode, back discards the current image and reopens the chooser instead of leaving.
     * In other modes, an active cropper is discarded first, and only a second back leaves.
     */
    @Override public boolean doBack() {
        if(state.onselava != null) {
            noedit();
            regallery();
            return false;
        }
        if(state.beforesend.hasCroper()) {
            noedit();
            return false;
        }
        return super.doBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(backonresume) CallProxy.post(() -> CoreApp.ca().back());
    }
}
