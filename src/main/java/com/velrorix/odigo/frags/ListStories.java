/*
 * Shows the user's stories as swipeable lists. In saved ("favor") mode there is a single list;
 * otherwise an active page holds stories whose getState() is 0 and an archive page holds the rest.
 * updall loads the first batch of 20, update loads later batches of 15, and filter routes each
 * batch to the page adapters. Each adapter wraps stories in StoryItem rows that bind to recycled
 * ListSwipeItem views. State keeps the load counters, stable row ids and pending deletions that
 * these methods share, and globalEvent edits, removes or reloads rows when stories change
 * elsewhere.
 */
package com.velrorix.odigo.frags;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;
import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragListstoriesBinding;
import com.velrorix.odigo.drawable.LoadingImageDrawable;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view pager calls buildPage for each page view and signalToPage for tab titles and refresh
 * requests.
 */
public class ListStories extends F<ListStories.State> implements SimpleViewPager.PageProcessor {

	FragListstoriesBinding ui;

	public ListStories() {
		super(4325376);
	}

	/**
	 * prepareState creates this only when none is passed in, so the counters below are shared by
	 * updall, update, onBackShown and the scroll listener.
	 */
	static class State {

		boolean favor;
		/**
		 * Story objects are used as keys, so getId returns the same row id for a story each time
		 * it is wrapped again.
		 */
		HashMap<Data.Story, Integer> ids = new HashMap<>();
		/**
		 * Per page, the number of stories loaded so far; update uses it as the offset of the next
		 * request.
		 */
		int[] lastload = new int[2];
		/**
		 * Per page, the offset of the last request sent; update sends nothing while this equals
		 * lastload, so one offset is never requested twice.
		 */
		int[] lasttry4 = new int[2];
		/**
		 * Bit p is set while updall's first load for page p is in flight, and update skips page p
		 * during that time.
		 */
		int updating = 0;
		/**
		 * Stories to drop from the lists the next time onBackShown runs.
		 */
		ArrayList<Data.Story> needdel = new ArrayList<>();

	}

	/**
	 * A list row: either the page-0 header that opens all stories (no story, negative id) or one
	 * story with a positive id.
	 */
	class StoryItem {

		// negative ids mark the "open all" header item
		int id;
		Data.Story story;
		/**
		 * Weak link to the view now showing this item; because views are recycled, bind clears the
		 * link held by the item that showed the view before.
		 */
		WeakReference<ListSwipeItem> bind;
		ListBinding page;

		StoryItem(ListBinding parent) {
			page = parent;
			// The header's id is negated so the sign checks elsewhere tell it apart from story
			// rows, whose ids come from getId.
			id = -G.get().nextTag();
		}

		StoryItem(ListBinding parent, Data.Story story) {
			page = parent;
			this.story = story;
			id = getId(story);
		}

		final ListSwipeItem getBind() {
			return bind != null ? bind.get() : null;
		}

		final void bind(ListSwipeItem view) {
			// A recycled view may still be tagged with the item it showed before; that item loses
			// its link, so its trefresh and updateItem stop writing into a view that now shows a
			// different story.
			if (view.getTag() instanceof StoryItem) {
				StoryItem item = (StoryItem) view.getTag();
				ListSwipeItem bind = item.getBind();
				if (bind == view) item.bind = null;
			}

			bind = new WeakReference<>(view);
			view.setTag(this);
			if (id < 0) {

				view.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);

				TextView title = view.findViewById(R.id.text);

				title.setText(App.gets(R.string.stories_up_all_button));

				// The header gets a gradient background and hides every widget that only story
				// rows use.
				view.findViewById(R.id.item_layout).setBackground(Graphics.Gradient.build(-10712965, -7609154, -5773353, -4599837, -3883798, -3685919).buildDrawable(0));

				view.findViewById(R.id.blockblock).setVisibility(View.GONE);
				view.findViewById(R.id.views).setVisibility(View.GONE);
				view.findViewById(R.id.notoff).setVisibility(View.GONE);
				view.findViewById(R.id.tempo).setVisibility(View.GONE);

				view.findViewById(R.id.published).setVisibility(View.GONE);

				view.findViewById(R.id.llh).setMinimumHeight(Consts.dp48);

				title.setGravity(Gravity.CENTER);
				title.setTextSize(18);
				title.setTextColor(App.getResColor(R.color.colorPrimaryDark));

			} else {

				updateViews(view, null);
			}
		}

