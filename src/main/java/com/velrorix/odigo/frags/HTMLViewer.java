/*
 * Shows a web page in a WebView, with loading text, animated title dots and a cover view that
 * fades out once the page finishes. The URL arrives as a Link parameter, which prepareState stores
 * in state. After the first load, navigating to one fixed site returns to the previous screen
 * instead of loading that site.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragHtmlviewerBinding;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;

public class HTMLViewer extends F<HTMLViewer.State>
{
	/**
	 * Parameter wrapper carrying the URL to open.
	 */
	public static class Link
	{
		String url;

		public Link(String url)
		{
			this.url = url;
		}
	}

	static class State
	{
		HTMLViewer.Link link;
	}


	FragHtmlviewerBinding ui;
	HTMLViewer.State stateRef;

	InfoText info;

	// animated dots in the title while the page loads; stops once the field no longer points to it
	Runnable titletick = new Runnable()
	{
		// Holds one to four dots; the fifth append resets it to a single dot.
		StringBuilder tik = new StringBuilder("");

		@Override
		public void run()
		{
			if(titletick != this)
				return;
			tik.append('.');
			if(tik.length() > 4)
				tik.setLength(1);
			ui.toolbar.setTitle(tik, true);
			CallProxy.post(300, titletick);
		}
	};

	@Override
	protected HTMLViewer.State prepareState(HTMLViewer.State state, Object param)
	{
		// A new state is created only when none is restored; a param that isn't a Link leaves link
		// null, and then no page loads.
		if(state == null)
		{
			state = new HTMLViewer.State();
			if(param instanceof HTMLViewer.Link)
				state.link = (HTMLViewer.Link)param;
		}
		stateRef = state;

		return state;
	}

	@Override
	protected View buildView(LayoutInflater i, ViewGroup c)
	{
		ui = FragHtmlviewerBinding.inflate(i, c, false);

		info = new InfoText(ui.info);
		info.setText(R.string.loading, true);

		HTMLViewer This = this;
		ui.toolbar.initBack(() -> This.onBackPressed());

		CallProxy.post(titletick);

		ui.webka.setWebViewClient(new WebViewClient()
		{
			// Stays false until the first URL passes through, so the first navigation is never
			// intercepted.
			boolean not1stlnk = false;

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Clearing the field makes the title ticker stop on its next run.
				titletick = null;
				info.setText(0);
				Anim.animate(1, 0, 300, (a, f) ->
				{
					ui.chop.setAlpha(a);
					if(f)
						ui.chop.setVisibility(View.GONE);
				});
				ui.toolbar.setTitle(ui.webka.getTitle(), true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// After the first navigation, a link to that site pops back through CoreApp
				// instead of loading.
				if(not1stlnk && url.startsWith("https://app.sample.example"))
				{
					CoreApp.ca().back();
					return true;
				}
				not1stlnk = true;
				return false; // false: let webview to load the url
			}
		});

		ui.webka.getSettings().setJavaScriptEnabled(true);

		if(state != null && state.link != null)
		{
			ui.webka.loadUrl(state.link.url);
		}

		return ui.getRoot();
	}
}
