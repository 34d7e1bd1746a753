/*
 * Shows the catalogue of interests as grouped checkbox lists and keeps the user's picks, capped at
 * `App.meteor.getIntsLimit()`, as a comma-separated id string in `App.settings.hobby`. `State`
 * loads the saved picks, `Adapter` builds the groups from resource arrays, and `Group.fill`
 * inflates one checkbox row per entry. A checkbox change goes through `Entry.select`, which saves
 * the list, updates the floating counter and refreshes the toolbar's clear and undo icons.
 * `reenable` hides or shows every live unchecked checkbox when the count crosses the limit.
 * Changes are sent and saved when the user goes back or the screen pauses.
 */
package com.velrorix.odigo.frags;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragInterestsBinding;
import com.velrorix.odigo.databinding.IntItemBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.StringTokenizer;

public class Interests extends F<Interests.State> {
	static class State {
		ArrayList<Integer> selected = new ArrayList<>(); // Selected interest ids
		ArrayList<Integer> undo; // Selected interest ids, backup before clear
		/**
		 * Sorting `ids` is required for `binarySearch`; ids that are zero, negative or absent from
		 * `intids` are dropped, so a saved "12,5,99," with no 99 in the catalogue restores [12,
		 * 5].
		 */
		State() {
			// Load user setting to selected
			if (App.settings.hobby != null && !App.settings.hobby.isEmpty()) {
				int[] ids = App.ctx().getResources().getIntArray(R.array.intids);
				Arrays.sort(ids);
				StringTokenizer st = new StringTokenizer(App.settings.hobby, ",");
				while (st.hasMoreTokens()) {
					int id = Integer.parseInt(st.nextToken());
					if (id > 0 && Arrays.binarySearch(ids, id) >= 0) selected.add(id);
				}
			}
		}
	}

	FragInterestsBinding ui;
	TextView selcount;

	@Override
	protected State prepareState(State s, Object args) {
		return s == null ? new State() : s;
	}

	class Entry implements Comparable<Entry> {
		int id, ord;
		String title;
		public CharSequence emoji;

		Entry(int _id, int _ord, String _title, String emj) {
			id = _id;
			ord = _ord;
			title = _title;
			emoji = Utils.decres(emj).toString();
		}

		@Override
		public int compareTo(Entry o) {
			if (ord < o.ord) return -1;
			if (ord > o.ord) return 1;
			if (id < o.id) return -1;
			if (id > o.id) return 1;
			return 0;
		}

		final boolean isSelected() {
			// `indexOf` boxes `id` and compares by value, with a linear scan over the selection.
			return state.selected.indexOf(id) >= 0;
		}

		final void select(boolean want) {
			int pos = state.selected.indexOf(id);
			// Returns at once when the entry is already in the wanted state, so nothing is stored
			// or animated.
			if (want == pos >= 0) return;
			if (!want) {
				// `pos` is an index, so this removes by position rather than by value.
				state.selected.remove(pos);
				// Icons change only when the count moves between 0 and 1 or a pending undo is
				// dropped, because those are the only cases that change `revisb`'s result.
				if (state.selected.size() == 0 || state.undo != null) {
					state.undo = null;
					revisb();
				}
			}
			else {
				state.selected.add(id);
				if (state.selected.size() == 1 || state.undo != null) {
					state.undo = null;
					revisb();
				}
			}
			storeInts();
			updSelCount();
		}
	}

	class Group {
		int id;
		ArrayList<Entry> items = new ArrayList<>();

		Group(int _id) {
			id = _id;
		}

		final void fill(LinearLayout dst) {
			// Fill layout with group entries
			final LayoutInflater inflater = CoreApp.ca().getLayoutInflater();
			for (Entry i : items) {
				// `items` here is the row binding and shadows the group's `items` list.
				IntItemBinding items = IntItemBinding.inflate(inflater);
				newcb(items.cb);
				boolean checked = i.isSelected();
				items.cb.setChecked(checked, false);
				final Entry frozen = i;
				items.cb.setOnCheckedChangeListener((checkbox, wantChecked) -> {
					// Once the limit is reached, a new check is not recorded; the counter shakes
					// instead.
					if (wantChecked && state.selected.size() >= App.meteor.getIntsLimit()) {
						// Limit reached, refuse the check
						reenable();
						Anim.shake(selcount, Consts.dp5);
						return;
					}
					frozen.select(wantChecked);
					reenable();
				});
				// At the limit, unchecked boxes are disabled and hidden while checked ones stay
				// usable for unchecking; with a limit of 5 and 5 picks, only the 5 checked rows
				// show a box.
				items.cb.setEnabled(checked || state.selected.size() < App.meteor.getIntsLimit());
				items.cb.setVisibility(checked || state.selected.size() < App.meteor.getIntsLimit() ? View.VISIBLE : View.INVISIBLE);
				SpannableStringBuilder ssb = new SpannableStringBuilder(i.emoji).append(" ").append(i.title);
				items.text.setText(ssb);
				// A tap anywhere on the row acts as a checkbox tap while the box is enabled.
				items.getRoot().setOnClickListener(v -> {
					if (items.cb.isEnabled()) items.cb.callOnClick();
					else Anim.shake(selcount, Consts.dp5);
				});
				dst.addView(items.getRoot());
			}
			// Add shadow and bg to whole group
			LinearLayout after = new LinearLayout(CoreApp.ca());
			after.setOrientation(LinearLayout.VERTICAL);
			after.setMinimumHeight(Consts.DpToPix(20));
			after.setBackgroundColor(App.getResColor(R.color.common_bg));
			View shadow = new View(CoreApp.ca());
			shadow.setBackground(App.getResDrawable(R.drawable.gradient_shadow));
			// -1 is MATCH_PARENT, so the shadow strip spans the full width at `Consts.dp5` tall.
			after.addView(shadow, new LinearLayout.LayoutParams(-1, Consts.dp5));
			dst.addView(after);
		}
	}

