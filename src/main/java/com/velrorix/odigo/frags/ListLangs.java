/*
 * Shows a list of languages the user can tick, in one of two modes. Opened through select with a
 * SelPar, it picks a single language and passes its code to a callback. Opened without one, it
 * edits the set of profile languages held in App.settings. buildView calls refresh to copy the
 * current choice into each Lang's flags, then calls refreshchecks to bring the checkboxes in line.
 * Checkbox, row and toolbar handlers change only the newselected flags and then call refreshchecks
 * again. save, run on back and on pause, sends the result to the callback or to the settings.
 */
package com.velrorix.odigo.frags;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.Translator;
import com.velrorix.odigo.databinding.FragListlangsBinding;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import java.lang.ref.WeakReference;

public class ListLangs extends F<ListLangs.State>
{
	Adapter adapter;
	FragListlangsBinding ui;
	/**
	 * One Lang object per listed language, shared by the adapter rows, the toolbar actions and
	 * save; row r of the adapter shows lss[r - 1].
	 */
	Lang[] lss = Translator.getlss(Lang.class);

	public static class Lang extends com.velrorix.odigo.Translator.Lang
	{
		public Lang(String code)
		{
			super(code);
		}
		/**
		 * The checkbox this language's row shows now; getView rebinds it because list rows are
		 * recycled, and refreshchecks skips languages whose box is gone.
		 */
		WeakReference<View> chb;
		/**
		 * Selection when the list was opened, compared with newselected in save to detect a
		 * change.
		 */
		boolean curselected = false;
		boolean newselected = false;
	}

	/**
	 * Arguments of the single-pick mode: title string resource, the current code, a code shown
	 * greyed out and not selectable, and the callback that receives the chosen code.
	 */
	private static class SelPar
	{
		SelPar(int title, String cur, String nosel, Interfaces.StringResult selhandler)
		{
			this.title = title;
			this.cur = cur;
			this.nosel = nosel;
			this.selhandler = selhandler;
		}

		int title;
		String cur;
		String nosel;
		Interfaces.StringResult selhandler;
	}

	static class State
	{
		SelPar par;

		/**
		 * Number of languages with newselected set; rechecks is true while refreshchecks sets
		 * boxes itself, so the change listener ignores those calls.
		 */
		int selc = 0;
		boolean rechecks = false;
	}

	@Override
	protected State prepareState(State state, Object param)
	{
		// A State is created only the first time; a State that already exists, and its SelPar, is
		// kept.
		if(state==null) {
			state = new State();
			if (param instanceof SelPar)
				state.par = (SelPar) param;
		}
		return state;
	}

	private void refresh()
	{
		state.selc = 0;
		// In pick mode only the code equal to par.cur starts selected, so a cur of "de" gives selc
		// 1, and selc is 0 when no code matches.
		if(state.par!=null) {
			for (Lang ls : lss) {
				ls.newselected = ls.code.equals(state.par.cur);
				ls.curselected = ls.newselected;
				if (ls.newselected) state.selc++;
			}
		} else {
			for (Lang ls : lss) {
				ls.newselected = App.settings.isLang(ls.code);
				ls.curselected = ls.newselected;
				if (ls.newselected) state.selc++;
			}
		}
		if (adapter == null) {
			adapter = new Adapter();
			ui.lv.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
	}

	private void save()
	{
		if(state.par!=null) {
			// The handler is cleared after its call, so doBack and the onPause that may follow
			// deliver the result once; a cur of two spaces is passed as null.
			if(state.par.selhandler!=null) {
				if("  ".equals(state.par.cur))
					state.par.cur = null;
				state.par.selhandler.rslt(state.par.cur);
				state.par.selhandler = null;
			}
			return;
		}
		if (lss != null) {
			StringBuilder b = new StringBuilder();
			int c = 0;
			boolean chg = false;
			// Builds e.g. "|en|fr" when en and fr are ticked.
			for (Lang ls : lss) {
				if (ls.newselected) {
					c++;
					b.append('|');
					b.append(ls.code);
				}
				if (ls.newselected != ls.curselected)
					chg = true;
			}
			// Settings are written only when at least one language is ticked and some flag differs
			// from its starting value.
			if (c > 0 && chg) {
				App.settings.setLangs(b.toString());
				App.saveSettings();
				App.meteor.sendProfileInfo(4);
			}
		}
	}

	private void refreshchecks()
	{
		state.rechecks = true;
		state.selc = 0;
		SmoothCheckBox lastcb = null;
		for (Lang q : lss) {
			SmoothCheckBox cb = q.chb!=null ? (SmoothCheckBox) q.chb.get() : null;
			if (cb != null) {
				if (cb.isChecked() != q.newselected) {
					// In pick mode, boxes being unticked get false as the second argument, and
					// every other change gets true.
					if (state.par!=null && !q.newselected)
						cb.setChecked(q.newselected, false);
					else
						cb.setChecked(q.newselected, true);
				}
				if (q.newselected)
					lastcb = cb;
				cb.setEnabled(true);
			}
			if (q.newselected)
				state.selc++;
		}
		// the last remaining selected language can't be unchecked
		if(state.par==null && state.selc == 1 && lastcb!=null)
			lastcb.setEnabled(false);
		state.rechecks = false;
		revisb();
	}

	private void revisb()
	{
		// Icon 0 shows when every language is ticked and reduces the choice to one; icon 1 shows
		// when any is unticked and ticks them all.
		ui.toolbar.showRiteIcon(0,  lss!=null && state.selc == lss.length);
		ui.toolbar.showRiteIcon(1,  lss!=null && state.selc < lss.length);
	}


	@Override
	protected View buildView(LayoutInflater inflater, ViewGroup container)
	{
		App.hideKeyboard();
		setHasOptionsMenu(true);

		ui = FragListlangsBinding.inflate(inflater, container, false);
		ui.lv.setDivider(null);
		ui.lv.setDividerHeight(0);

		ui.toolbar.setTitle(App.gets(R.string.profile_langs_title), true);
		final ListLangs langs = this;
		ui.toolbar.initBack(() -> {
			langs.onBackPressed();
		});
		ui.toolbar.setRiteIconScale(0.6f);
		ui.toolbar.initRiteIcons(
				Consts.dp5,
				new Drawable[]{
						App.getResDrawable(R.drawable.ic_lang_selected),
						App.getResDrawable(R.drawable.ic_lang_nsel)
				},
				(v, i) -> {
					if (i == 0) {
						// keep only the system language, or English if it isn't listed
						for (Lang q : lss)
							q.newselected = false;
						String syslng = App.tr.syslng;
						Lang enq = null;
						// "en" is kept as a fallback, but a match on the system language replaces
						// it and ends the search.
						for (Lang q : lss) {
							if (q.code.equals("en"))
								enq = q;
							if (q.code.equals(syslng)) {
								enq = q;
								break;
							}
						}
						if (enq != null)
							enq.newselected = true;
					} else if (i == 1) {
						for (Lang q : lss)
							q.newselected = true;
					}
					refreshchecks();
				}
		);
		revisb();

		if(state.par!=null)
			ui.toolbar.setTitle(App.gets(state.par.title), true);

		refresh();
		refreshchecks();
		return ui.getRoot();
	}

	@Override
	public boolean doBack()
	{
		save();
		return super.doBack();
	}

	@Override
	public void onPause()
	{
		save();
		super.onPause();
	}

	class Adapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Adds a spacer row at the top and a shadow row at the bottom, so 5 languages give 7
			// rows, with rows 1 to 5 mapping to lss[0] to lss[4].
			return 2 + (lss != null ? lss.length : 0);
		}