		final void updateViews(ListSwipeItem view, Data.Story story) {

			// A newer copy of the same story, matched by id, is merged into the instance this row
			// already holds, so the row keeps the same object and the same row id.
			if (this.story != story && story != null && this.story.id.equals(story.id)) {

				this.story.setTitle(story.getTitle());
				this.story.setText(story.getText());
				this.story.msgCount = story.msgCount;
				this.story.views = story.views;
				this.story.notify = story.notify;
			}

			// The header branch changes background, height, gravity, text size and color, so these
			// are reset each time a story row is bound to a recycled view.
			view.findViewById(R.id.item_layout).setBackgroundColor(App.getResColor(R.color.cardcolor));
			view.findViewById(R.id.llh).setMinimumHeight(Consts.DpToPix(70));

			TextView title = view.findViewById(R.id.text);

			title.setGravity(Gravity.LEFT);
			title.setTextSize(16);
			title.setTextColor(Color.WHITE);

			// Rows in the saved list cannot be swiped; other rows swipe left to show the delete
			// button.
			if (state.favor) {

				view.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);

			} else {

				view.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.MANUAL_LEFT);

				// The id is captured instead of a position, because the delete callback looks the
				// row up again once rows may have moved.
				String storyId = this.story.id;
				view.findViewById(R.id.del).setOnClickListener(v -> {
					page.listView.resetSwipedViews(null);
					App.meteor.storyDelete(storyId, () -> {
						// wait for the swipe animation to finish before removing the row
						CallProxy.tryn(10, fin -> {
							// The row is removed once the view has stopped animating, or when fin
							// is set; returning false leaves the removal for a later call.
							if (!view.isAnimating() || fin) {
								ArrayList<StoryItem> list = page.adapter.getList();
								for (int ip = 0; ip < list.size(); ++ip)
									if (list.get(ip).id > 0 && storyId.equals(list.get(ip).story.id)) {
										list.remove(ip);
										page.adapter.insertData(ip, -1);
										break;
									}
								return true;
							} else
								return false;
						}, 250);
					});
				});
			}

			title.setText(this.story.getTitleNotEmpty());

			view.findViewById(R.id.notoff).setVisibility(this.story.isNotOff() ? View.VISIBLE : View.GONE);

			view.findViewById(R.id.tempo).setVisibility(this.story.isTemporary() ? View.VISIBLE : View.GONE);

			TextView published = view.findViewById(R.id.published);

			published.setVisibility(View.VISIBLE);

			trefresh();

			// States 1, 2 and 3 show a status line built from the hidden, draft and blocked
			// strings and hide the counts; any other state shows the view and comment counts.
			int nts = this.story.getState();

			switch (nts) {

				case 1: {
					view.findViewById(R.id.blockblock).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.blockicon)).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.blockicon))
							.setImageDrawable(App.getResDrawable(R.drawable.ic_hidden));
					((TextView) view.findViewById(R.id.blocked))
							.setText(App.gets(R.string.stories_hidden));
					((TextView) view.findViewById(R.id.blocked)).setTextColor(0xfff7e9b6);
					view.findViewById(R.id.views).setVisibility(View.GONE);
				}
				break;

				case 2: {
					view.findViewById(R.id.blockblock).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.blockicon)).setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.blocked))
							.setText(App.gets(R.string.stories_draft));
					((TextView) view.findViewById(R.id.blocked)).setTextColor(0xfff7e9b6);
					view.findViewById(R.id.views).setVisibility(View.GONE);
				}
				break;

				case 3: {
					view.findViewById(R.id.blockblock).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.blockicon)).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.blockicon))
							.setImageDrawable(App.getResDrawable(R.drawable.ic_blocked));
					((TextView) view.findViewById(R.id.blocked))
							.setText(App.gets(R.string.stories_block));
					((TextView) view.findViewById(R.id.blocked)).setTextColor(0xffff3c26);
					view.findViewById(R.id.views).setVisibility(View.GONE);
				}
				break;

				default: {

					TextView views = view.findViewById(R.id.views);

					views.setVisibility(View.VISIBLE);

					SpannableStringBuilder spannableString = new SpannableStringBuilder("\u200B  " + this.story.views);

					int index = spannableString.length();

					spannableString.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_views, 0,
							Math.round(Consts.SpToPix(16)), false), 1, 2,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					spannableString.append("  " + this.story.msgCount);
					spannableString.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_comments, 0,
									Math.round(Consts.SpToPix(16)), false),
							index + 1, index + 2,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					views.setText(spannableString);

					view.findViewById(R.id.blockblock).setVisibility(View.GONE);
				}
				break;
			}
		}

		/**
		 * The header opens StoryView over all loaded stories, starting at the first, with mode 1
		 * when saved and 0 otherwise. An archive row opens only its own story with mode -3, and an
		 * active row asks meteor to open the story's chat.
		 */
		final void click() {
			F.aRect(bind.get());
			page.listView.resetSwipedViews(null);
			if (id < 0) {
				ArrayList<Data.Story> list = new ArrayList<>();
				Data.Story curr = null;
				for (StoryItem item : page.adapter.getList())
					if (item.story != null) {
						if (curr == null) curr = item.story;
						list.add(item.story);
					}
				CoreApp.ca().toFrag(StoryView.class
						, StoryView.StoriesList.fromList(list, curr, state.favor ? 1 : 0));

			} else if (page == pages[1]) {
				ArrayList<Data.Story> list = new ArrayList<>();
				list.add(story);
				CoreApp.ca().toFrag(StoryView.class
						, StoryView.StoriesList.fromList(list, story, -3));

			} else {
				App.meteor.activateChatFor(story, 0);
			}
		}

		/**
		 * Writes the relative publish time, followed by the anonymous marker in its own color for
		 * anonymous stories.
		 */
		private void trefresh() {

			ListSwipeItem view = bind != null ? bind.get() : null;

			// Nothing is written unless the view is still tagged with this item, because a
			// recycled view may already show another story.
			if (view != null && view.getTag() == this) {

				TextView publish_v = view.findViewById(R.id.published);

				if (story.anon) {

					SpannableStringBuilder spannableString
							= new SpannableStringBuilder(Utils.maketimewas(story.crtime, this::trefresh, R.string.stories_published));
					spannableString.append("   ");
					int index = spannableString.length();
					spannableString.append(App.gets(R.string.stories_type_anon));
					spannableString.setSpan(
							new ForegroundColorSpan(App.getResColor(R.color.anon)), index,
							spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					publish_v.setText(spannableString);

				} else
					publish_v.setText(Utils.maketimewas(story.crtime, this::trefresh, R.string.stories_published));

			}
		}
	}

	/**
	 * Stable ids come from StoryItem.id, so each row keeps its identity when lists are replaced or
	 * appended.
	 */
	class Adapter extends DragItemAdapter<StoryItem, Adapter.ViewHolder> {

		Adapter() {
			super();
			setHasStableIds(true);
		}

		final ArrayList<StoryItem> getList() {
			// The cast holds because ListBinding gives every adapter an ArrayList.
			return (ArrayList<StoryItem>) getItemList();
		}

		class ViewHolder extends DragItemAdapter.ViewHolder {

			ViewHolder(final View itemView) {
				super(itemView, R.id.bitm, true);
			}

			@Override
			public void onItemClicked(View view) {
				((StoryItem) view.getTag()).click();
			}

			@Override
			public boolean onItemLongClicked(View view) {
				((ListSwipeItem) view).swipeLeft(this);
				return true;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.story_list_item, parent, false);

			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			// The base class binds first, and then the StoryItem attaches itself to the view and
			// fills it.
			super.onBindViewHolder(holder, position);

			((StoryItem) mItemList.get(position)).bind((ListSwipeItem) holder.itemView);
		}

		@Override
		public long getItemId(int position) {
			return ((StoryItem) mItemList.get(position)).id;
		}

		// a negative count notifies a removal of -count items
		final void insertData(int start, int count) {
			if (count > 0) notifyItemRangeInserted(start, count);
			else notifyItemRangeRemoved(start, -count);
		}

		/**
		 * With refr set, appends the stories whose id is not already listed; otherwise replaces
		 * the stories. Page 0 gets the header before its first non-empty batch.
		 */
		final void addlist(ArrayList<Data.Story> add, boolean refr) {

			// The page number comes from which page owns this adapter.
			int pgn = this == pages[0].adapter ? 0 : 1;
			ListBinding page = pages[pgn];
			ArrayList<StoryItem> list = getList();
			if (pgn == 0 && list.isEmpty() && add != null && add.size() > 0) {
				list.add(new StoryItem(page));
				insertData(0, 1);
			}

			// Page 0 already holds the header here, so its appends take this branch. An empty
			// archive page goes to the replace branch instead, which gives the same result.
			if (add != null && list.size() > 0 && refr) {
				int se = list.size();
				// Example: rows a and b, batch a and c; only c is appended, and insertData(2, 1)
				// reports it.
				nexa:
				for (Data.Story story : add) {
					for (StoryItem item : list)
						if (item.story != null && item.story.id.equals(story.id))
							continue nexa;
					list.add(new StoryItem(page, story));
				}
				if (list.size() > se) {
					insertData(se, list.size() - se);
				}
			} else {

				// The replace path keeps the first row only when it is the header, that is when
				// its id is not positive.
				int osi = getItemCount();

				StoryItem dragItem = list.size() > 0 ? list.get(0) : null;
				if (dragItem != null && dragItem.id > 0) dragItem = null;

				list.clear();
				if (dragItem != null) list.add(dragItem);

				for (Data.Story story : add)
					list.add(new StoryItem(page, story));

				// The rows both lists have are rebound, and the rest are notified as inserted or removed.
				int isi = list.size();
				// Example: 5 old rows and 3 new rows; rows 0 to 2 are rebound and insertData(3,
				// -2) removes 2.
				notifyItemRangeChanged(0, Math.min(osi, isi));
				if (isi != osi) {
					insertData(Math.min(osi, isi), isi - osi);
				}
			}

		}
	}

	/**
	 * Allocates an id on a story's first appearance and returns the same id afterwards.
	 */
	final int getId(Data.Story story) {
		Integer id = state.ids.get(story);
		if (id != null)
			return id;
		else {
			id = G.get().nextTag();
			state.ids.put(story, id);
			return id;
		}
	}

	/**
	 * Loads the first 20 stories again in replace mode: type 1 when saved, type 2 for the active
	 * page, and also type 3 for the archive when not saved. filter then routes each story by its
	 * state, whichever request returned it.
	 */
	private void updall() {
		state.updating |= 1;
		App.meteor.storiesGetMy(0, 20, state.favor ? 1 : 2, (stories, lc) -> {
			// A reply that comes after the list has closed finds no state.
			if (state != null) {
				state.updating = state.updating & ~1;
				if (stories != null) {
					state.lastload[0] = stories.size();
					state.lasttry4[0] = 0;
					filter(stories, false);
				}
			}
		});

		if (!state.favor) {

			state.updating |= 2;
			App.meteor.storiesGetMy(0, 20, 3, (stories, lc) -> {
				if (state != null) {
					state.updating = state.updating & ~2;
					if (stories != null) {
						state.lastload[1] = stories.size();
						state.lasttry4[1] = 0;
						filter(stories, false);
					}
				}
			});

		}
	}

	/**
	 * Index 0 is the active or saved page and index 1 the archive; pages[1] stays null in saved
	 * mode, hence the null checks.
	 */
	ListBinding[] pages = new ListBinding[2];

	@Override
	protected View buildView(LayoutInflater inflater, ViewGroup container) {

		setHasOptionsMenu(true);

		ui = FragListstoriesBinding.inflate(inflater, container, false);

		ui.toolbar.setTitle(App.gets(state.favor ? R.string.stories_saved_button : R.string.stories_mine_button), true);

		ui.toolbar.initBack(() -> onBackPressed());

		// The pages exist before updall runs, so loaded data has adapters to go into even before
		// the pager asks for their views.
		pages[0] = new ListBinding(0);
		if (!state.favor)
			pages[1] = new ListBinding(1);
		else
			ui.tabs.setVisibility(View.GONE);

		updall();

		ui.vpa.setup(getChildFragmentManager(), this, state.favor ? 1 : 2);

		Bench.setTabWidth(ui.tabs, Consts.screenWidth() / 2);

		ui.vpa.handleTabLayout(ui.tabs);

		return ui.getRoot();
	}

	@Override
	public ViewBinding buildPage(LayoutInflater inflater, ViewGroup container, int position) {
		// Returns the prebuilt binding; its list view is only inflated when getRoot is first
		// called.
		return pages[position];
	}

	@Override
	public Object signalToPage(ViewBinding vc, int position, Object signal) {

		if (signal == SimpleViewPager.Signals.SIGNAL_REFRESH) {

			ListBinding page = (ListBinding) vc;
			if (page != null) {
				CallProxy.post(() -> page.adapter.notifyDataSetChanged());
			}

			return null;

		} else if (signal == SimpleViewPager.Signals.SIGNAL_GET_TITLE) {
			return App.gets(position == 0
					? R.string.stories_active_tab
					: R.string.stories_archive_tab
			);
		}

		return null;
	}

	/**
	 * Stories with state 0 go to the active page and all others to the archive. A group that is
	 * empty is not passed on, so a replace load with no archived stories leaves the archive page
	 * as it was.
	 */
	private void filter(final ArrayList<Data.Story> stories, final boolean addition) {

		if (state.favor) {
			pages[0].adapter.addlist(stories, addition);
		} else {
			ArrayList<Data.Story> act = new ArrayList<>();
			ArrayList<Data.Story> arc = new ArrayList<>();
			for (Data.Story story : stories) {
				if (story.getState() == 0)
					act.add(story);
				else
					arc.add(story);
			}
			if (act.size() > 0)
				pages[0].adapter.addlist(act, addition);

			if (arc.size() > 0)
				pages[1].adapter.addlist(arc, addition);
		}
	}

	@Override
	protected State prepareState(State state, Object param) {
		// A Boolean param selects saved mode the first time state is created.
		if (state == null) {
			state = new State();
			if (param instanceof Boolean) state.favor = (Boolean) param;
		}
		return state;
	}

	@Override
	public void onBackShown() {
		super.onBackShown();

		// Each pending deletion is tried on page 0 first and then on page 1.
		for (Data.Story story : state.needdel)
			if (!pages[0].del(story.id)) if (pages[1] != null) pages[1].del(story.id);
		state.needdel.clear();

		if (state.favor) {
			if (pages[0].adapter.getList().size() > 0) {

				// The reload offset is the number of stories loaded, the header left out.
				state.lastload[0] = pages[0].adapter.getList().size() - 1;
				state.lasttry4[0] = 0;
				update(0);
			} else
				updall();
		}
	}

	/**
	 * Loads the next 15 stories for the page, starting at lastload, and appends them, while the
	 * progress bar is shown.
	 */
	final void update(int pageNo) {

		if ((state.updating & (1 << pageNo)) == 0 && state.lastload[pageNo] != state.lasttry4[pageNo]) {

			RelativeLayout.LayoutParams pli = (RelativeLayout.LayoutParams) ui.pb.getLayoutParams();
			pli.width = LoadingImageDrawable.SZ;
			pli.height = LoadingImageDrawable.SZ;
			ui.pb.setLayoutParams(pli);
			ui.pb.setVisibility(View.VISIBLE);
			Drawable mDrawable = LoadingImageDrawable.get(true);
			ui.pb.setIndeterminateDrawable(mDrawable);
			mDrawable.setBounds(0, 0, LoadingImageDrawable.SZ, LoadingImageDrawable.SZ);

			// The old try offset is kept so that a failed reply (null) can restore it and allow
			// the same offset to be requested again.
			int lasttry = state.lasttry4[pageNo];
			state.lasttry4[pageNo] = state.lastload[pageNo];
			App.meteor.storiesGetMy(state.lastload[pageNo], 15, state.favor ? 1
							: pageNo == 0 ? 2 : 3, (stories, lc) -> {

						// A reply that comes after the list has closed finds no state.
						if (state == null) return;
						if (stories != null) {
							state.lastload[pageNo] += stories.size();
							filter(stories, true);
						} else {
							state.lasttry4[pageNo] = lasttry;
						}
						ui.pb.setVisibility(View.INVISIBLE);
						ui.pb.setIndeterminateDrawable(null);
					});
		}
	}

	/**
	 * The pager's page for one list. Its adapter is created at once so data can arrive before the
	 * view exists.
	 */
	class ListBinding implements ViewBinding {

		int page;
		DragListView listView;
		Adapter adapter = new Adapter();

		ListBinding(int pageNo) {
			page = pageNo;
			ArrayList<StoryItem> mItemArray = new ArrayList<>();
			adapter.setItemList(mItemArray);
		}

		@Override
		public View getRoot() {
			if (listView == null) {
				// Inflated once; later calls return the same view.
				listView = DragListView.inflate(ListStories.this.getContext());

				listView.setDragEnabled(false);
				listView.getRecyclerView().setVerticalScrollBarEnabled(true);

				// keep only one item swiped open at a time
				listView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
					@Override
					public void onItemSwipeStarted(ListSwipeItem item) {
						// Opening a swipe on one row closes any row already open.
						listView.resetSwipedViews(item);
					}

					@Override
					public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
					}
				});

				listView.setLayoutManager(new LinearLayoutManager(CoreApp.ca()));

				listView.setAdapter(adapter, true);
				listView.setCanDragHorizontally(false);
				listView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrolled(RecyclerView rv, int dx, int dy) {
						// At the last row, more is loaded only when the row count (minus the
						// header on page 0) equals lastload. Example: header plus 20 rows with
						// lastload 20 calls update(0). If that batch returns nothing, lastload and
						// lasttry4 both stay 20 and loading stops.
						if (((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
							if (adapter.getItemCount() - (page != 0 ? 0 : 1) == state.lastload[page]) {
								update(page);
							}
						}
					}
				});
			}
			return listView;
		}

		/**
		 * Removes the first row with a matching story id and returns whether one was found. If
		 * only the header is left on page 0, it goes too and two removals at 0 are reported.
		 */
		final boolean del(String id) {
			ArrayList<StoryItem> list = adapter.getList();
			for (int ip = 0, lim = list.size(); ip < lim; ++ip) {
				Data.Story story = list.get(ip).story;
				if (story != null && Bench.same(story.id, id)) {
					list.remove(ip);
					if (list.size() == 1 && page == 0) {
						list.clear();
						adapter.insertData(0, -2);
					} else
						adapter.insertData(ip, -1);
					return true;
				}
			}
			return false;
		}

		/**
		 * With an empty list this reports a removal of zero rows.
		 */
		final void delAll() {
			ArrayList<StoryItem> list = adapter.getList();
			int ls = list.size();
			list.clear();
			adapter.insertData(0, -ls);
		}

		final Data.Story find(String id) {
			for (StoryItem item : adapter.getList())
				if (item.id >= 0 && item.story.id.equals(id)) return item.story;
			return null;
		}
	}

	@Override
	public void globalEvent(int event, Object ctx) {

		if ((event & 0x400000) != 0) {

			if (ctx instanceof Data.Story) {

				Data.Story story = (Data.Story) ctx;

				if (state.favor) {
					if (!story.favor && !state.needdel.contains(story))
						state.needdel.add(story);

					if (story.favor && state.needdel.contains(story))
						state.needdel.remove(story);
				}

				updateItem(story.id, story);

			}

			if (ctx instanceof StoryView.StoryState) {

				int nts;

				StoryView.StoryState storyState = (StoryView.StoryState) ctx;
				Data.Story story = pages[0].find(storyState.sid);
				if (story == null && pages[1] != null) story = pages[1].find(storyState.sid);

				if (story != null) {

					// State 0 queues the story for removal. State 1 moves it out of the active
					// page and reloads the first 10 archived stories. State 2 moves it out of the
					// archive and reloads the first 10 of page 0. Each reload replaces the target
					// page.
					nts = storyState.state;
					if (nts == 0) {
						if (!state.needdel.contains(story)) state.needdel.add(story);

					} else if (nts == 1) {

						if (!state.favor) {
							pages[0].del(storyState.sid);

							pages[1].delAll();
							App.meteor.storiesGetMy(0, 10, 3, (stories, lc) -> {
								if (stories != null)
									filter(stories, false);
							});
						}

					} else if (nts == 2) {

						if (pages[1] != null)
							pages[1].del(storyState.sid);

						pages[0].delAll();
						App.meteor.storiesGetMy(0, 10, state.favor ? 1 : 2, (stories, lc) -> {
							if (stories != null)
								filter(stories, false);
						});

					}
				}
			}

			if (ctx instanceof StoryView.UpdateStory) {

				StoryView.UpdateStory update = (StoryView.UpdateStory) ctx;

				// With no vals, the story is either fetched by id or taken from the event, and
				// then merged into its row.
				if (update.vals == null) {
					if (update.story == null) {

						App.meteor.loadOneStory(update.id, story -> updateItem(update.id, story));

					} else {
						updateItem(update.id, update.story);
					}
				}
			}
		}

		if ((event & 0x20000) != 0) {

			for (StoryItem item : pages[0].adapter.getList())
				if (item.story != null)
					if (item.story.delMessage((String) ctx))
						break;

			if (pages[1] != null)
				for (StoryItem item : pages[1].adapter.getList())
					if (item.story != null)
						if (item.story.delMessage((String) ctx))
							return;
		}
	}

	/**
	 * Page 0 is tried first, and page 1 only when page 0 has no match.
	 */
	private final void updateItem(String id, Data.Story story) {

		if (!updateItem(pages[0], id, story))
			if (pages[1] != null)
				updateItem(pages[1], id, story);
	}

	private final boolean updateItem(ListBinding page, String id, Data.Story story) {

		for (StoryItem item : page.adapter.getList())
			if (item.story != null && item.story.id.equals(id)) {
				ListSwipeItem view = item.getBind();
				// A row with no bound view counts as found but does not receive the merged fields,
				// since updateViews does the merging.
				if (view != null) item.updateViews(view, story);
				return true;
			}

		return false;
	}

}
