/*
 * Shows a three-column grid of trending or searched stickers and GIFs from the Giphy SDK, and
 * passes the picked item's id, link and original size to the Selection held in state. buildView
 * sets up two tabs that switch the media type and a search field. Both of these go through
 * refresh, which throttles rebuilds and calls changeContent. changeContent throws away the old
 * grid view and builds a new one, and setupGiphsGrid then wires up its placeholder, selection
 * callback and scrolling. The fields mt, lastss and nsfw hold the current query, and refresh reads
 * them each time it runs.
 */
package com.velrorix.odigo.frags;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.ui.pagination.GPHContent;
import com.giphy.sdk.ui.views.GPHGridCallback;
import com.giphy.sdk.ui.views.GiphyGridView;
import com.google.android.material.tabs.TabLayout;
import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragGiphsGalleryBinding;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.ui.FragScroller;
import com.velrorix.toolkit.ui.Helpers;

import org.jetbrains.annotations.NotNull;

public class GiphsGallery extends FragScroller.FF<GiphsGallery.Selection>
{
	/**
	 * Receives the chosen media's id, its short GIF link, and the original image's width and
	 * height.
	 */
	public interface Selection
	{
		void rslt(String id, String url, Point size);
	}

	FragGiphsGalleryBinding ui;
	private FragGiphsGalleryBinding uiAlt;

	MediaType mt = MediaType.sticker;
	GiphyGridView gifs;
	String lastss = null;
	/**
	 * Set by a search that starts with the nsfw prefix; it switches the search rating from pg to
	 * nsfw.
	 */
	boolean nsfw = false;
	/**
	 * Elapsed-realtime stamp of the last rebuild, which refresh uses for throttling; 0 lets the
	 * first refresh run at once.
	 */
	long lastrefresh = 0;

	/**
	 * mutate() keeps the tint from spreading to other users of the same drawable resource; getIcon
	 * must be non-null, so call this only after setIcon.
	 */
	static void tabcol(TabLayout.Tab tab, int col)
	{
		Drawable icon = tab.getIcon().mutate();
		icon.setTint(col);
	}