	/**
	 * Weak references let checkboxes of discarded rows be collected; cleared slots are reused by
	 * `newcb`.
	 */
	ArrayList<WeakReference<SmoothCheckBox>> cbs = new ArrayList<>();
	Adapter adapter;

	private void newcb(SmoothCheckBox s) {
		// Remember checkbox if new, reusing the last free slot
		int free = -1;
		for (int i = 0; i < cbs.size(); ++i) {
			SmoothCheckBox found = cbs.get(i).get();
			if (found == null) free = i;
			else if (found == s) return;
		}
		if (free >= 0) cbs.set(free, new WeakReference<>(s));
		// If no free slot, insert new
		else cbs.add(new WeakReference<>(s));
	}

	private void reenable() {
		// Applies the same limit rule as `fill` to every live unchecked checkbox.
		boolean enb = state.selected.size() < App.meteor.getIntsLimit();
		for (int i = 0; i < cbs.size(); ++i) {
			SmoothCheckBox cb = cbs.get(i).get();
			if (cb == null || cb.isChecked()) continue;
			cb.setVisibility(enb ? View.VISIBLE : View.INVISIBLE);
			cb.setEnabled(enb);
		}
	}

	private void refresh() {
		// The first call creates and attaches the adapter; later calls redraw every group so
		// checkbox states match `state.selected`.
		if (adapter == null) {
			adapter = new Adapter();
			ui.lv.setAdapter(adapter);
		}
		else adapter.notifyDataSetChanged();
		updSelCount();
	}

	private void updSelCount() {
		// When the count drops to 0, the visible counter slides down and fades, then removes
		// itself from the root at the end of the animation.
		if (selcount != null && state.selected.size() == 0) {
			final AnimationSet in = new AnimationSet(true);
			in.setDuration(300);
			in.setFillBefore(true);
			in.setFillAfter(true);
			in.setInterpolator(new AnticipateInterpolator());
			in.addAnimation(new TranslateAnimation(0, 0, -Consts.dp20, Consts.dp48));
			in.addAnimation(new AlphaAnimation(1, 0));
			// The local copy keeps a handle for the end callback, since `selcount` is cleared
			// before the animation finishes.
			final TextView gone = selcount;
			gone.setText(state.selected.size() + " / " + App.meteor.getIntsLimit());
			selcount = null;
			Anim.onEnd(in, () -> ui.getRoot().removeView(gone), true);
			gone.startAnimation(in);
		}
		// The sliding counter shows "0 / limit"; a new selection builds a fresh counter.
		if (selcount == null) {
			// With no picks and no counter there is nothing to show, which also keeps the final
			// `setText` away from a null view.
			if (state.selected.size() == 0) return;
			selcount = new TextView(CoreApp.ca());
			selcount.setTextColor(App.getResColor(R.color.common_bg));
			selcount.setBackground(App.getResDrawable(R.drawable.shape_semiwhite_r18));
			selcount.setPadding(Consts.dp20, Consts.dp5, Consts.dp20, Consts.dp5);
			// -2 is WRAP_CONTENT; the counter is pinned bottom-centre of the root.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-2, -2);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ui.getRoot().addView(selcount, rlp);
			AnimationSet in = new AnimationSet(true);
			in.setDuration(300);
			in.setFillBefore(true);
			in.setFillAfter(true);
			in.setInterpolator(Anim.get_i(6));
			in.addAnimation(new TranslateAnimation(0, 0, Consts.dp48, -Consts.dp20));
			in.addAnimation(new AlphaAnimation(0, 1));
			selcount.startAnimation(in);
		}
		// With 3 picks and a limit of 10 this reads "3 / 10".
		selcount.setText(state.selected.size() + " / " + App.meteor.getIntsLimit());
	}

	//  Store selected tags as comma separted list
	private void storeInts() {
		// [5, 12] becomes "5,12," with a trailing comma that the tokenizer in `State` ignores; an
		// empty selection stores "". Setting `settings_dirty` makes `send` upload and save.
		StringBuilder tmp = new StringBuilder();
		for (Integer i : state.selected) tmp.append(i).append(',');
		App.settings.hobby = tmp.toString();
		App.settings_dirty = true;
	}

