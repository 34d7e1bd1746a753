/*
 * About screen: it sets the title and a help icon, an agreement link, buttons that open social
 * pages and a chat channel in external apps, a feedback screen, sharing and rating. It also starts
 * an update check each time its view is built. globalEvent replaces the title with a date built
 * from a fixed millisecond value when a matching event names this class.
 */
package com.velrorix.odigo.frags;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragInfoBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

import java.util.Date;

public class Info extends F<Frag.NoState>
{
	public Info()
	{
		super(4194304);
	}

	FragInfoBinding ui;

	@Override
	protected View buildView(LayoutInflater i, ViewGroup c)
	{
		ui = FragInfoBinding.inflate(i, c, false);

		ui.toolbar.setTitle(App.gets(R.string.info_title), true);

		Info This = this;
		ui.toolbar.initBack(() -> This.onBackPressed());
		ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_q), (v,i1) -> com.velrorix.odigo.uispecial.I.showHelp("help_list"));

		Utils.setupAgreeLink(ui.agree, "\n4.16");

		ScaleButton.setAction(ui.insta, () ->
				Helpers.summonActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sample_app"))));

		ScaleButton.setAction(ui.vk, () ->
				Helpers.summonActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/SampleApp"))));

		ScaleButton.setAction(ui.fb, () ->
				Helpers.summonActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleApp"))));

		// Opens the in-app feedback screen rather than an external app, with the same click lock
		// and zoom transition as the other navigations.
		ui.email.setOnClickListener(v ->
		{
			if(CoreApp.ca().clickLocked())
				return;
			aAlpha();
			Anim.capsuleZoom(ui.getRoot(), v, App.getResColor(R.color.trananim));
			CoreApp.ca().toFrag(Feedback.class);
		});

		// The chat link depends on the system language: one channel when syslng is "ru" and
		// another for every other language.
		ui.telega.setOnClickListener(v ->
				Helpers.summonActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("ru".equals(App.tr.syslng) ? "https://t.me/SampleAppR" : "https://t.me/Sample_app"))));

		ui.share.setOnClickListener(v -> com.velrorix.odigo.uispecial.I.shareApp());
		ui.rate.setOnClickListener(v -> Helpers.rateApp());

		// Runs on every view build, so each visit checks for updates.
		MainActivity.inst().checkUpdate();

		return ui.getRoot();
	}

	@Override
	public void globalEvent(int event, Object param)
	{
		// Acts only when the event has bit 0x400000 set and the param is this class; Date.toString
		// shows the value in the device's default time zone.
		if((event & 0x400000) != 0 && Info.class.equals(param))
		{
			Date d = new Date(Long.parseLong("1684320346734"));
			ui.toolbar.setTitle(d.toString());
		}
	}
}
