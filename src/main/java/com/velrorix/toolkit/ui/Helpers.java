/*
 * Static UI helpers. They find an ancestor view of a given type, copy View fields into a holder by
 * name, and forward EditText changes. They also open the app's store page, run the in-app review
 * flow with a fallback to the store, and launch activities for a result through CoreApp's
 * launchers. The result launches keep one handler on CoreApp.ca() that clears itself before
 * passing the result on.
 */
package com.velrorix.toolkit.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.IntentSenderRequest;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;

import java.lang.reflect.Field;

public class Helpers
{
	/**
	 * Walks up the parent chain. skip is how many matching ancestors to pass over, so 0 returns
	 * the nearest match and 1 the second. Returns null at the root. The starting view itself is
	 * never tested.
	 */
	public static <T extends View> T findParent(Class<T> cls, View cur, int skip)
	{
		while(true)
		{
			cur = (View)cur.getParent();
			if(cur==null)return null;
			if(cls.isInstance(cur))if(skip--==0)return (T)cur;
		}
	}

	public static class ViewSet
	{
		// copies View fields from the given object into same-named fields of this set
		public void setCtls(Object ctl)
		{
			try
			{
				// Only fields declared directly on the subclass are considered, and each is
				// matched to a field of the same name declared on ctl's own class. The first
				// failure stops copying, and the fields copied before it stay set.
				for(Field f : getClass().getDeclaredFields())
				{
					if(!View.class.isAssignableFrom(f.getType()))continue;
					Field o = ctl.getClass().getDeclaredField(f.getName());
					f.setAccessible(true);
					f.set(this, o.get(ctl));
				}
			}
			catch(Exception ex) {ex.printStackTrace();}
		}
	}

	public static void onChange(EditText nm, final Interfaces.StringResult handler)
	{
		nm.addTextChangedListener(new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {handler.rslt(editable.toString());}
		});
	}

	public static void goMarket()
	{
		try
		{
			// Tries the store app's market scheme first. If no activity handles it, the same page
			// is opened over https.
			final Intent setIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CoreApp.ctx().getPackageName()));
			Helpers.summonActivity(setIntent);
		}
		catch(ActivityNotFoundException ex)
		{
			final Intent setIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + CoreApp.ctx().getPackageName()));
			Helpers.summonActivity(setIntent);
		}
	}

	private static Intent rateIntent(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?id=" + CoreApp.ctx().getPackageName()));
		// Opens the store without keeping it in the back stack, as a separate document and task.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		intent.addFlags(flags);
		return intent;
	}

	public static void rateApp()
	{
		// Review info is requested asynchronously. If the request fails, the store page is opened
		// instead.
		final ReviewManager manager = ReviewManagerFactory.create(CoreApp.ca());
		final Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener((result) ->
		{
			if (result.isSuccessful())
			{
				final ReviewInfo result1 = result.getResult();
				// Taken when the flow is launched, so fetching the review info is not counted.
				long start = SystemClock.uptimeMillis();
				Task<Void> flow = manager.launchReviewFlow(CoreApp.ca(), result1);
				flow.addOnCompleteListener(_r ->
				{
					// the review flow finished too quickly to have been shown, fall back to the store page
					long delta = SystemClock.uptimeMillis() - start;
					if(delta < 100)
						rateAppViaUrl();
				});
			}
			else
			{
				rateAppViaUrl();
			}
		});
	}

	public static void rateAppViaUrl()
	{
		try{ summonActivity(rateIntent("market://details")); }
		catch(ActivityNotFoundException ex) {summonActivity(rateIntent("https://play.google.com/store/apps/details"));}
	}

	public static void summonActivity(Intent intent) {CoreApp.ca().startActivity(intent);}

	public static void summonActivity(Intent intent, CoreActivity.AResult res)
	{
		// Bit 4 stays set in Glob while a result is pending and is cleared when the handler runs.
		Glob.inst.setBit(4);
		// Only one pending handler exists, so a second launch before a result replaces the first
		// caller's callback. The handler clears itself before calling res, so res can start
		// another launch.
		CoreApp.ca().ahandler = (code, data) ->
		{
			Glob.inst.clrBit(4);
			CoreApp.ca().ahandler = null;
			res.invoke(code, data);
		};
		CoreApp.ca().arl.launch(intent);
	}

	public static void summonActivity(IntentSenderRequest intent, CoreActivity.AResult res)
	{
		Glob.inst.setBit(4);
		CoreApp.ca().ahandler = (code, data) ->
		{
			Glob.inst.clrBit(4);
			CoreApp.ca().ahandler = null;
			res.invoke(code, data);
		};
		// Same flow as the Intent overload, but it goes through the IntentSenderRequest launcher.
		CoreApp.ca().arlis.launch(intent);
	}
}
