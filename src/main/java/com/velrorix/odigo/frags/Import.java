/*
 * Import menu with three choices: import a list from the gallery after read-storage permission is
 * granted, open the camera QR import, or go to account restore. Every click is dropped while
 * CoreApp reports clicks as locked. The first two choices also play a zoom transition from the
 * tapped view.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragImportBinding;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;

public class Import extends F<Frag.NoState>
{
	@Override
	protected View buildView(LayoutInflater i, ViewGroup c)
	{
		FragImportBinding ui = FragImportBinding.inflate(i, c, false);

		Import This = this;
		ui.toolbar.initBack(() -> This.onBackPressed());

		ui.fromgal.setOnClickListener(v ->
		{
			// The click lock is tested inside the permission callback, so it is checked only after
			// permission is granted.
			CoreApp.ca().permExtStorRead(() ->
			{
				if(CoreApp.ca().clickLocked())
					return;

				aAlpha();
				Anim.capsuleZoom(ui.getRoot(), v, App.getResColor(R.color.trananim));
				ListImport.importList();
			});
		});

		ui.fromcam.setOnClickListener(v ->
		{
			if(CoreApp.ca().clickLocked())
				return;
			aAlpha();
			Anim.capsuleZoom(ui.getRoot(), v, App.getResColor(R.color.trananim));
			CoreApp.ca().toFrag(ImportCam.class);
		});

		ui.noqr.setOnClickListener(v ->
		{
			if(CoreApp.ca().clickLocked())
				return;
			CoreApp.ca().toFrag(RestoreAccount.class);
		});
		return ui.getRoot();
	}
}
