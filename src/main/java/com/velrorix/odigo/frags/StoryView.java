/*
 * Shows stories one per page in a SimpleViewPager, with one extra end page after the last story,
 * and drives the surrounding avatar, description, action buttons, edit bar, publish bar and filter
 * from whichever story is current. The State object keeps the list, the edit snapshot and the
 * gradient blend bookkeeping across view rebuilds. On each page change, edit or update,
 * prepareCtlsBools turns the current story into visibility flags and applyCtlsBools then animates
 * the views to match, so the two run in that order. Pages are built and refreshed through the
 * buildPage and signalToPage callbacks, and more stories are fetched through App.meteor as the
 * user nears the end. Story changes go out with the 0x400000 bit, and globalEvent also handles
 * that bit.
 */
package com.velrorix.odigo.frags;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.Res;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.ctls.ChatView;
import com.velrorix.odigo.ctls.TagView;
import com.velrorix.odigo.databinding.FragStoryviewBinding;
import com.velrorix.odigo.databinding.StoryBinding;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.BMenu;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.FragScroller;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class StoryView extends F<StoryView.State> implements SimpleViewPager.PageProcessor {
	/**
	 * The page-selected handler calls reload(pos+1) once pos is at least size minus this value.
	 * With 10 stories loaded, selecting index 5 or any later index starts a fetch. PRELOAD_LIMIT
	 * is the count requested from every fetch.
	 */
	static final int PRELOAD_BEFORE_END=5;
	static final int PRELOAD_LIMIT=10;

	/**
	 * The negative modes are handled specially. showReset fills the end page only for mode<0 with
	 * no friend set, and prepareState rewrites MODE_EDIT to MODE_VIEW with need_publish set.
	 */
	public static final int MODE_EDIT=-2;
	public static final int MODE_VIEW=-1;
	public static final int MODE_MYSTORS=0;
	public static final int MODE_FAVORS=1;
	public static final int MODE_FRIENDS=2;
	public static final int MODE_VIEW_ONE=-3;

	FragStoryviewBinding ui;
	/**
	 * ava_cur and ava_next point at ui.ava1 and ui.ava2 and swap roles at the end of every avatar
	 * flip in animateAvaTo.
	 */
	ImageView ava_cur;
	ImageView ava_next;

	/**
	 * Views of the page last passed through setupText. tryPublish shakes them to point at a field
	 * that fails validation.
	 */
	View curtitle;
	View curtext;
	View curcatsel;

	/**
	 * nylava holds the bitmap loaded from the ava.jpg asset, so later fallbacks can reuse it
	 * without loading again. avaFallbackShown marks that the pending asset load should still be
	 * applied to the image view when it finishes.
	 */
	Bitmap nylava;
	boolean avaFallbackShown=false;

	/**
	 * info shows the loading text. globalEvent checks info.active() before reloading after a
	 * reconnect.
	 */
	InfoText info;
	boolean loading=false;

	FragScroller fragScroller=new FragScroller();

	/**
	 * Set by loading(). The next addlist reads it to keep the user on the current page by copying
	 * current into topage.
	 */
	boolean loading_mode=false;

	/**
	 * Ids of stories already reported through App.meteor.storyHook. It stops a second report of
	 * the same story, and makeExclude leaves these ids out. The reset button on the end page
	 * clears it.
	 */
	HashSet<String> seen=new HashSet<>();

	/**
	 * While true, the next show() also sets the avatar, the button states, the description and the
	 * gradient. show() clears it, and signalToPage sets it again on every SIGNAL_REFRESH.
	 */
	boolean firsttime=true;

	/**
	 * Snapshot of an avatar target for the flip animation. anonicon is the story itself when it is
	 * anonymous, so two anonymous stories compare as different even with equal avatars.
	 */
	static class AvaTag
	{
		Avas.Ava ava;
		Data.Story anonicon;
		boolean left;
		Data.Story owner;
		/**
		 * Copies the avatar, the anonymity marker and the flip direction from the story. owner is
		 * what the animation code tests for null to see whether the slot is empty.
		 */
		private void set(Data.Story story, boolean left)
		{
			owner=story;
			ava=story.userAva;
			anonicon=story.anon?story:null;
			this.left=left;
		}
	}

	/**
	 * curava is what is on screen, animto is the flip in progress, and nextava is a target queued
	 * while a flip is running. owner==null marks a slot as unused.
	 */
	AvaTag curava=new AvaTag();
	AvaTag animto=new AvaTag();
	AvaTag nextava=new AvaTag();

	/**
	 * Two-state slide for the options button and the filter button. Going 0 to 1 shows opts and
	 * slides both in from the right by the filter width plus dp10 over 300 ms. Going 1 to 0 slides
	 * them out, hides opts and puts the filter back at zero offset, so the filter can stay visible
	 * on its own. endOfAnim must be called on every path so the animator can take its next state.
	 */
	Anim.StateAnimator optstate=new Anim.StateAnimator(0)
	{
		@Override
		public void animate(int from, int to)
		{
			if(from==0&&to==1)
			{
				int off0=ui.filter.getLayoutParams().width+Consts.dp10;

				ui.filter.setTranslationX(off0);

				ui.opts.setVisibility(View.VISIBLE);

				Anim.animate(off0, 0, 300, 1, (t, b)->
				{
					ui.opts.setTranslationX(t);
					ui.filter.setTranslationX(t);
					if(b)
						endOfAnim();
				});
			}
			if(from==1&&to==0)
			{
				// Options already hidden means there is nothing to animate, so the transition
				// finishes at once.
				if(ui.opts.getVisibility()==View.GONE)
				{
					endOfAnim();
					return;
				}
				Anim.animate(0, ui.filter.getLayoutParams().width+Consts.dp10, 300, 0, (t, b)->
				{
					ui.opts.setTranslationX(t);
					ui.filter.setTranslationX(t);
					if(b)
					{
						ui.opts.setVisibility(View.GONE);
						ui.filter.setTranslationX(0);
						endOfAnim();
					}
				});
			}
		}
	};

	/**
	 * mutate() gives this drawable its own state, so the black tint set in the initializer does
	 * not change other uses of ic_cross.
	 */
	Drawable crossicon=App.getResDrawable(R.drawable.ic_cross).mutate();

	{
		crossicon.setTint(0xff000000);
	}

	/**
	 * Three drawables are built from one gradient: the full background, plus a top mask and a
	 * bottom mask used as images over the content.
	 */
	public static class BGCache
	{
		public Graphics.GradientDrawable bg=null;
		public Graphics.GradientDrawable bgmt=null;
		public Graphics.GradientDrawable bgmb=null;
	}

	/**
	 * Each gradient maps to a SoftReference, so the garbage collector may drop the drawables under
	 * memory pressure, and getBG then builds them again.
	 */
	HashMap<Graphics.Gradient, SoftReference<BGCache>> cache=new HashMap<>();

	/**
	 * Returns the cached set when the reference is still alive. Otherwise it stores a new BGCache
	 * first and then fills it. Both masks are derived from res.bg through setMaskMode, with 60dp
	 * and 0 for the top mask and 0 and 130dp for the bottom mask.
	 */
	public final BGCache getBG(Graphics.Gradient g)
	{
		BGCache res;

		SoftReference<BGCache> ref=cache.get(g);

		if(ref!=null)
			res=ref.get();
		else
			res=null;

		if(res!=null)
			return res;

		cache.put(g, new SoftReference<>(res=new BGCache()));

		res.bg=g.buildDrawable(0);
		res.bgmt=g.buildDrawable(0);
		res.bgmt.setMaskMode(res.bg, Consts.DpToPix(60), 0, Consts.dp40);
		res.bgmb=g.buildDrawable(0);
		res.bgmb.setMaskMode(res.bg, 0, Consts.DpToPix(130), Consts.dp40);

		return res;
	}


	public StoryView()
	{
		// The mask passed up combines the same three event bits that globalEvent tests.
		super(0x400000|0x20000|0x8000000);
	}

	Drawable favored_now;
	Drawable favor_add;

	{
		// Mutated copies of the two favourite icons; setFavor swaps between them.
		favored_now=App.getResDrawable(R.drawable.ic_button_favorite).mutate();
		favor_add=App.getResDrawable(R.drawable.ic_button_add_to_favorites).mutate();
	}

	/**
	 * Clears every control flag except back, which returns to true. Both prepareCtlsBools and the
	 * blank-page signal start from this baseline.
	 */
	private void resetBools()
	{
		state.draft=false;
		state.hidden=false;
		state.filter=false;
		state.options=false;
		state.edit=false;
		state.del=false;
		state.buttons=false;
		state.storytitle=false;
		state.save=false;
		state.cross=false;
		state.back=true;

		state.emos=false;
		state.wastime=false;
		state.publish=false;
		state.anongalka=false;
	}

	// story states: 0 - published, 1 - hidden, 2 - draft, 3 - blocked
	private void prepareCtlsBools(Data.Story story)
	{
		// Three cases follow from the current story. need_publish shows only the publish bar. A
		// story being edited swaps the back arrow for the cross and shows save. Any other story
		// gets flags by its state code. For example, an own draft that is publicable gets publish
		// and draft set with edit off, while a non-publicable own draft gets edit instead of
		// publish.
		resetBools();

		if(story!=null)
		{
			state.storytitle=true;

			if(state.need_publish)
			{
				state.publish=true;
			} else if(state.story_edit==story)
			{
				state.back=false;
				state.cross=true;

				state.save=true;
			} else
			{
				state.wastime=true;
				state.emos=true;

				// A blocked story shows only the delete block, and only to its owner. Every other
				// state gets the options button.
				if(story.getState()==3)
					state.del=story.isMine();
				else
					state.options=true;

				if(story.getState()==0)
					state.buttons=true;
				else if(story.getState()==2)
				{
					state.edit=!story.publicable()&&story.isMine();
					state.publish=!state.edit&&story.isMine()&&story.publicable();
					state.draft=story.isMine();
					state.buttons=!story.isMine();
					state.anongalka=story.anon;
				} else if(story.getState()==1)
				{
					state.edit=story.isMine();
					state.hidden=story.isMine();
				}

				// The filter button stays visible while a filter is active, or in the plain
				// category view when not browsing a friend's stories.
				if(isFiltering()||(state.list.mode==MODE_VIEW&&state.forfriend==null))
				{
					state.filter=true;
				}
			}
		} else
		{
			// With no story, which is the end page, the filter is offered whenever a filter is
			// active or the list has stories, so the filter can still be changed or cleared.
			state.options=false;

			state.filter=isFiltering()||!state.list.isEmpty();
		}
	}

	/**
	 * First sets the publish-related views and the back and cross buttons at once. Then it
	 * collects the sliding views with their targets, drops those already in place, and animates
	 * the rest together over 300 ms. Options go through optstate. The edit description is filled
	 * last, based on whether the story is a draft or hidden.
	 */
	private void applyCtlsBools(StoryBinding sb)
	{
		if(sb!=null)
		{
			sb.emos.setVisibility(state.emos?View.VISIBLE:View.GONE);
		}
		ui.send.setVisibility(state.publish?View.VISIBLE:View.GONE);
		ui.ruleslink.setVisibility(state.publish?View.VISIBLE:View.GONE);
		ui.sendopt.setVisibility(state.publish?View.VISIBLE:View.GONE);

		if(state.publish)
		{
			// Makes the whole rules text one underlined link that opens the stories_rules help.
			// The touch listener forwards events to Utils.onTouch so the span can receive taps.
			SpannableStringBuilder sb2=new SpannableStringBuilder(App.gets(R.string.stories_creating_rules_link));
			sb2.setSpan(new Utils.LinkSpan(()->com.velrorix.odigo.uispecial.I.showHelp("stories_rules"), -1), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb2.setSpan(new UnderlineSpan(), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ui.ruleslink.setText(sb2);
			ui.ruleslink.setOnTouchListener((v, ev)->Utils.onTouch(v, ev));
			ui.ruleslink.setVisibility(View.VISIBLE);
		} else ui.ruleslink.setVisibility(View.GONE);

		ui.leftarrow.setVisibility(state.back?View.VISIBLE:View.GONE);
		ui.cross.setVisibility(state.cross?View.VISIBLE:View.GONE);

		ArrayList<ViewHiderShower> lst=new ArrayList<>();

		// Views created with top=true move downward off screen when hidden. avablock and desc use
		// top=false and move upward instead.
		lst.add(new ViewHiderShower(ui.buttons, state.buttons, true));
		lst.add(new ViewHiderShower(ui.save, state.save, true));
		lst.add(new ViewHiderShower(ui.send, state.publish, true));
		lst.add(new ViewHiderShower(ui.ruleslink, state.publish, true));
		lst.add(new ViewHiderShower(ui.sendopt, state.publish, true));
		lst.add(new ViewHiderShower(ui.editblock, state.edit, true));
		lst.add(new ViewHiderShower(ui.delblock, state.del, true));

		lst.add(new ViewHiderShower(ui.avablock, state.storytitle, false));
		lst.add(new ViewHiderShower(ui.desc, state.storytitle, false));

		// Walks backward so a removal at i does not disturb the indexes still to be checked.
		for(int i=lst.size()-1; i>=0; i--)
			if(lst.get(i).noAction())
				Bench.removeFast(lst, i);

		if(lst.size()>0)
		{
			Anim.animate(0, 1, 300, 1, (t, b)->
			{
				for(ViewHiderShower vhs:lst)
					vhs.animate(t);
			});
		}


		optstate.toState(state.options?1:0);

		ui.filter.setVisibility(state.filter?View.VISIBLE:View.GONE);

		if(state.edit)
		{
			if(state.draft)
				draft_edit_desc();
			if(state.hidden)
				hidden_edit_desc();
		}

		if(state.publish)
			ui.anon.setChecked(state.anongalka);

	}

	/**
	 * Stores the filter in state even before the view exists. Once ui is built, it animates the
	 * count badge and the icon offset from their current values toward the target. An active
	 * filter shows the count and shifts the icon by -dp5 and +dp5; no filter fades the count and
	 * returns the icon to zero. Starting from the current values lets a quick reversal continue
	 * smoothly.
	 */
	private void setFilter(Data.StoryTag[] cur)
	{
		state.filter1=cur;

		if(ui==null)
			return;

		if(isFiltering())
		{
			ui.fcount.setText(""+cur.length);

			float a0=ui.fcount.getAlpha();
			float x0=ui.ficon.getTranslationX();
			float y0=ui.ficon.getTranslationY();
			Anim.animate(0, 1, 300, (t, b)->
			{
				ui.fcount.setAlpha(Bench.lerpFloat(a0, 1, t));

				ui.ficon.setTranslationX(Bench.lerpFloat(x0, -Consts.dp5, t));
				ui.ficon.setTranslationY(Bench.lerpFloat(y0, Consts.dp5, t));
			});
		} else
		{
			float a0=ui.fcount.getAlpha();
			float x0=ui.ficon.getTranslationX();
			float y0=ui.ficon.getTranslationY();
			Anim.animate(0, 1, 300, (t, b)->
			{
				ui.fcount.setAlpha(Bench.lerpFloat(a0, 0, t));

				ui.ficon.setTranslationX(Bench.lerpFloat(x0, 0, t));
				ui.ficon.setTranslationY(Bench.lerpFloat(y0, 0, t));
			});
		}
	}

	/**
	 * A null or zero-length filter means no filtering.
	 */
	private boolean isFiltering()
	{
		return state.filter1!=null&&state.filter1.length>0;
	}

	private Data.StoryTag[] getFilter()
	{
		return state.filter1;
	}

	/**
	 * Wraps the id and JSON in an UpdateStory and sends it through G.get().summon with the
	 * 0x400000 bit. globalEvent applies JSON updates of this kind to matching stories.
	 */
	public static void update(String sid, JSONObject object)
	{
		G.get().summon(0x400000, new UpdateStory(sid, object));
	}

	/**
	 * Wraps a message id and story id and sends them with the 0x400000 bit.
	 */
	public static void updateComment(String mid, String sid)
	{
		G.get().summon(0x400000, new UpdateComment(mid, sid));
	}

	/**
	 * The loaded stories, plus the index of the current page and a mode. current may equal size(),
	 * which is the end page. ebar is stored from storiesGet results and read by showReset. The
	 * default mode -1 is MODE_VIEW.
	 */
	public static class StoriesList
	{
		ArrayList<Data.Story> lst;
		int current;
		int mode=-1;

		boolean ebar;

		private StoriesList()
		{
		}

		private StoriesList(int mode)
		{
			this.mode=mode;
		}

		/**
		 * Replaces the list with a new empty one rather than clearing it in place, and moves back
		 * to index 0.
		 */
		final void clear()
		{
			current=0;
			lst=new ArrayList<>();
		}

		/**
		 * A single-story list. buildView turns paging off for MODE_VIEW_ONE.
		 */
		public static StoriesList one(Data.Story story)
		{
			StoriesList sl=new StoriesList();
			sl.clear();
			sl.lst.add(story);
			sl.mode=MODE_VIEW_ONE;
			return sl;
		}

		public static StoriesList friends()
		{
			return new StoriesList(MODE_FRIENDS);
		}

		/**
		 * prepareState turns this MODE_EDIT list into MODE_VIEW with the story held in story_edit
		 * and need_publish set.
		 */
		public static StoriesList edit(Data.Story story)
		{
			StoriesList sl=new StoriesList();
			sl.clear();
			sl.lst.add(story);
			sl.mode=MODE_EDIT;
			return sl;
		}

		/**
		 * Keeps the caller's list object itself rather than a copy. current comes from indexOf, so
		 * it is -1 when curs is not in the list.
		 */
		public static StoriesList fromList(ArrayList<Data.Story> lst, Data.Story curs, int mode)
		{
			StoriesList sl=new StoriesList();
			sl.lst=lst;
			sl.current=lst.indexOf(curs);
			sl.mode=mode;
			return sl;
		}

		/**
		 * Both getters go through Bench.getItemSafe. buildPage and signalToPage treat a null from
		 * get as the end page.
		 */
		final Data.Story getCur()
		{
			return Bench.getItemSafe(lst, current);
		}

		final Data.Story get(int i)
		{
			return Bench.getItemSafe(lst, i);
		}

		final boolean isEmpty()
		{
			return lst==null||lst.isEmpty();
		}

		final int size()
		{
			return lst==null?0:lst.size();
		}
	}

	/**
	 * Holds the selection made in the filter picker. changed flattens both filters into string
	 * lists through Data.CatsAndTags.flush and compares them first by size and then position by
	 * position, treating null as empty.
	 */
	static class FilterCheck
	{
		Data.StoryTag[] curf;

		FilterCheck(Data.StoryTag[] curf)
		{
			this.curf=curf;
		}

		final boolean changed(Data.StoryTag[] cur)
		{
			ArrayList<String> l0=new ArrayList<>();
			ArrayList<String> l1=new ArrayList<>();

			if(curf!=null)
				Data.CatsAndTags.flush(curf, l0);
			if(cur!=null)
				Data.CatsAndTags.flush(cur, l1);

			if(l0.size()!=l1.size())
				return true;
			int size=l0.size();
			for(int idx=0; idx<size; idx++)
			{
				if(!l0.get(idx).equals(l1.get(idx)))
					return true;
			}

			return false;
		}
	}

	/**
	 * DELETE and HIDE match the codes onChState receives from delStory (0) and the hide menu item
	 * (1). PUBLISH is sent by publish() after a successful publish.
	 */
	public static class StoryState
	{
		String sid;
		int state;

		public static final int DELETE=0;
		public static final int HIDE=1;
		public static final int PUBLISH=2;

		StoryState(String sid, int state)
		{
			this.sid=sid;
			this.state=state;
		}
	}

	/**
	 * Lives across view rebuilds, since prepareState creates it only when none exists. The
	 * constructor requests categories and tags through App.meteor, and catntags stays null until
	 * that callback runs.
	 */
	static class State
	{
		boolean draft;
		boolean hidden;
		boolean filter;
		boolean options;
		boolean edit;
		boolean del;
		boolean buttons;
		boolean storytitle;
		boolean save;
		boolean cross;
		boolean back=true;

		boolean emos;
		boolean wastime;
		boolean publish;
		boolean anongalka;

		Data.CatsAndTags catntags;
		Data.Story story_edit;
		String oldTitle;
		String oldText;
		String[] oldTags;
		Data.StoryCat oldCat;

		/**
		 * blendbgrom is the gradient on screen, blendbgto is the target of a running blend, and
		 * blendnext queues one further target. setGradient reads them together.
		 */
		Graphics.Gradient blendbgrom;
		Graphics.Gradient blendbgto;
		Graphics.Gradient blendnext;
		boolean need_publish;
		StoriesList list=null;
		Data.Friend forfriend;
		Data.StoryCat view_cat;
		Data.StoryTag[] filter1=null;
		/**
		 * bip makes sure only one automatic back is posted. datarcvd shows whether any data has
		 * arrived. allowback lets the friend modes leave from the end page only after a story page
		 * has been selected.
		 */
		boolean bip=false;
		boolean datarcvd=false;
		boolean allowback=false;
		/**
		 * prevpage gives the avatar flip direction. topage is a page to select once pages exist,
		 * or -1 when none is pending.
		 */
		int prevpage=0;
		int topage=-1;

		/**
		 * The last values shown on the buttons, kept so repeated calls can skip redundant redraws.
		 */
		int curvote=-1;
		int curmsgc=0;
		boolean curfavor=false;
		Graphics.Gradient defaultg=new Graphics.Gradient(0xff808080, 0xff808080);
		int curviews=-1;

		State()
		{
			App.meteor.getStoriesTagsAndCats(cc->catntags=cc);
		}
	}

	/**
	 * Builds State only once. The argument type picks the source: a Friend gets an empty list and
	 * forfriend set; a StoriesList is used as given, with its current page kept when it already
	 * has stories; a StoryCat gets an empty list with that category and its saved filter. Any
	 * other argument leaves list null, and buildView then posts a back.
	 */
	@Override
	protected State prepareState(State s, Object arg)
	{
		if(s==null)
		{
			s=new State();

			if(arg instanceof Data.Friend)
			{
				if(s.list==null)
				{
					s.list=new StoriesList();
					s.list.clear();
				}
				s.forfriend=(Data.Friend)arg;
			} else if(arg instanceof StoriesList)
			{
				s.list=(StoriesList)arg;
				if(!s.list.isEmpty())
				{
					s.datarcvd=true;
					s.topage=s.list.current;
				}

				// An edit list becomes a publish session for its only story.
				if(s.list.mode==MODE_EDIT)
				{
					s.list.mode=MODE_VIEW;
					s.story_edit=s.list.get(0);
					s.need_publish=true;
				}
			} else if(arg instanceof Data.StoryCat)
			{
				s.list=new StoriesList();
				s.list.clear();
				s.view_cat=(Data.StoryCat)arg;
				s.filter1=s.view_cat.filter;
			}
		}
		return s;
	}

	/**
	 * With the all-categories entry, it returns the viewtag of every loaded category in catntags
	 * order, for example three values for three categories. Otherwise it returns just the selected
	 * category's viewtag. Needs catntags to be loaded.
	 */
	private int[] makeHashes()
	{
		if(state.view_cat.allcats)
		{
			int[] res=new int[state.catntags.cats.length];
			int idx=0;
			for(Data.StoryCat story_cat : state.catntags.cats)
				res[idx++]=story_cat.viewtag;
			return res;
		} else
		{
			return new int[] {state.view_cat.viewtag};
		}
	}

	/**
	 * Returns null when this fragment is not the one shown or the story is no longer current, so
	 * late callbacks write nothing. Otherwise it returns the anonymous label or the author's
	 * login.
	 */
	private String getStoryTitle(Data.Story story)
	{
		if(!CoreApp.ca().isFrag(StoryView.class)) return null;
		if(state==null||state.list.getCur()!=story) return null;
		return story.anon?App.gets(R.string.stories_status_anon):story.userLogin;
	}

	/**
	 * Builds the line from an optional gender icon, an age and the publish time, joined by " | ".
	 * Equal age bounds print exactly. Different bounds print their midpoint with a tilde, so
	 * bounds 20 and 24 give ~22. It returns null when the story is not current or has no creation
	 * time.
	 */
	private CharSequence getStoryInfo(Data.Story story)
	{
		if(!CoreApp.ca().isFrag(StoryView.class)) return null;
		if(state==null) return null;
		Data.Story cur=state.list.getCur();
		if(cur!=story) return null;
		if(story.crtime<=0) return null;

		SpannableStringBuilder sb2=new SpannableStringBuilder();

		int gender=cur.getGender();
		if(gender!=0)
		{
			// A zero-width space and a space form a two-character run, and the span replaces index
			// 1 with the gender icon.
			sb2.append("\u200b ");
			sb2.setSpan(new Graphics.DrawableSpan2(gender==2?R.drawable.ic_sign_female:R.drawable.ic_sign_male, 0, Math.round(Consts.SpToPix(14)), true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		int age0=cur.getUserAge0();
		if(age0>0)
		{
			int l=sb2.length();
			int age1=cur.getUserAge1();
			if(l>0)
				sb2.append(" | ");
			if(age1==age0)
				sb2.append(Utils.makeYears(age0));
			else
				sb2.append('~').append(Utils.makeYears((age0+age1)/2));
		}

		if(sb2.length()>0)
			sb2.append(" | ");

		// Passes trefresher along with the creation time to Utils.maketimewas.
		sb2.append(Utils.maketimewas(story.crtime, trefresher, R.string.stories_published));

		return sb2;
	}

	/**
	 * The first half of the animation squashes scaleY from 1 to 0. The second half sets the new
	 * text and grows it back, so the swap happens while the text is flat. The end forces scale 1.
	 */
	Anim.StringDataAnimator wasTimeAnimator=new Anim.StringDataAnimator()
	{
		@Override
		public void rslt(float t, boolean b)
		{
			if(t<0.5f)
			{
				ui.wastime.setScaleY(Bench.lerpFloat(1, 0, t*2));
			} else
			{
				ui.wastime.setText(chars(animTo));
				ui.wastime.setScaleY(Bench.lerpFloat(0, 1, (t-0.5f)*2));
			}
			if(b)
				ui.wastime.setScaleY(1);
		}
	};

	Anim.TextAnimator textAnimator=null;
	Runnable trefresher=null;

	/**
	 * Reuses one TextAnimator for the login line and only retargets it. In publish mode the time
	 * line is hidden. Otherwise any posted refresher is cancelled before a new one is made. The
	 * new one clears itself to null once getStoryInfo returns null, as happens after the story
	 * stops being current.
	 */
	private void setDesc(Data.Story story)
	{
		if(textAnimator==null)
			textAnimator=new Anim.TextAnimator(Anim.makeTextAcceptor(ui.login), getStoryTitle(story), ui.desc.getWidth());
		else
			textAnimator.setText(getStoryTitle(story), ui.desc.getWidth());

		if(state.need_publish)
			ui.wastime.setVisibility(View.GONE);
		else
		{
			ui.wastime.setVisibility(View.VISIBLE);

			if(trefresher!=null)
				CallProxy.unpost(trefresher);

			trefresher=()->
			{
				CharSequence cs=getStoryInfo(story);
				if(cs!=null)
					wasTimeAnimator.animateTo(cs, 300);
				else
					trefresher=null;
			};

			trefresher.run();
		}
	}

	/**
	 * Null never counts as a match, so a missing avatar on either side always starts a flip.
	 */
	private static boolean sameAva(Avas.Ava a0, Avas.Ava a1)
	{
		if(a0==null||a1==null)
			return false;
		return a0.equals(a1);
	}

	/**
	 * Anonymous stories get a bitmap generated from the story, and the view tag is cleared. Other
	 * stories load the user avatar, or ava404 when there is none. When loadTo returns false, the
	 * cached nylava bitmap is shown, or the ava.jpg asset is loaded once and stored in nylava.
	 */
	private void setAva(ImageView imv, Data.Story story)
	{
		if(story.anon)
		{
			imv.setImageBitmap(story.buildAnonAva(ChatView.constHdrAvaHeight));
			imv.setTag(null);
			return;
		}

		avaFallbackShown=false;

		Avas.Ava ava=(story!=null && story.userAva!=null)?story.userAva:RuntimeStorage.avas.ava404();
		if(!ava.loadTo(-1, ChatView.constHdrAvaHeight, true, imv, (loaded, fallback)->
		{
			if(fallback!=null)
				avaFallbackShown=false;
		}))
		{
			if(nylava!=null)
			{
				imv.setImageBitmap(nylava);
			} else
			{
				avaFallbackShown=true;
				ImageProc.load("file:///android_asset/ava.jpg", ChatView.constHdrAvaHeight, true, (request, bmp)->
				{
					nylava=bmp;
					if(avaFallbackShown)
					{
						imv.setImageBitmap(bmp);
						avaFallbackShown=false;
					}
				});
			}
		}
	}

	/**
	 * Opens BigText to edit the title (mode 0) or the text (any other mode). r receives the
	 * accepted text.
	 */
	private void edit(Data.Story story, int mode, String text, Interfaces.StringResult r)
	{
		CoreApp.ca().toFrag(BigText.class, new BigTextParams(story, mode, text, r));
	}

	/**
	 * A title must be 5 to 200 characters and a text 20 to 5000, the same bounds tryPublish
	 * checks. The text background is built from the story's category gradient, so story.cat must
	 * be set.
	 */
	static class BigTextParams extends BigText.Params
	{
		Interfaces.StringResult r;
		String text;

		BigTextParams(Data.Story story, int mode, String text, Interfaces.StringResult r)
		{
			super(App.gets(mode==0?R.string.stories_creating_title:R.string.stories_creating_text), text, 200);
			this.r=r;

			if(mode==0)
			{
				MINLEN=5;
				MAXLEN=200;
				hint=App.gets(R.string.stories_title_placeholder);
				hintcolor=0xffffffff;
			} else
			{
				MINLEN=20;
				MAXLEN=5000;
				hint=App.gets(R.string.stories_text_placeholder);
				hintcolor=0xffffffff;
			}
			customtext=App.gets(R.string.stories_done_button);
			customclick=()->run();
			gravity=Gravity.CENTER;

			textbg=story.cat.getGradient().buildDrawable(0);
		}

		@Override
		public void put(String text, int action)
		{
			this.text=text;

			if(text.length()<MINLEN||action!=2)
				return;

			r.rslt(this.text);
		}
	}

	/**
	 * One chip class has three roles: a view counter (views set), a story tag (bytag set), or the
	 * entry that opens the tag picker (neither set, keyed by the fragment's ui). getId returns the
	 * same objects that refreshTags passes to findAddTag, so each chip is reused across refreshes.
	 * rm marks the chip for removal.
	 */
	class Tag extends TagView.Tag
	{
		boolean rm=false;
		Data.Story views;
		Data.StoryTag bytag;

		Tag()
		{
		}

		Tag(Data.Story views)
		{
			this.views=views;
		}

		Tag(Data.StoryTag bytag)
		{
			this.bytag=bytag;
		}

		@Override
		protected Object getId()
		{
			return views!=null?views:bytag!=null?bytag:StoryView.this.ui;
		}

		@Override
		protected boolean needRemove()
		{
			return rm;
		}

		@Override
		protected CharSequence getText()
		{
			CharSequence res=null;
			if(views!=null)
			{
				// A zero-width space plus two spaces before the count. The span at index 1
				// replaces the first space with the views icon.
				SpannableStringBuilder ssb=new SpannableStringBuilder("\u200b  "+views.views);
				ssb.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_views, 0, Math.round(Consts.SpToPix(16)), true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				res=ssb;
			} else if(bytag!=null)
			{
				res=bytag.getName();
			}
			return res;
		}

		@Override
		protected Drawable getIcon()
		{
			return App.getResDrawable(R.drawable.ic_grid);
		}

		@Override
		protected Drawable getCrossIcon()
		{
			// Chips show a black cross only while a story is being edited.
			return (StoryView.this.state.story_edit!=null)?StoryView.this.crossicon:null;
		}

		@Override
		protected int getParamValue(int key)
		{
			// Overrides a few keys with fixed values and resource colours. Only key 2 differs by
			// role, giving the view counter its own background. Every other key falls through to
			// the superclass.
			switch(key)
			{
				case 0:
					return -16777216;

				case 2:
					return App.getResColor(views!=null?R.color.views_bg:R.color.chat_bg_other);
				case 4:
					return App.getResColor(R.color.chat_bg_self);

				case 5:
					return 14000;

				case 6:
					return Consts.dp20*1000;

				case 10:
					return 0;

				default:
					return super.getParamValue(key);
			}
		}

		/**
		 * Only the picker entry responds, by opening tag selection for the page binding passed in.
		 */
		private void onclick(Object v)
		{
			if(bytag!=null||views!=null)
			{
				return;
			}
			StoryView.this.showTags((StoryBinding)v);
		}
	}

	/**
	 * Mark and sweep. Every chip is marked for removal, the wanted ones are found or added and
	 * unmarked, and invld then drops the rest. Order: the views chip outside edit mode, then the
	 * story's tags, then the picker entry in edit mode. The category label shows the category
	 * name, or the no-category text for drafts and the tag prompt otherwise.
	 */
	private void refreshTags(Data.Story story, TextView cat, TagView tags)
	{
		tags.forEachTag((t)->
		{
			((Tag)t).rm=true;
			tags.setDirty();
		});

		if(story!=null)
		{
			if(cat!=null)
			{
				cat.setVisibility(View.VISIBLE);
				Graphics.GradientDrawable gd=(story.cat!=null?story.cat.getGradient():Data.CatsAndTags.getAllGradient()).buildDrawable(Consts.dp20);
				gd.setRamka(0xffffffff, Consts.dp3/2);
				cat.setBackground(gd);

				if(story.cat!=null&&!story.cat.allcats)
					cat.setText(story.cat.getName());
				else
					cat.setText(App.gets(story.getState()==2?R.string.stories_no_cat:R.string.stories_creating_tags));
			}

			if(state.story_edit==null)
			{
				Tag t=(Tag)tags.findAddTag(story, ()->new Tag(story));
				t.rm=false;

				// A change in the view count marks the chips dirty so the counter text is drawn
				// again.
				if(state.curviews!=story.views)
				{
					state.curviews=story.views;
					tags.setDirty();
				}
			}
			if(story.tags!=null)
			{
				for(Data.StoryTag tag : story.tags)
				{
					Tag t=(Tag)tags.findAddTag(tag, ()->new Tag(tag));
					t.rm=false;
				}
			}

			if(state.story_edit!=null)
			{
				Tag t=(Tag)tags.findAddTag(ui, Tag::new);
				t.rm=false;
			}
		}
		tags.invld(false, true);

	}

	/**
	 * If rendering throws, it retries after 300 ms, but only while that index is still current and
	 * inside the list.
	 */
	private void show(int index, StoryBinding b)
	{
		Data.Story story=(state.list.get(index));

		try
		{
			show(b, story);
		}catch(Exception e)
		{
			CallProxy.post(300, ()->
			{
				if(state.list!=null&&index==state.list.current&&index<state.list.size())
					show(index, b);
			});
		}
	}

	/**
	 * Nothing is reported in publish mode. The viewtag comes from the viewed category, or else
	 * from the story's own category, so story.cat must be set when view_cat is null.
	 */
	private void hook(Data.Story story, boolean now)
	{
		if(state.need_publish||story==null) return;

		hook(story, state.view_cat!=null?state.view_cat.viewtag:story.cat.viewtag, now);
	}

	/**
	 * Reports each story id once. With now set, it reports at once. Otherwise it waits one second
	 * and reports only if this fragment is still active and the story still current, so pages
	 * swiped past quickly are not counted.
	 */
	private void hook(Data.Story story, int viewtag, boolean now)
	{
		if(seen.contains(story.id)) return;

		if(now)
		{
			App.meteor.storyHook(story, viewtag);
			seen.add(story.id);
		} else
		{
			CallProxy.post(1000, ()->
			{
				if(CoreApp.ca().getActiveFrag()!=this) return;
				if(state.list.getCur()!=story) return;

				if(!seen.contains(story.id))
				{
					App.meteor.storyHook(story, viewtag);
					seen.add(story.id);
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		// After returning to this fragment, a delayed report is scheduled again for the current
		// story.
		super.onResume();
		if(state.list!=null)
			hook(state.list.getCur(), false);
	}

	/**
	 * Fills one page from one story. The avatar and description listener reads the current story
	 * at tap time and opens its author's profile, except for own or anonymous stories, stories
	 * without a user id, or in publish mode.
	 */
	private void show(StoryBinding b, Data.Story story)
	{
		b.lastpage.setVisibility(View.GONE);
		b.story.setVisibility(View.VISIBLE);

		hook(story, false);

		refreshTags(story, b.selcat, b.tags);

		View.OnClickListener listener=(v)->
		{
			Data.Story cstory=state.list.getCur();
			if(cstory.isMine()||cstory.anon||cstory.userId==null||state.need_publish) return;

			aAlpha(true);
			Anim.circleZoom(ui.getRoot(), ava_cur, App.getResColor(R.color.commonbutton));
			CoreApp.ca().toFrag(AlienProfile.class, cstory);
		};

		ava_cur.setOnClickListener(listener);
		ui.desc.setOnClickListener(listener);

		if(story!=null)
		{
			if(state.need_publish)
			{
				tempinfo(story.cat, b);
			}

			// Avatar, buttons, description and gradient belong to the whole screen, so they are
			// set only on the first render after a refresh. Page changes update them through the
			// page-selected handler.
			if(firsttime)
			{
				setAva(ava_cur, story);

				// Vote, favourite and comment buttons are only filled for published stories
				// outside publish mode.
				if(!state.need_publish&&story.getState()==0)
				{
					setEmotIcon(story.myVote);
					setFavor(story.favor, !story.isMine());
					setMsgCount(story.msgCount);
				}

				setDesc(story);

				setGradient(story.cat!=null?story.cat.getGradient():Data.CatsAndTags.getAllGradient());

				firsttime=false;
			}

			setupText(b, story);

			if(state.view_cat!=null||!state.need_publish)
			{
				// The nine emoji slots are built once per page, with each icon about a ninth of
				// the screen wide. On a 1080 px screen with dp10 at 30 px that is 1080/9-30 = 90
				// px. Later renders only update the counts.
				if(b.emos.getChildCount()!=9)
				{
					b.emos.removeAllViews();

					int w=Consts.screenWidth()/9-Consts.dp10;

					for(int i=0; i<9; i++)
					{
						LinearLayout lll=new LinearLayout(b.emos.getContext());
						lll.setOrientation(LinearLayout.VERTICAL);
						lll.setGravity(1);

						ImageView ii=new ImageView(b.emos.getContext());
						lll.addView(ii, new LinearLayout.LayoutParams(w, w));
						ii.setImageDrawable(App.getResDrawable(Res.valByIndex("emo_", i)));

						TextView t0=new TextView(b.emos.getContext());
						t0.setTextColor(-1);
						t0.setTextSize(12);
						t0.setText(""+story.getEmojCount(i));
						t0.setGravity(Gravity.CENTER);

						lll.addView(t0, new LinearLayout.LayoutParams(w+Consts.dp10, -2));

						LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2, -2);
						b.emos.addView(lll, lp);
					}
				} else
				{
					for(int i=0; i<9; i++)
					{
						ViewGroup v=(ViewGroup)b.emos.getChildAt(i);
						TextView t=(TextView)v.getChildAt(1);
						t.setText(""+story.getEmojCount(i));
					}
				}
				// Slots with a zero count are hidden.
				for(int i=0; i<9; i++)
				{
					b.emos.getChildAt(i).setVisibility(story.getEmojCount(i)>0?View.VISIBLE:View.GONE);
				}
			}
		}
	}

	/**
	 * A category with a positive day limit shows the temporary-publication notice in hours, so 3
	 * days reads as 72 hours.
	 */
	private void tempinfo(Data.StoryCat cat, StoryBinding b)
	{
		int days=cat.getDay2Hide();
		if(days>0)
		{
			b.tempinfo.setVisibility(View.VISIBLE);
			b.tempinfo.setText(Utils.replacer(R.string.stories_publish_temporarily, Utils.makeHours(days*24)));
		} else
		{
			b.tempinfo.setVisibility(View.GONE);
		}
	}

	private void setupText(StoryBinding b, Data.Story story)
	{
		// In edit mode, paging is turned off and placeholders fill an empty title or text. Tapping
		// the title, the text or their edit buttons opens BigText, and the result is written into
		// story_edit and shown again through t or t2. Outside edit mode, the fields just show the
		// story text.
		if(state.story_edit==story)
		{
			ui.svp.setPagingEnabled(false);

			Runnable t=()->
			{
				SpannableStringBuilder sb=new SpannableStringBuilder(story.getTitle());
				if(sb.length()==0)
					sb.append(App.gets(R.string.stories_creating_title));

				b.title.setText(sb);
				b.editTitle.setVisibility(View.VISIBLE);
			};
			t.run();
			Runnable t2=()->
			{
				SpannableStringBuilder sb=new SpannableStringBuilder(story.getText());

				if(sb.length()==0)
					sb.append(App.gets(R.string.stories_creating_text));

				b.editText.setVisibility(View.VISIBLE);
				b.text.setText(sb);
			};
			t2.run();

			Runnable edit_title=()->
			{
				if(state.story_edit!=null)
					edit(state.story_edit, 0, state.story_edit.getTitle(), (ss)->
					{
						state.story_edit.setTitle(ss);
						t.run();
					});
			};
			b.title.setOnClickListener(v->edit_title.run());
			ScaleButton.setAction(b.editTitle, edit_title);
			curtitle=b.title;

			Runnable edit_text=()->
			{
				if(state.story_edit!=null)
					edit(state.story_edit, 1, state.story_edit.getText(), (ss)->
					{
						state.story_edit.setText(ss);
						t2.run();
					});
			};
			b.text.setOnClickListener(v->edit_text.run());
			ScaleButton.setAction(b.editText, edit_text);
		} else
		{
			b.title.setText(story.getTitleNotEmpty());
			b.text.setText(story.getText());
		}
		curtext=b.text;
		curcatsel=b.selcat;
	}

	/**
	 * Clears story_edit before prepareCtlsBools so the flags come out for viewing. It compares the
	 * story with the snapshot taken in edit(). On confirm, only the changed fields are sent, and a
	 * title or category change also resets hideat and broadcasts the story. On cancel, the
	 * snapshot is written back.
	 */
	private void editDone(boolean confirm)
	{
		if(state.story_edit==null) return;

		Data.Story story=state.story_edit;
		state.story_edit=null;

		prepareCtlsBools(story);

		// Paging stays off only for the single-story view.
		ui.svp.setPagingEnabled(state.list.mode != StoryView.MODE_VIEW_ONE);

		StoryBinding b=(StoryBinding)ui.svp.getPage(state.list.current);

		b.editTitle.setVisibility(View.GONE);
		b.editText.setVisibility(View.GONE);

		b.tempinfo.setVisibility(View.GONE);

		if(story.publicable()&&story.getState()==2)
			ui.anon.setChecked(story.anon);

		boolean changedTitle=!Bench.same(state.oldTitle, story.getTitle());
		boolean changedText=!Bench.same(state.oldText, story.getText());
		boolean changedTags=!Bench.same(state.oldTags, story.getTags());
		boolean changedCat=state.oldCat!=story.cat;

		if(changedTitle||changedText||changedTags||changedCat)
		{
			if(confirm)
			{
				if(changedTitle)
					App.meteor.setStoryTitle(story);
				if(changedText)
					App.meteor.setStoryText(story);
				if(changedTags)
					App.meteor.setStoryTags(story);
				if(changedCat)
					App.meteor.setStoryCat(story);

				if(changedTitle||changedCat)
				{
					// hideat is now plus the category's days in milliseconds. For 2 days that is
					// 2*1000*86400 = 172,800,000 ms later; the long factor keeps the product in
					// long arithmetic.
					if(story.cat.getDay2Hide()>0)
						story.hideat=System.currentTimeMillis()+story.cat.getDay2Hide()*1000*((long)86400);
					else
						story.hideat=0;

					G.get().summon(0x400000, new UpdateStory(story));
				}
			} else
			{
				story.setText(state.oldText);
				story.setTitle(state.oldTitle);
				story.setTags(state.oldTags);
				story.cat=state.oldCat;

				b.text.setText(state.oldText);
				b.title.setText(state.oldTitle);

				prepareCtlsBools(story);
			}
		}

		// The category label is passed only for drafts and hidden stories. For other states the
		// label view is left as it was.
		refreshTags(story, story.getState()==2||story.getState()==1?b.selcat:null, b.tags);

		if(story.getState()==2)
			b.title.setText(story.getTitleNotEmpty());

		if(changedCat)
			setGradient(story.cat.getGradient());
		applyCtlsBools(b);
	}

	/**
	 * Ignored unless the story is the current one. If it is the only story, the screen goes back.
	 * Otherwise the edit is cancelled, the page and the list entry at current are removed, the
	 * neighbour now at that index is redrawn, and a StoryState is broadcast. An emptied list also
	 * goes back.
	 */
	private void onChState(String sid, int s)
	{
		if(state.list.getCur()==null||!state.list.getCur().id.equals(sid)) return;

		if(state.list.current==0&&state.list.size()==1)
		{
			CoreApp.ca().back();
		} else
		{
			editDone(false);

			ui.svp.insertPages(state.list.current, -1);
			state.list.lst.remove(state.list.current);
			ui.svp.refresh(state.list.current, true);

			G.get().summon(0x400000, new StoryState(sid, s));


			if(state.list.lst.size()==0)
				CoreApp.ca().back();
		}
	}

	/**
	 * Acts only on the current story. The id is copied before the delete call so the callback uses
	 * it.
	 */
	private void delStory(Data.Story story)
	{
		if(state.list.getCur()==story)
		{
			String id=story.id;
			App.meteor.storyDelete(story.id, ()->onChState(id, 0));
		}
	}

	/**
	 * Skips when the current avatar already belongs to the story or is equal to its avatar. When
	 * idle, it runs a 300 ms flip: going left, the old image turns to -180 while the new one comes
	 * from 180. At the end the two image views swap roles, and a queued different target starts
	 * another flip. During a flip, a new target is queued in nextava unless it matches the one
	 * already animating.
	 */
	private void animateAvaTo(Data.Story story, boolean left)
	{
		if(curava.owner!=null&&(curava.owner==story||sameAva(curava.ava, story.userAva))) return;

		if(animto.owner==null)
		{
			animto.set(story, left);
			nextava.owner=null;

			setAva(ava_next, story);

			float angle1=left?180:-180;
			float angle2=left?-180:180;

			Anim.animate(0, 1, 300, 3, (t, b)->
			{
				float a=Anim.get_i(2).getInterpolation(t);

				ava_cur.setRotation(Bench.lerpFloat(0, angle2, a));
				ava_next.setRotation(Bench.lerpFloat(angle1, 0, a));

				ava_cur.setAlpha(1-t);
				ava_next.setAlpha(t);

				if(b)
				{
					ava_cur=ava_cur==ui.ava1?ui.ava2:ui.ava1;
					ava_next=ava_cur==ui.ava1?ui.ava2:ui.ava1;

					ava_cur.setRotation(0);

					ava_cur.setAlpha(1);
					ava_next.setAlpha(0);

					if(nextava.owner!=null&&(!sameAva(animto.ava, nextava.ava)||animto.anonicon!=nextava.anonicon))
					{
						curava.owner=animto.owner=null;
						animateAvaTo(nextava.owner, nextava.left);
					} else
					{
						curava.set(animto.owner, animto.left);
						animto.owner=null;
						nextava.owner=null;
					}
				}
			});
		} else
		{
			if(animto.owner==story) return;
			if(!sameAva(animto.ava, story.userAva!=null?story.userAva:RuntimeStorage.avas.ava404())
					||
					animto.anonicon!=(story.anon?story:null))
				nextava.set(story, left);
		}
	}


	/**
	 * The first call sets the gradient directly. A call with the gradient already shown, or the
	 * current target, does nothing. During a blend, only the latest request is kept in blendnext.
	 * Otherwise it blends over 300 ms, then starts the queued gradient or settles on the final
	 * one.
	 */
	private void setGradient(Graphics.Gradient g)
	{
		if(state.blendbgrom==null)
		{
			setGradient(g, g, 0);
			return;
		}

		if(g==state.blendbgrom&&state.blendbgto==null) return;

		if(state.blendbgto==g) return;
		boolean now=state.blendbgto==null;
		if(!now)
		{
			state.blendnext=g;
			return;
		}

		state.blendbgto=g;

		Anim.animate(0, 1, 300, (t, b)->
		{
			if(state==null) return;

			setGradient(state.blendbgrom, state.blendbgto, t);
			if(b)
			{
				state.blendbgrom=state.blendbgto;
				state.blendbgto=null;

				if(state.blendnext!=null)
				{
					Graphics.Gradient g2=state.blendnext;
					state.blendnext=null;
					setGradient(g2);
				} else setGradient(state.blendbgrom, state.blendbgrom, 0);
			}
		});
	}

	/**
	 * With equal gradients or no source, it installs the cached drawables for g1 and clears any
	 * blend. Otherwise it blends the drawables already installed toward g1 at fraction t,
	 * installing the cached ones for gg0 first where a view holds another drawable type.
	 */
	private void setGradient(Graphics.Gradient gg0, Graphics.Gradient g1, float t)
	{
		if(gg0==g1||gg0==null)
		{
			BGCache fast=getBG(g1);

			ui.getRoot().setBackground(fast.bg);
			ui.maskTop.setImageDrawable(fast.bgmt);
			ui.maskBot.setImageDrawable(fast.bgmb);

			fast.bg.blendTo(null, 0);
			fast.bgmt.blendTo(null, 0);
			fast.bgmb.blendTo(null, 0);

			state.blendbgto=null;
		} else
		{
			Drawable d=ui.getRoot().getBackground();
			BGCache fast=getBG(gg0);
			Graphics.GradientDrawable gd=d instanceof Graphics.GradientDrawable?(Graphics.GradientDrawable)d:fast.bg;
			if(!(d instanceof Graphics.GradientDrawable))
				ui.getRoot().setBackground(gd);
			gd.blendTo(g1, t);

			d=ui.maskTop.getDrawable();
			gd=d instanceof Graphics.GradientDrawable?(Graphics.GradientDrawable)d:fast.bgmt;
			if(!(d instanceof Graphics.GradientDrawable))
				ui.maskTop.setImageDrawable(gd);
			gd.blendTo(g1, t);

			d=ui.maskBot.getDrawable();
			gd=d instanceof Graphics.GradientDrawable?(Graphics.GradientDrawable)d:fast.bgmb;
			if(!(d instanceof Graphics.GradientDrawable))
				ui.maskBot.setImageDrawable(gd);
			gd.blendTo(g1, t);

			state.blendbgto=g1;
		}

		state.blendbgrom=gg0;
	}

	/**
	 * Collects the ids from inx to the end of the list that were not reported as seen. inx is
	 * clamped to the size, and a negative inx gives an empty list. With 12 stories, inx 8 and the
	 * story at 9 seen, it returns the ids at 8, 10 and 11.
	 */
	private ArrayList<String> makeExclude(int inx)
	{
		if(inx>state.list.size())
			inx=state.list.size();
		ArrayList<String> exclude=new ArrayList<>();
		if(inx>=0)
			for(int i=inx; i<state.list.size(); i++)
				if(!seen.contains(state.list.get(i).id))
					exclude.add(state.list.get(i).id);
		return exclude;
	}

	/**
	 * The tag strings of the active filter, or an empty array when none is set.
	 */
	private String[] makeTags() {
		if (!isFiltering() || getFilter() == null || getFilter().length == 0)
			return new String[0];

		String[] rslt=new String[getFilter().length];
		int idx=0;
		for(Data.StoryTag tag : getFilter())
			rslt[idx++]=tag.getTag();
		return rslt;
	}

	/**
	 * The all-categories entry sends no category, which is an empty array.
	 */
	private String[] makeCats()
	{
		if(state.view_cat.allcats)
			return new String[0];
		return new String[] {state.view_cat.getTag()};
	}

	/**
	 * With append set and stories already present, new stories not already in the list by id are
	 * added, with pages inserted for them. A pending topage is selected, and the current page is
	 * redrawn if the user was on the end page. Otherwise the list is replaced and the pager count
	 * is brought to size plus one.
	 */
	private void addlist(ArrayList<Data.Story> lst, boolean append)
	{
		if(state==null) return;

		// current equal to size means the end page was showing before the new data arrived.
		boolean wasAtEnd=state.list.current==state.list.size();
		info.setText(0);
		loading=false;
		state.list.ebar=false;

		if(!state.list.isEmpty()&&append)
		{
			state.datarcvd=true;
			int size=state.list.size();
			for(Data.Story story : lst)
			{
				boolean found=false;
				for(Data.Story old : state.list.lst)
					if(old.id.equals(story.id))
					{
						found=true;
						break;
					}
				if(!found)
					state.list.lst.add(story);
			}
			if(state.list.size()>size)
				ui.svp.insertPages(size, state.list.size()-size);
			if(state.topage>=0)
			{
				ui.svp.select(state.topage, false);
				state.topage=-1;
			}
			if(wasAtEnd&&state.list.current<state.list.size())
				ui.svp.refresh(state.list.current, true);
			return;
		}

		boolean changed=state.list.lst!=lst;
		state.list.lst=lst;
		if(state.list.lst!=null)
		{
			// Only a different list object moves back to the first story. Passing the same list
			// keeps current and queues it as topage.
			if(changed)
				state.list.current=0;

			// one extra page after the stories for the end/reset page
			int pages=state.list.size()+1;
			// Extra pages are removed just before the final one. With 4 stories and 7 pages, pages
			// is 5 and extra is 2, so two pages are removed starting at index 4.
			if(pages>ui.svp.getCount())
				ui.svp.insertPages(0, pages-ui.svp.getCount());
			else if(pages<ui.svp.getCount())
			{
				int extra=ui.svp.getCount()-pages;
				ui.svp.insertPages(ui.svp.getCount()-extra-1, -extra);
			}
			if(!changed)
				state.topage=state.list.current;
			if(App.settings_dirty)
				App.saveSettings();
		} else
		{
			state.list.clear();
			if(1>ui.svp.getCount())
				ui.svp.insertPages(0, 1);
		}

		if(loading_mode)
		{
			loading_mode=false;
			state.topage=state.list.current;
		}
		// With no page to select, it refreshes the first page and the end page after 100 ms.
		if(state.topage<0)
		{
			CallProxy.post(100, ()->
			{
				state.datarcvd=true;
				ui.svp.refresh(0, true);
				ui.svp.refresh(state.list.size(), false);
			});
		}
	}

	/**
	 * Replaces the whole list from the start and swallows any exception thrown while starting the
	 * request.
	 */
	private void reload()
	{
		try
		{
			reload(-1);
		} catch(Exception ignored)
		{
		}
	}

	/**
	 * Single-story and publish sessions never fetch. Each branch shows the loading text, ignores
	 * results arriving after this fragment stopped being active, and clears loading on a null
	 * result. inx>0, as from the page-selected handler, appends; reload() passes -1 and replaces.
	 * In the friend and my-story modes, if a second after a result there is still no current
	 * story, a single back is posted.
	 */
	private void reload(int inx)
	{
		if(state.list.mode==MODE_VIEW_ONE||state.need_publish) return;

		if(state.forfriend!=null)
		{
			// A friend with unread stories is asked from offset 0, and any other friend from the
			// number already loaded.
			int p0=!state.forfriend.haveUnreadStories()?state.list.size():0;
			info.setText(R.string.loading, 5000, true);
			loading=true;
			App.meteor.storiesGetByUser(state.forfriend, makeExclude(inx), p0, PRELOAD_LIMIT, (lst, ebar)->
			{
				if(CoreApp.ca().getActiveFrag()!=this) return;
				if(lst!=null)
				{
					addlist(lst, inx>0);

					CallProxy.post(1000, ()->
					{
						if(state!=null&&state.list.getCur()==null&&!state.bip)
						{
							CallProxy.post(CoreApp.ca()::back);
							state.bip=true;
						}
					});
				} else
				{
					info.setText(0);
					loading=false;
				}
			});
			return;
		} else if(state.list.mode==MODE_MYSTORS||state.list.mode==MODE_FAVORS)
		{
			info.setText(R.string.loading, 5000, true);
			loading=true;
			// Favourites request type 1 and own stories type 2, paged from the current list size.
			App.meteor.storiesGetMy(state.list.size(), PRELOAD_LIMIT, state.list.mode!=MODE_FAVORS?2:1, (lst, ebar)->
			{
				if(CoreApp.ca().getActiveFrag()!=this) return;
				if(lst!=null)
				{
					addlist(lst, inx>0);

					CallProxy.post(1000, ()->
					{
						if(state!=null&&state.list.getCur()==null&&!state.bip)
						{
							CallProxy.post(CoreApp.ca()::back);
							state.bip=true;
						}
					});
				} else
				{
					info.setText(0);
					loading=false;
				}
			});
			return;

		} else if(state.list.mode==MODE_FRIENDS)
		{
			info.setText(R.string.loading, 5000, true);
			loading=true;
			App.meteor.storiesGetByUser(null, makeExclude(inx), 0, PRELOAD_LIMIT, (lst, ebar)->
			{
				if(CoreApp.ca().getActiveFrag()!=this) return;
				if(lst!=null)
				{
					addlist(lst, inx>0);

					CallProxy.post(1000, ()->
					{
						if(state!=null&&state.list.getCur()==null&&!state.bip)
						{
							CallProxy.post(CoreApp.ca()::back);
							state.bip=true;
						}
					});
				} else
				{
					info.setText(0);
					loading=false;
				}
			});
			return;
		}

		info.setText(R.string.loading, 5000, true);
		loading=true;
		// Category browsing excludes unseen stories from the start of the list when appending, and
		// nothing when reloading. ebar is stored after addlist for showReset.
		App.meteor.storiesGet(makeHashes(), makeExclude(inx<0?-1:0), PRELOAD_LIMIT, makeCats(), makeTags(), (lst, ebar)->
		{
			if(CoreApp.ca().getActiveFrag()!=this) return;
			if(lst!=null)
			{
				addlist(lst, inx>0);
				state.list.ebar=ebar;
			} else
			{
				info.setText(0);
				loading=false;
			}
		});
	}

	/**
	 * story_edit is set before setupText so the page switches to edit mode. The snapshot taken
	 * next is what editDone compares with and restores. The shakes point to the title and, 300 ms
	 * later, the text, and save confirms through editDone(true).
	 */
	private void edit()
	{
		state.story_edit=state.list.getCur();
		StoryBinding b=(StoryBinding)ui.svp.getPage(state.list.current);
		setupText(b, state.story_edit);

		state.oldTitle=state.story_edit.getTitle();
		state.oldText=state.story_edit.getText();
		state.oldTags=state.story_edit.getTags();
		state.oldCat=state.story_edit.cat;
		prepareCtlsBools(state.story_edit);

		b.selcat.setText(state.story_edit.cat.allcats?App.gets(R.string.stories_creating_tags):state.story_edit.cat.getName());
		tempinfo(state.story_edit.cat, b);

		Anim.shake(b.title, Consts.dp3);
		Anim.shake(b.editTitle, Consts.dp3);
		CallProxy.post(300, ()->
		{
			Anim.shake(b.text, Consts.dp3);
			Anim.shake(b.editText, Consts.dp3);
		});

		ui.save.setOnClickListener((v)->editDone(true));

		refreshTags(state.story_edit, null, b.tags);

		applyCtlsBools(b);
	}

	/**
	 * Given to InfoText as its callback. It switches to the default gradient, sends the blank
	 * signal to the current page, and sets loading_mode so the next list keeps the current
	 * position.
	 */
	private void loading()
	{
        if(state==null) return;
		setGradient(state.defaultg);
		ui.svp.signalToPage(ui.svp.getCurrentPage(), "");
		loading_mode=true;
	}

	private void hidden_edit_desc()
	{
		// The hidden icon replaces the space at index 1, followed by a second line of text.
		SpannableStringBuilder tt=new SpannableStringBuilder("\u200b ");
		tt.append(App.gets(R.string.stories_hidden));
		tt.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_hidden, 0, Math.round(Consts.SpToPix(12)), true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tt.append("\n");
		tt.append(App.gets(R.string.stories_revisit));
		ui.editdesc.setText(tt);
	}

	private void draft_edit_desc()
	{
		ui.editdesc.setText(App.gets(R.string.stories_draft));
	}

	/**
	 * Builds the screen once per view. A State without a list posts a back at once. Unless
	 * publishing, the buttons, description and avatar block start off screen so the first
	 * applyCtlsBools can slide them in, and opts and filter start pushed right by the same offset
	 * optstate uses.
	 */
	@Override
	protected View buildView(LayoutInflater inf, ViewGroup container)
	{
		ui=FragStoryviewBinding.inflate(inf, container, false);

		if(state.list==null)
		{
			CallProxy.post(()->CoreApp.ca().back());
			return ui.getRoot();
		}

		info=new InfoText(ui.info, this::loading, true);

		setFilter(getFilter());

		ui.svp.setup(getParentFragmentManager(), this, 1);
		ui.svp.addPageTransformer(new SimpleViewPager.RotatePageTransformer());

		SpannableStringBuilder ss=new SpannableStringBuilder("\u200b  "+App.gets(R.string.stories_block));
		ss.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_blocked, 0, Math.round(Consts.SpToPix(12)), true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ui.deldesc.setText(ss);

		if(!state.need_publish)
		{
			ui.buttons.setTranslationY(Consts.dp60*3);
			ui.desc.setTranslationY(-Consts.dp60*2);
			ui.avablock.setTranslationY(-Consts.dp60*2);
		}

		int offoff=ui.filter.getLayoutParams().width+Consts.dp10;
		ui.opts.setTranslationX(offoff);
		ui.filter.setTranslationX(offoff);

		ava_cur=ui.ava1;
		ava_next=ui.ava2;
		ava_next.setAlpha(0);

		Data.Story story=state.list.getCur();
		prepareCtlsBools(story);

		// A publish session shows its one story directly, with its category gradient, and
		// schedules the view report. Browsing either rebuilds from data already received or starts
		// a reload.
		if(story!=null&&state.need_publish)
		{
			if(story.cat!=null)
				setGradient(story.cat.getGradient(), story.cat.getGradient(), 0);
			else
				setGradient(state.defaultg, state.defaultg, 0);

			setAva(ava_cur, story);
			setDesc(story);

			if(story.cat!=null)
				hook(story, story.cat.viewtag, false);
		} else
		{
			if(state.datarcvd)
			{
				addlist(state.list.lst, false);
				if(state.topage>=0)
				{
					ui.svp.select(state.topage, false);
					state.topage=-1;
				}
			} else reload();

			if(state.view_cat!=null)
			{
				setGradient(state.view_cat.getGradient(), state.view_cat.getGradient(), 0);
			} else
				setGradient(state.defaultg, state.defaultg, 0);

			int gray=App.getResColor(R.color.hline_inactive);
			ui.favor.setDisabledColor(gray);
			ui.comment.setDisabledColor(gray);
			ui.emot.setDisabledColor(gray);

			ui.favor.setEnabled(false);
			ui.comment.setEnabled(true);

			ui.favor.circle(-1);
			ui.comment.circle(-1);
			ui.emot.circle(-1);
		}

		// Records the new position and draws the page. For a story, it blends to its category
		// gradient, flips the avatar in the swipe direction, and preloads near the end. On the end
		// page the friend modes go back only after a story page was selected, while my stories and
		// favourites go back whenever the list has stories. applyCtlsBools runs last, even when b
		// is null.
		ui.svp.setOnPageSelected((pos)->
		{
			state.list.current=pos;

			Data.Story story1=state.list.getCur();

			StoryBinding b=(StoryBinding)ui.svp.getPage(pos);
			if(b!=null&&pos<state.list.size())
				show(pos, b);

			prepareCtlsBools(story1);

			if(story1!=null&&!state.need_publish)
			{
				setGradient(story1.cat.getGradient());
				animateAvaTo(story1, pos>state.prevpage);
				setDesc(story1);
				state.prevpage=pos;
				if(pos>=state.list.size()-PRELOAD_BEFORE_END)
					reload(pos+1);
				state.allowback=true;
			} else if(state.forfriend!=null||state.list.mode==MODE_FRIENDS)
			{
				if(!state.list.isEmpty()&&!state.bip&&state.allowback)
				{
					CallProxy.post(CoreApp.ca()::back);
					state.bip=true;
				}
			} else if(state.list.mode==MODE_MYSTORS||state.list.mode==MODE_FAVORS)
			{
				if(!state.list.isEmpty()&&!state.bip)
				{
					CallProxy.post(CoreApp.ca()::back);
					state.bip=true;
				}
			}

			applyCtlsBools(b);
		});

		if(state.list.mode==MODE_VIEW_ONE)
			ui.svp.setPagingEnabled(false);

		// t is the swipe fraction between pages pos1 and pos2. Next to the end page, the bars
		// slide out by height times t times 1.25, so 40 px at t=0.4 for 80 px bars. Between a
		// blocked and an unblocked story only the buttons move. When the button values differ, the
		// buttons leave by t=0.4, take the new values from t=0.5, and return.
		ui.svp.addScrollTracker((pos1, pos2, t)->
		{
			boolean e0, e1;
			e0=e1=false;

			Data.Story cur0=state.list.get(pos1);
			Data.Story cur1=state.list.get(pos2);

			if(cur1==null)
			{
				ui.buttons.setTranslationY(ui.buttons.getHeight()*t*1.25f);
				ui.desc.setTranslationY(-ui.avablock.getHeight()*t*1.25f);
				ui.avablock.setTranslationY(-ui.avablock.getHeight()*t*1.25f);
				e0=e1=true;
			}
			if(cur0==null)
			{
				ui.buttons.setTranslationY(-ui.buttons.getHeight()*(t-1)*1.25f);
				ui.avablock.setTranslationY(ui.avablock.getHeight()*(t-1)*1.25f);
				ui.desc.setTranslationY(ui.avablock.getHeight()*(t-1)*1.25f);
				e0=e1=true;
			}
			if(!e0)
			{
				if(cur1!=null&&cur1.getState()==3&&cur0!=null&&cur0.getState()!=3)
				{
					ui.buttons.setTranslationY(ui.buttons.getHeight()*t*1.25f);
					e1=true;
				}
				if(cur0!=null&&cur0.getState()==3&&cur1!=null&&cur1.getState()!=3)
				{
					ui.buttons.setTranslationY(-ui.buttons.getHeight()*(t-1)*1.25f);
					e1=true;
				}
			}
			if(!e1)
			{
				boolean mf0=!cur0.isMine();
				boolean mf1=!cur1.isMine();
				if(cur0.myVote!=cur1.myVote||cur0.favor!=cur1.favor||cur0.msgCount!=cur1.msgCount||mf0!=mf1)
				{
					int vt, mc;
					boolean f, m;
					if(t<0.5f)
					{
						ui.buttons.setTranslationY(ui.buttons.getHeight()*t*2.5f);
						vt=cur0.myVote;
						f=cur0.favor;
						m=mf0;
						mc=cur0.msgCount;
					} else
					{
						ui.buttons.setTranslationY(-ui.buttons.getHeight()*(t-1)*2.5f);
						vt=cur1.myVote;
						f=cur1.favor;
						m=mf1;
						mc=cur1.msgCount;
					}
					setEmotIcon(vt);
					setFavor(f, m);
					setMsgCount(mc);
				}
			}
		});

		ui.anon.setParentHandler(null);
		// Only in a publish session, toggling anonymity changes the single story and redraws its
		// avatar and description.
		ui.anon.setOnCheckedChangeListener((b, c)->
		{
			if(!state.need_publish) return;
			Data.Story s=state.list.get(0);
			s.anon=c;
			setAva(ava_cur, s);
			setDesc(s);
		});
		ui.back.setOnClickListener(view->
		{
			if(doBack())
				CoreApp.ca().back();
		});
		// A publicable draft is published by id. Anything else goes through tryPublish validation.
		ui.send.setOnClickListener((v)->
		{
			Data.Story s=state.list.get(0);
			if(s.publicable()&&s.getState()==2)
				publish();
			else
				tryPublish();
		});

		// The server call receives the favourite value from before the toggle. The story is then
		// flipped locally and broadcast with the 0x400000 bit.
		ScaleButton.setAction(ui.favor, ()->
		{
			Data.Story story2 =state.list.getCur();
			if(story2==null) return;

			boolean f=!story2.favor;
			App.meteor.storyFavorite(story2.id, story2.favor);
			story2.favor=f;
			setFavor(f, true);

			G.get().summon(0x400000, story2);
		});
		// The story is reported at once before the emoji picker opens for it.
		ScaleButton.setAction(ui.emot, ()->
		{
			Data.Story story2 =state.list.getCur();
			hook(story2, true);
			((EmojiSel)fragScroller.start(EmojiSel.class, story2!=null?story2.id:null)).show(ui.getRoot(), null);
		});
		// In the single-story view reached from Chat, the button goes back to that chat rather
		// than opening another.
		ScaleButton.setAction(ui.comment, ()->
		{
			if(CoreApp.ca().clickLocked()) return;
			Data.Story story2 =state.list.getCur();
			if(state.list.mode==MODE_VIEW_ONE&&MainActivity.inst().isPrevFrag(Chat.class))
			{
				MainActivity.inst().back();
				return;
			}
			aAlpha();
			Anim.circleZoom(ui.getRoot(), ui.comment, -1);
			App.meteor.activateChatFor(story2, 0);
			aClear();
		});
		ui.filter.setOnClickListener((v)->
		{
			showFilter();
		});
		ui.delete.setOnClickListener((v)->
		{
			Data.Story story1=state.list.getCur();
			if(story1.getState()==3)
				delStory(story1);
		});
		ui.edit.setOnClickListener((v->
		{
			edit();
		}));

		// The menu is built each time for the current story. Owners get edit (when not editing and
		// not blocked) and hide for published stories or delete for others. Everyone else gets the
		// abuse report, which removes the story through onBlockStory. Each action checks the story
		// is still current.
		ui.opts.setOnClickListener((v)->
		{
			Data.Story story2 =state.list.getCur();

			BMenu bm=BMenu.build((m)->
			{
			});

			if(story2.isMine())
			{
				if(!state.edit&&story2.getState()!=3)
					bm.addItem(App.gets(R.string.stories_edit_button), App.getResColor(R.color.commonbutton), ()->
					{
						Data.Story cur=state.list.getCur();
						if(cur==story2)
							edit();
					});

				if(story2.getState()==0)
				{
					bm.addItem(App.gets(R.string.stories_hide_button), App.getResColor(R.color.commonbutton), ()->
					{
						Data.Story cur=state.list.getCur();
						if(cur!=story2) return;
						String id=cur.id;
						App.meteor.storyHide(id, ()->onChState(id, 1));
					});
				} else
				{
					bm.addItem(App.gets(R.string.stories_delete_button), App.getResColor(R.color.commonbutton), ()->delStory(story2));
				}
			} else
			{
				bm.addItem(App.gets(R.string.stories_abuse), App.getResColor(R.color.commonbutton), ()->
				{
					Data.Story cur=state.list.getCur();
					if(cur!=story2) return;
					com.velrorix.odigo.uispecial.I.showAbuseMenu(story2.id, null, null, ()->onBlockStory(story2.id));
				});
			}

			bm.showFromUpRite();
		});

		// The first flags are applied with no page binding, so the page emoji row is left alone.
		applyCtlsBools(null);

		return ui.getRoot();
	}

	/**
	 * The picker result's cats[1] becomes the story category, and tags not fitting it are dropped
	 * through filterByCat. Closing the picker refreshes the chips and blends to the new category
	 * gradient.
	 */
	private void showCats(StoryBinding b)
	{
		Data.Story story=state.list.getCur();
		if(story==null) return;

		TagSel ts=(TagSel)fragScroller.start(TagSel.class, null);
		ts.setup(story.cat, (cc)->
		{
			story.cat=cc.cats[1];

			story.tags=Data.StoryCat.filterByCat(story.cat, story.tags);

			fragScroller.close(true);
			refreshTags(story, b.selcat, b.tags);
			tempinfo(story.cat, b);
			return true;
		});
		ts.show(ui.getRoot(), ()->
		{
			refreshTags(story, b.selcat, b.tags);
			setGradient(story.cat!=null?story.cat.getGradient():Data.CatsAndTags.getAllGradient());
		});
	}

	/**
	 * Tags need a specific category. Otherwise an error sound plays and the category label shakes.
	 */
	private void showTags(StoryBinding b)
	{
		Data.Story story=state.list.getCur();
		if(story==null) return;

		if(story.cat==null||story.cat.allcats)
		{
			RuntimeStorage.playSound(R.raw.error);
			Anim.shake(b.selcat, Consts.dp5);
			return;
		}
		TagSel ts=(TagSel)fragScroller.start(TagSel.class, null);
		ts.setup(true, story.cat, story.tags, (ss)->
		{
			story.tags=ss.tags;
			return true;
		});
		ts.show(ui.getRoot(), ()->refreshTags(story, b.selcat, b.tags));
	}

	/**
	 * Works only in category browsing, with no other overlay open, and when a filter is active or
	 * stories exist. The picker just records its selection. On close, a real change is applied,
	 * saved on the category and followed by a full reload.
	 */
	private void showFilter()
	{
		if(state.view_cat==null||fragScroller.shown()) return;
		if(!isFiltering()&&state.list.isEmpty()) return;

		FilterCheck fc=new FilterCheck(getFilter());
		TagSel ts=(TagSel)fragScroller.start(TagSel.class, null);
		ts.setup(true, state.view_cat, fc.curf, (ss)->
		{
			fc.curf=ss.tags;
			return false;
		});
		ts.show(ui.getRoot(), ()->
		{
			if(fc.changed(getFilter()))
			{
				setFilter(fc.curf!=null?fc.curf:new Data.StoryTag[0]);
				state.view_cat.filter=getFilter();
				App.saveFilter(state.view_cat);
				reload();
			}
		});
	}

	/**
	 * Either a whole story object or an id with JSON values. globalEvent applies only the JSON
	 * form.
	 */
	public static class UpdateStory
	{
		String id;
		JSONObject vals;
		Data.Story story;

		public UpdateStory(Data.Story s)
		{
			id=s.id;
			story=s;
		}


		public UpdateStory(String sid, JSONObject json)
		{
			id=sid;
			vals=json;
		}
	}

	/**
	 * Carries a message id and a story id for the update broadcast.
	 */
	static class UpdateComment
	{
		String mid;
		String sid;

		UpdateComment(String mid, String sid)
		{
			this.mid=mid;
			this.sid=sid;
		}
	}

	/**
	 * Publishes the existing draft by id with the anonymity switch value. On success it goes back
	 * and broadcasts StoryState.PUBLISH.
	 */
	private void publish()
	{
		Data.Story story=state.list.get(0);

		String sid=story.id;

		story.anon=ui.anon.isChecked();

		App.meteor.storyPublish(sid, story.anon, (ok)->
		{
			if(ok)
			{
				CoreApp.ca().back();
				G.get().summon(0x400000, new StoryState(sid, StoryState.PUBLISH));
			}
		});
	}

	/**
	 * Applies the same bounds as BigTextParams, title 5 to 200 and text 20 to 5000 characters, and
	 * needs a specific category. The first failing field shakes with an error sound. Otherwise the
	 * whole story is published and an alert follows.
	 */
	private void tryPublish()
	{
		Data.Story story=state.list.get(0);

		if(!Bench.inLimits(story.getTitle(), 5, 200))
		{
			RuntimeStorage.playSound(R.raw.error);
			Anim.shake(curtitle, Consts.dp5);
		} else if(!Bench.inLimits(story.getText(), 20, 5000))
		{
			RuntimeStorage.playSound(R.raw.error);
			Anim.shake(curtext, Consts.dp5);
		} else if(story.cat.allcats)
		{
			RuntimeStorage.playSound(R.raw.error);
			Anim.shake(curcatsel, Consts.dp5);
		} else
		{
			state.list.get(0).anon=ui.anon.isChecked();
			App.meteor.storyPublish(state.list.get(0), (ok)->
			{
				if(ok)
				{
					CoreApp.ca().back();
					com.velrorix.odigo.uispecial.I.askAlert(R.string.stories_created_alert);
				}
			});
		}
	}

	/**
	 * An unchanged count is skipped. Zero hides the badge, and the layout request is posted after
	 * the badge is shown.
	 */
	private void setMsgCount(int msgCount)
	{
		if(state.curmsgc==msgCount) return;
		if(msgCount==0)
			ui.msgcount.setVisibility(View.GONE);
		else
		{
			ui.msgcount.setText(""+msgCount);
			ui.msgcount.setVisibility(View.VISIBLE);
			CallProxy.post(()->ui.msgcount.requestLayout());
		}
		state.curmsgc=msgCount;
	}

	/**
	 * A negative vote shows the neutral emotion icon, and any other vote shows the emo_ image at
	 * that index.
	 */
	private void setEmotIcon(int vote)
	{
		if(state.curvote==vote) return;
		if(vote<0)
		{
			ui.emot.changeImage(App.getResDrawable(R.drawable.ic_button_emotion));
		} else
			ui.emot.changeImage(App.getResDrawable(Res.valByIndex("emo_", vote)), 0.7f);
		state.curvote=vote;
	}

	/**
	 * The filled icon appears only when the story is favoured and the button enabled. When
	 * disabled in my stories or the single view, the button is hidden and the button row laid out
	 * again.
	 */
	private void setFavor(boolean favor, boolean enabled)
	{
		boolean rslt=favor&&enabled;
		ui.favor.changeImage(rslt?favored_now:favor_add);
		state.curfavor=rslt;

		ui.favor.setEnabled(enabled);

		if(!enabled&&(state.list.mode==MODE_MYSTORS||state.list.mode==MODE_VIEW_ONE))
		{
			ui.favor.setVisibility(View.GONE);
			CallProxy.post(ui.buttons::requestLayout);
		}
	}

	/**
	 * In order: an open overlay closes; editing an existing story cancels the edit; an empty new
	 * story just leaves; otherwise a dialog offers saving a draft or leaving without saving. Each
	 * handled case returns false so the caller does not also go back.
	 */
	@Override
	public boolean doBack()
	{
		if(fragScroller.close(true))
			return false;

		if(state.story_edit!=null)
		{
			if(!state.need_publish)
			{
				editDone(false);
				return false;
			}
			if(state.story_edit.isEmpty())
			{
				CoreApp.ca().back();
				return false;
			}
			RuntimeStorage.playSound(R.raw.error);
			com.velrorix.odigo.uispecial.I.askAlert(App.gets(R.string.stories_not_post_alert),
					App.gets(R.string.stories_save_button),
					()->
					{
						state.list.get(0).anon=ui.anon.isChecked();
						App.meteor.storyDraft(state.list.get(0),
								ok->CoreApp.ca().back());
					},
					()->
					{
					},
					(c, r)->
					{
						// The extra "don't save" entry goes back and then runs r.
						TextView tv=new TextView(CoreApp.ca());
						tv.setGravity(Gravity.CENTER);
						tv.setTextSize(16);
						tv.setTextColor(0xff000000);
						tv.setText(App.gets(R.string.stories_not_save_button));
						tv.setLayoutParams(new LinearLayout.LayoutParams(-1, Consts.dp48));
						tv.setOnClickListener(v->
						{
							CoreApp.ca().back();
							r.run();
						});
						return tv;
					},
					0);
			return false;
		}
		return super.doBack();
	}

	/**
	 * Finds the story by id. other is min(current, size-2), the neighbour to show in its place;
	 * with 5 stories and current 4 it is 3. The pager moves there, and on the first scroll
	 * callback the neighbour is drawn into the old page, which is then removed in a posted step;
	 * the listener clears itself. With only one story, the page becomes the end page and index 0
	 * is removed.
	 */
	private void onBlockStory(String sid)
	{
		for(int i=0; i<state.list.size(); i++)
		{
			Data.Story storyBlock=state.list.get(i);
			if(!storyBlock.id.equals(sid))
				continue;
			int other=(Math.min(state.list.current, state.list.lst.size()-2));
			final int index=i;

			if(other>=0)
			{
				ui.svp.setOnPageScrolled((t)->
				{
					ui.svp.signalToPage(index, state.list.get(other));
					CallProxy.post(()->
					{
						state.list.lst.remove(index);
						ui.svp.insertPages(index, -1);

						ui.svp.refresh(state.list.lst.size(), false);
						ui.svp.refresh(index, false);
					});
					ui.svp.setOnPageScrolled(null);
				});
				if(state.list.current!=other)
					ui.svp.select(other, true);
				else
					ui.svp.select(other+1, true);
			} else
			{
				ui.svp.signalToPage(i, this);
				ui.svp.select(state.list.size(), false);
				state.list.lst.remove(0);
				ui.svp.insertPages(0, -1);

				ui.svp.refresh(0, false);
			}
			return;
		}
	}

	/**
	 * Ignored until a list exists. A JSON update that takes a story out of the published state
	 * removes it, except in the single view. For the current story it redraws the page and
	 * buttons, and the story is then rebroadcast. For 0x20000 the param is a message id, deleted
	 * from the first story holding it. On reconnect while loading is shown, it waits up to 5 s for
	 * login and reloads.
	 */
	@Override
	public void globalEvent(int event, Object param)
	{
		if(state.list.lst==null) return;

		if((event&0x400000)!=0&&param instanceof UpdateStory)
		{
			UpdateStory us=(UpdateStory)param;
			if(us.vals!=null)
			{
				for(Data.Story s : state.list.lst)
					if(s.id.equals(us.id))
					{
						boolean wasEmos=(s.getState()==0);
						s.update(us.vals);
						if(wasEmos&&s.getState()!=0&&state.list.mode!=MODE_VIEW_ONE)
						{
							String sid=s.id;
							CallProxy.post(()->onBlockStory(sid));
							return;
						}
						Data.Story cur=state.list.getCur();
						if(cur==s)
						{
							ui.svp.refresh(state.list.current, false);

							if(state.list.mode==MODE_VIEW_ONE)
							{
								prepareCtlsBools(s);
								applyCtlsBools((StoryBinding)ui.svp.getPage(state.list.current));
							} else
							{
								setEmotIcon(cur.myVote);
								setFavor(cur.favor, !cur.isMine());
								setMsgCount(cur.msgCount);
							}
						}

						G.get().summon(0x400000, s);
						break;
					}
			}
		}

		if((event&0x20000)!=0)
		{
			for(Data.Story story : state.list.lst)
			{
				if(story.delMessage((String)param)) break;
			}
		}

		if((event&0x8000000)!=0&&((CommCore.ConnEvent)param).connected&&info.active())
		{
			App.meteor.waitLogin(5000, (conn, ok)->
			{
				if(conn)
				{
					reload();
				}
			});
		}
	}

	/**
	 * Left and right arrow events are consumed on both key down and key up, but pages change only
	 * on key up. Right may move onto the end page, since current may reach size, except in the
	 * single view.
	 */
	@Override
	public boolean handleKey(KeyEvent kevt)
	{
		final int a=kevt.getAction();
		boolean ok=false;
		switch(kevt.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(state.list.current>0&&!ui.svp.scrolling())
					if(a==KeyEvent.ACTION_UP)
						ui.svp.select(state.list.current-1, true);
				ok=true;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(state.list.mode!=MODE_VIEW_ONE&&state.list.current<state.list.size()&&!ui.svp.scrolling())
					if(a==KeyEvent.ACTION_UP)
						ui.svp.select(state.list.current+1, true);
				ok=true;
				break;
		}
		return ok;
	}

	/**
	 * Records the start and target offsets. A view that must show but is GONE is first placed off
	 * screen and made visible, so it slides in. Hidden views slide off but keep their visibility.
	 */
	static class ViewHiderShower
	{
		View v;
		float y1;
		float y2;

		ViewHiderShower(View v, boolean state, boolean top)
		{
			this.v=v;
			if(state)
			{
				if(v.getVisibility()==View.GONE)
				{
					v.setTranslationY(top?Consts.dp48*3:-Consts.DpToPix(65));
					v.setVisibility(View.VISIBLE);
				}
			}

			y1=v.getTranslationY();
			y2=state?0:(top?Consts.dp48*3:-Consts.DpToPix(65));
		}

		/**
		 * Compares truncated offsets, so sub-pixel differences count as already in place.
		 */
		final boolean noAction()
		{
			return (int)y1==(int)y2;
		}

		final void animate(float t)
		{
			v.setTranslationY(Bench.lerpFloat(y1, y2, t));
		}
	}

	/**
	 * SIGNAL_REFRESH redraws the story with firsttime set, or the end page. A Story signal draws
	 * that story into this page, as onBlockStory does. This fragment as the signal draws the end
	 * page. The "" literal from loading() blanks the page; it matches by reference because Java
	 * interns string literals.
	 */
	@Override
	public Object signalToPage(final ViewBinding frame, final int pageNo, final Object signal)
	{
		if(signal==SimpleViewPager.Signals.SIGNAL_REFRESH)
		{
			if(state.list.get(pageNo)!=null)
			{
				firsttime=true;
				show(pageNo, (StoryBinding)frame);
			} else
			{
				showReset((StoryBinding)frame);
			}
		}

		if(signal instanceof Data.Story)
		{
			Data.Story story=(Data.Story)signal;

			show((StoryBinding)frame, story);
		}

		if(signal==this)
		{
			showReset((StoryBinding)frame);
		}

		if(signal=="")
		{
			resetBools();

			StoryBinding sb=(StoryBinding)frame;
			sb.story.setVisibility(View.GONE);
			sb.lastpage.setVisibility(View.GONE);

			applyCtlsBools(sb);
		}

		return null;
	}

	/**
	 * Index without a story gives the end page. When the tag listener reports on, the clicked
	 * chip's tag is removed from the current story by tag string and the chips are refreshed in a
	 * posted step. Other clicks go to the chip's onclick.
	 */
	@Override
	public ViewBinding buildPage(final LayoutInflater inf, final ViewGroup parent, final int pageNo)
	{
		StoryBinding sb=StoryBinding.inflate(inf, parent, false);
		if(state.list.get(pageNo)==null)
		{
			showReset(sb);
			return sb;
		}

		sb.tags.setOnTagClickListener((v, p, on)->
		{
			if(on)
			{
				Tag t=(Tag)v;
				Data.Story story=state.list.getCur();
				ArrayList<Data.StoryTag> new_tags=new ArrayList<>();
				for(Data.StoryTag str : story.tags)
					if(!str.getTag().equals(t.bytag.getTag()))
						new_tags.add(str);
				story.tags=new Data.StoryTag[new_tags.size()];
				new_tags.toArray(story.tags);
				CallProxy.post(()->refreshTags(story, sb.selcat, sb.tags));
			} else
				((Tag)v).onclick(sb);
			return false;
		});

		// The category picker opens in a publish session, or when editing a draft or hidden story.
		// Editing other states plays the error sound. The label shakes in every case.
		sb.selcat.setOnClickListener((v)->
		{
			Data.Story story=state.list.getCur();
			if(story!=null&&(state.need_publish||(state.story_edit!=null&&(story.getState()==2||story.getState()==1))))
			{
				showCats(sb);
			} else if(state.story_edit!=null)
			{
				RuntimeStorage.playSound(R.raw.error);
			}
			Anim.shake(sb.selcat, Consts.dp5);
		});
		show(pageNo, sb);
		return sb;
	}

	/**
	 * Category browsing gets text and buttons. Without a filter it shows the ending text. With a
	 * filter, it shows not-found when the list is empty and ebar is unset, and the tag-specific
	 * text otherwise. Content shows only after data arrived. Other modes hide content and disable
	 * both buttons.
	 */
	private void showReset(StoryBinding b)
	{
		b.story.setVisibility(View.GONE);
		b.lastpage.setVisibility(View.VISIBLE);

		if(state.forfriend==null&&state.list.mode<0)
		{
			b.lasttext.setText(
					App.gets(!isFiltering()?
							R.string.stories_ending:
							(state.list.isEmpty()&&!state.list.ebar)?R.string.stories_not_founded:
									R.string.stories_not_founded_tags));
			b.content.setVisibility(state.datarcvd?View.VISIBLE:View.GONE);

			b.newstory.setOnClickListener((v)->com.velrorix.odigo.uispecial.I.summonNewStory());

			// Renews the viewtag of every category (or only the viewed one) through updateCatTag,
			// saves it, forgets the seen ids and reloads from the start.
			b.resetb.setOnClickListener((v)->
			{
				if(state.view_cat==null||state.forfriend!=null) return;
				if(state.view_cat.allcats)
				{
					for(Data.StoryCat cat : state.catntags.cats)
						cat.viewtag=App.settings.updateCatTag(cat.getTag());
				} else
				{
					state.view_cat.viewtag=App.settings.updateCatTag(state.view_cat.getTag());
				}
				App.saveFilter(state.view_cat);
				seen.clear();
				reload();
			});

			if(isFiltering()&&state.list.isEmpty()&&!state.list.ebar)
				b.resetb.setVisibility(View.GONE);
			else
				b.resetb.setVisibility(View.VISIBLE);
		} else
		{
			b.content.setVisibility(View.GONE);
			b.resetb.setOnClickListener(null);
			b.resetb.setClickable(false);
			b.newstory.setOnClickListener(null);
			b.newstory.setClickable(false);
		}
	}
}