		@Override
		public Object getItem(int position)
		{
			return (lss == null || position == 0 || getCount() - 1 == position) ? null : lss[position - 1];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			return (position == 0 || getCount() - 1 == position) ? -2 : 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position == 0) {
				View v = new View(CoreApp.ca());
				v.setMinimumHeight(Consts.DpToPix(16));
				return v;
			}
			if (getCount() - 1 == position) {
				LinearLayout ll = new LinearLayout(CoreApp.ca());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setMinimumHeight(Consts.DpToPix(16));

				View v = new View(CoreApp.ca());
				v.setBackground(App.getResDrawable(R.drawable.gradient_shadow));
				ll.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Consts.dp5));

				return ll;
			}

			int r = position - 1;
			final Lang lng = lss[r];
			View rv = convertView;
			if (rv == null) {
				LayoutInflater inflater = CoreApp.ca().getLayoutInflater();
				rv = inflater.inflate(R.layout.lang_item, null);
			}
			TextView txt = rv.findViewById(R.id.text);
			txt.setText(lng.getText());
			final TextView ftxt = txt;

			SmoothCheckBox chb = rv.findViewById(R.id.checkbox);
			chb.setClickable(false);
			chb.setChecked(lng.newselected, false);
			// In pick mode, ticking clears every other flag, stores the code and, 100 ms later,
			// saves and goes back; the box's own flag is then set from isChecked.
			chb.setOnCheckedChangeListener((SmoothCheckBox cb, boolean isChecked) -> {
				if (state.rechecks)
					return;
				if(state.par!=null) {
					for (Lang q : lss)
						q.newselected = false;
					state.par.cur = lss[r].code;
					CallProxy.post(100, () -> {
						save();
						CoreApp.ca().back();
					});
				}
				lss[r].newselected = isChecked;
				refreshchecks();
			});
			final SmoothCheckBox fchb = chb;

			LinearLayout ll = (LinearLayout) rv;
			View clickarea = ll.getChildAt(0);

			if(state.par!=null && Bench.same(state.par.nosel,lng.code)) {
				chb.setEnabled(false);
				ftxt.setTextColor(0xFFA6B2BC);
			} else {
				chb.setEnabled(true);
				ftxt.setTextColor(0xFFFFFFFF);
			}

			// The checkbox itself is not clickable, so taps land here; pick mode only ever ticks,
			// while profile mode toggles the box unless it is disabled.
			clickarea.setOnClickListener((View v) -> {
				if(state.par!=null) {
					if(Bench.same(state.par.nosel,lng.code))
						return;
					if (!fchb.isChecked())
						fchb.setChecked(true,true);
				}else if (fchb.isEnabled())
					fchb.setChecked(!fchb.isChecked(),true);
			});

			// A recycled checkbox can still be referenced by the language that last used it;
			// unlinking it stops refreshchecks from setting it for the wrong language.
			for (Lang q : lss)
				if (q != lng && q.chb != null && q.chb.get() == fchb)
					q.chb = null;
			lng.chb = new WeakReference<>(fchb);

			// Same rule as in refreshchecks, applied to rows built after it ran.
			if(state.par==null && state.selc == 1 && lng.newselected)
				fchb.setEnabled(false);

			return rv;
		}
	}

	/**
	 * Opens the list in pick mode; onselect receives the chosen code, or null when the chosen code
	 * is two spaces.
	 */
	public static void select(int title, final String cur, String nosel, Interfaces.StringResult onselect)
	{
		CoreApp.ca().toFrag(ListLangs.class, new SelPar(title,cur, nosel,onselect));
	}
}