	@Override
	protected View buildView(LayoutInflater i, ViewGroup c)
	{
		App.hideKeyboard();

		setHasOptionsMenu(true);

		ui = FragGiphsGalleryBinding.inflate(i, c, false);
		Bench.setTabWidth(ui.tabs, Consts.screenWidth() / 2);

		TabLayout.Tab t1 = ui.tabs.newTab(), t2 = ui.tabs.newTab();
		t1.setIcon(R.drawable.ic_sticker);
		t2.setIcon(R.drawable.ic_giphs);
		// White marks the selected tab and grey-blue the other; the listener below swaps the two
		// colours.
		tabcol(t1, 0xffffffff);
		tabcol(t2, 0xff8f9eaa);
		ui.tabs.addTab(t1);
		ui.tabs.addTab(t2);
		t1.select();

		ui.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// Position 0 is stickers and position 1 is GIFs; refresh runs only when the type
				// actually changes.
				if(tab.getPosition() == 0)
				{
					tabcol(t1, 0xffffffff);
					tabcol(t2, 0xff8f9eaa);
					if(mt != MediaType.sticker)
					{
						mt = MediaType.sticker;
						refresh();
					}
				}
				if(tab.getPosition() == 1)
				{
					tabcol(t1, 0xff8f9eaa);
					tabcol(t2, 0xffffffff);
					if(mt != MediaType.gif)
					{
						mt = MediaType.gif;
						refresh();
					}
				}
			}
		});

		CallProxy.post(500, () -> ui.findtext.requestFocus());

		Helpers.onChange(ui.findtext, e ->
		{
			String text = e.toString();
			// Queries of three or more characters start a search, while shorter ones clear lastss
			// so refresh falls back to trending content of the current type; for example "ca"
			// shows trending and "cat" searches.
			if(text.length() > 2)
			{
				parseSearchRequest(text);
				refresh();
			}
			else
			{
				lastss = null;
				refresh();
			}
		});

		// If the first grid build throws, one retry runs a second later; a second failure is
		// swallowed and leaves no grid.
		try
		{
			changeContent(stickers());
		}
		catch(Exception e)
		{
			CallProxy.post(1000, () ->
			{
				try
				{
					changeContent(stickers());
				}
				catch(Exception e1)
				{
				}
			});
		}

		return ui.getRoot();
	}

	private void parseSearchRequest(String s)
	{
		// The prefix is six characters including its trailing space, so "@nsfw cats" searches
		// "cats" with nsfw on; any other text turns nsfw off.
		if(s.startsWith("@nsfw "))
		{
			nsfw = true;
			lastss = s.substring(6);
		}
		else
		{
			lastss = s;
			nsfw = false;
		}
	}

	private GPHContent stickers()
	{
		// Trending stickers at pg rating; giphs below does the same for GIFs.
		GPHContent cont = GPHContent.Companion.getTrendingStickers();
		cont.setRating(RatingType.pg);
		return cont;
	}

	private GPHContent giphs()
	{
		GPHContent cont = GPHContent.Companion.getTrendingGifs();
		cont.setRating(RatingType.pg);
		return cont;
	}

	private void setupGiphsGrid()
	{
		// An empty transparent drawable serves as the placeholder for every cell while its media
		// loads, so nothing is drawn there.
		Drawable loadingplug = new Drawable()
		{
			@Override
			public void draw(@NonNull Canvas canvas)
			{

			}

			@Override
			public void setAlpha(int i)
			{

			}

			@Override
			public void setColorFilter(@Nullable ColorFilter colorFilter)
			{

			}

			@Override
			public int getOpacity()
			{
				return PixelFormat.TRANSPARENT;
			}
		};
		gifs.setGiphyLoadingProvider((index) -> loadingplug);

		gifs.setCallback(new GPHGridCallback()
		{
			@Override
			public void didSelectMedia(@NotNull Media m)
			{
				// closing guards against a second pick, so only the first tap reaches state.rslt.
				if(closing)
					return;
				closing = true;
				// The size reported is that of the original rendition, not the grid thumbnail.
				Image gif = m.getImages().getOriginal();
				Point imgSize = new Point(gif.getWidth(), gif.getHeight());
				state.rslt(m.getId(), m.getBitlyGifUrl(), imgSize);
			}

			@Override
			public void contentDidUpdate(int i)
			{
			}
		});

		// The grid's first child is cast to its RecyclerView and handed to use together with the
		// root view.
		RecyclerView list = (RecyclerView)gifs.getChildAt(0);
		use(ui.getRoot(), list, 3);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		close(false);
	}

	/**
	 * Polls every 100 ms while tries stays at 0 or above; with 20 that is 21 checks over about 2
	 * s. When the adapter holds exactly one item, it turns that item's first text child white. Any
	 * exception, such as a holder not yet laid out, ends polling silently, and so does closing.
	 */
	private void checkInfo(int tries)
	{
		if(closing)
			return;
		try
		{
			if(tries < 0)
				return;

			RecyclerView ifo = (RecyclerView)gifs.getChildAt(0);
			if(ifo.getAdapter().getItemCount() == 1)
			{
				RecyclerView.ViewHolder item = ifo.findViewHolderForAdapterPosition(0);
				ViewGroup ll = (ViewGroup)item.itemView;
				TextView t2 = (TextView)ll.getChildAt(0);
				t2.setTextColor(0xffffffff);
			}
			CallProxy.post(100, () -> checkInfo(tries - 1));
		}
		catch(Exception e)
		{
		}
	}

	private void changeContent(GPHContent cont)
	{
		// The old grid is emptied and detached before a new one is built; a grid is never reused
		// across content changes.
		if(gifs != null)
		{
			gifs.removeAllViews();
			ui.rl.removeView(gifs);
		}
		gifs = new GiphyGridView(ui.rl.getContext());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The grid sits above the logo and is inserted right after it in the layout's child order.
		p.addRule(RelativeLayout.ABOVE, R.id.logo);
		gifs.setSpanCount(3);
		gifs.setContent(cont);
		ui.rl.addView(gifs, ui.rl.indexOfChild(ui.logo) + 1, p);
		setupGiphsGrid();
	}

	private void refresh()
	{
		// While lastss is set, it builds search content rated pg, or nsfw when that flag is on,
		// and starts checkInfo polling; otherwise it shows trending content of the current type.
		Runnable run = () ->
		{
			lastrefresh = SystemClock.elapsedRealtime();
			if(lastss != null)
			{
				GPHContent ss = GPHContent.Companion.searchQuery(lastss, mt, nsfw ? RatingType.nsfw : RatingType.pg);
				changeContent(ss);
				checkInfo(20);
			}
			else
				changeContent(mt == MediaType.gif ? giphs() : stickers());
		};
		// Rebuilds at once if more than a second has passed since the last one, otherwise defers
		// through G.delayCall. Each deferred run reads the fields only when it executes, so rapid
		// typing ends on the latest query, though every deferred call still rebuilds.
		if(SystemClock.elapsedRealtime() - lastrefresh > 1000)
		{
			run.run();
		}
		else
			G.delayCall(11, run);
	}

	@Override
	protected GiphsGallery.Selection prepareState(GiphsGallery.Selection state, Object param)
	{
		return state;
	}
}
