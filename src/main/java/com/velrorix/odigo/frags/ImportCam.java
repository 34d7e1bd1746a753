/*
 * Imports an account by scanning a QR code with the camera, decoding it into AccountData and
 * logging in with it. onResume starts scanning through updateScaning, which asks for camera
 * permission and installs a result handler. Each scan goes through decode, and on success
 * applyAccounData saves the data and waits for login. The camera stops on pause, on back and on
 * every decode attempt, and restarts after a failed one. parseqr decodes a QR code from a bitmap
 * with ZXing on its own.
 */
package com.velrorix.odigo.frags;

import android.Manifest;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velrorix.odigo.App;
import com.velrorix.odigo.FBALog;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragImportCamBinding;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImportCam extends F<Frag.NoState>
{
	FragImportCamBinding ui;

	/**
	 * Saves the data, clears bit 8 in G, then waits for login with a 10000 limit. If login
	 * succeeds, an alert appears, and when it closes the settings are reset and the app returns to
	 * main. If it fails, profile 2 is killed with no alert. If it is neither ok nor failed, a
	 * connection alert appears and profile 2 is killed when it closes.
	 */
	public static void applyAccounData(CommCore.AccountData data)
	{
		data.save(false);
		G.get().clrBit(8);
		App.meteor.waitLogin(10000, (ok,failed)->
		{
			if(ok)
			{
				FBALog.impok();
				Runnable finalize = () ->
				{
					App.settings.regpage = 0;
					App.saveSettings();
					MainActivity.inst().backToMain(0);
				};
				// The same finalize runs on OK and on dismiss, so the outcome is the same either
				// way.
				com.velrorix.odigo.uispecial.I.askAlert(App.gets(R.string.import_ok), null, finalize, finalize, false);
			}
			else if(failed)
			{
				FBALog.impfail();
				App.meteor.killProfile(2);
			}
			else
			{
				Runnable finalzation = ()->{App.meteor.killProfile(2);};
				com.velrorix.odigo.uispecial.I.askAlert(App.gets(R.string.alert_connect),
						null,
						finalzation, //действие при клике ок
						finalzation, //действие при закрытии диалога
						true);
			}
		});
	}

	private boolean decode(String res)
	{
		// Scan results are ignored unless this screen is on top.
		if(!CoreApp.ca().isTop(ImportCam.class))
			return false;
		CommCore.AccountData data = App.decodeAccount(res);
		// Unreadable data or a lost connection restarts the camera so that scanning goes on.
		if(data == null || !App.meteor.isConnected())
		{
			ui.scanview.stopCamera();
			ui.scanview.startCamera();
			return false;
		}
		ui.scanview.stopCamera();
		applyAccounData(data);
		return true;
	}

	private void updateScaning(boolean delayed)
	{
		// Scanning is set up only for unregistered accounts or while bit 8 is set; otherwise
		// nothing here starts the camera. Denying camera permission goes back from the screen.
		if(!App.acc.isRegistered() || G.get().isBit(8))
		{
			CoreApp.ca().surePermission(Manifest.permission.CAMERA, () ->
			{
				FBALog.impopen();
				ui.scanview.setVisibility(View.VISIBLE);
				ui.scanview.setSquareViewFinder(true);
				ui.scanview.setResultHandler(res ->
				{
					// The connection is checked before decode, so an offline scan gets its own
					// alert instead of the bad-QR one.
					if(!App.meteor.isConnected())
					{
						ui.scanview.stopCamera();
						ui.scanview.startCamera();
						com.velrorix.odigo.uispecial.I.askAlert(R.string.alert_not_connected);
					}
					else if(!decode(res.getText()))
					{
						FBALog.impfail();
						// No bad-QR alert is shown if another screen is already on top.
						if(!CoreApp.ca().isTop(ImportCam.class))
							return;
						com.velrorix.odigo.uispecial.I.askAlert(R.string.import_bad_qr);
					}
				});
				CallProxy.post(delayed ? 300 : 1, () ->
						ui.scanview.startCamera());
			}, denied -> CoreApp.ca().back());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateScaning(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ui.scanview.stopCamera();
	}

	@Override
	public boolean doBack()
	{
		if(ui.scanview != null)
			ui.scanview.stopCamera();
		return super.doBack();
	}

	@Override
	protected View buildView(LayoutInflater i, ViewGroup c)
	{
		ui = FragImportCamBinding.inflate(i, c, false);

		ImportCam This = this;
		ui.toolbar.initBack(() -> This.onBackPressed());
		ui.toolbar.setTitle(App.gets(R.string.import_title), true);

		return ui.getRoot();
	}

	/**
	 * Copies all pixels into an ARGB array, so a 200×100 bitmap gives 20000 ints. It then recycles
	 * the bitmap, so callers must not use it afterwards, and decodes with QR as the only allowed
	 * format. It returns null when no code is found or decoding throws.
	 */
	static Result parseqr(Bitmap qrcode)
	{
		int width = qrcode.getWidth();
		int height = qrcode.getHeight();
		int[] pixels = new int[width * height];
		qrcode.getPixels(pixels, 0, width, 0, 0, width, height);
		qrcode.recycle();

		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
		MultiFormatReader reader = new MultiFormatReader();
		try
		{
			Map<DecodeHintType, Collection<BarcodeFormat>> hints = new HashMap<>();
			Set<BarcodeFormat> decodeFormats = new HashSet<>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			return reader.decode(bBitmap, hints);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