	private void revisb() {
		// Clear icon while something is selected and no undo is pending, undo icon while undo is available
		ui.toolbar.showRiteIcon(0, state.selected.size() > 0 && state.undo == null);
		ui.toolbar.showRiteIcon(1, state.undo != null);
	}

	@Override
	protected View buildView(LayoutInflater inflater, ViewGroup container) {
		setHasOptionsMenu(true);
		ui = FragInterestsBinding.inflate(inflater, container, false);
		ui.lv.setDivider(null);
		// `refresh` runs before the toolbar icons are set up, and `revisb` is called only after
		// `initRiteIcons` at the end.
		refresh();

		ui.toolbar.setTitle(App.gets(R.string.profile_interests_title), true);
		ui.toolbar.initBack(this::onBackPressed);
		ui.toolbar.setRiteIconScale(0.6f);
		ui.toolbar.initRiteIcons(Consts.dp5, new Drawable[]{App.getResDrawable(R.drawable.ic_delete), App.getResDrawable(R.drawable.ic_undo)}, (v, i) -> {
			if (i == 0) {
				// Clear all
				state.undo = state.selected;
				state.selected = new ArrayList<>();
				refresh();
				storeInts();
			}
			else if (i == 1) {
				// Undo all
				state.selected = state.undo;
				state.undo = null;
				refresh();
				storeInts();
			}
			revisb();
		});
		revisb();
		return ui.getRoot();
	}

	@Override
	public boolean doBack() {
		// Flushes pending changes before returning true.
		send();
		return true;
	}

	@Override
	public void onPause() {
		send();
		super.onPause();
	}

	private void send() {
		// Nothing is sent or saved unless a selection change marked the settings dirty.
		if (App.settings_dirty) {
			App.meteor.sendProfileInfo(8);
			App.saveSettings();
		}
	}

	class Adapter extends BaseAdapter {
		private ArrayList<Group> groups;

		/**
		 * The four resource arrays are read in parallel by index; `names` sets the count, so the
		 * others must be at least as long, and `tmp.get(0)` needs at least one entry.
		 */
		Adapter() {
			ArrayList<Entry> tmp = new ArrayList<>();
			// Load tags from resources and sort, build togroup
			String[] names = App.ctx().getResources().getStringArray(R.array.interests);
			String[] emoji = App.ctx().getResources().getStringArray(R.array.intemoji);
			int[] ids = App.ctx().getResources().getIntArray(R.array.intids);
			int[] ords = App.ctx().getResources().getIntArray(R.array.intord);
			for (int i = 0; i < names.length; ++i)
				tmp.add(new Entry(ids[i], ords[i], names[i], emoji[i]));
			Collections.sort(tmp);
			Entry prev = tmp.get(0);
			groups = new ArrayList<>();
			Group current = new Group(1); // Group ids start at 1
			groups.add(current);
			int serialId = 2;
			for (Entry cur : tmp) {
				// Entries whose `ord` values match apart from the low 8 bits share a group: 0x105
				// and 0x1FF both mask to 0x100, while 0x200 starts a new group. After sorting,
				// each group is contiguous, and the first entry compares with itself, so group 1
				// is never empty.
				if ((cur.ord & 0xffffff00) != (prev.ord & 0xffffff00)) {
					current = new Group(serialId++); // Begin next group
					groups.add(current);
				}
				current.items.add(cur);
				prev = cur;
			}
		}

		@Override
		public int getItemViewType(int i) {
			// -2 for spacers, 0 for normal
			return i == 0 || i == getCount() - 1 ? -2 : 0;
		}

		@Override
		public long getItemId(int i) {
			if (i == 0) return -1;
			if (i == getCount() - 1) return -2;
			return groups.get(i - 1).id;
		}

		@Override
		public int getCount() {
			return groups.size() + 2; // Top and bottom spacers
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {
			// Spacers are built anew on each call: 16dp at the top, 56dp at the bottom.
			if (i == 0) {
				View spacer = new View(CoreApp.ca());
				spacer.setMinimumHeight(Consts.DpToPix(16));
				return spacer;
			}
			if (i == getCount() - 1) {
				View spacer = new View(CoreApp.ca());
				spacer.setMinimumHeight(Consts.DpToPix(56));
				return spacer;
			}
			i--;
			if (v == null) v = CoreApp.ca().getLayoutInflater().inflate(R.layout.int_group, null);
			Group g = groups.get(i);
			LinearLayout ll = (LinearLayout) v;
			// A recycled view still holds the rows of whichever group it showed before, so it is
			// emptied before `fill`.
			ll.removeAllViews();
			g.fill(ll);
			return v;
		}

		@Override
		public Object getItem(int i) {
			// Spacers have no group
			if (i == 0 || i == getCount() - 1) return null;
			return groups.get(i - 1);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
