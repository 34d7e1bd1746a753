/*
 * Shows a chat's messages in a recycling list, binding each Data.ChatMessage to a ChatItemView.
 * Consecutive messages of one day share a DateGroup whose date label floats over the rows, and in
 * story chats runs of one sender's messages share a floating AvatarGroup avatar. setChatHub
 * attaches a message collection, and refresh and globalEvent lead into rebuild, which regroups
 * only when the collection's tag has changed. After the first refresh, revisibilization fades rows
 * in once layout settles. Scrolling drives updateFloats to place labels and avatars, and checkhide
 * fades pinned dates after scrolling stops; the flags bits carry state between these calls.
 */
package com.velrorix.odigo.ctls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrorix.odigo.Avas;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.frags.AlienProfile;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.uispecial.AlertBase;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.ui.ctls.ListView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Registered as a Glob.Receiver while a chat is attached; as a Runnable it is posted with a 300 ms
 * delay to end the loading state.
 */
public class ChatView extends ListView implements Glob.Receiver, Runnable
{
	/**
	 * Bits kept in flags: F_DELAY_UPDATE defers refreshes while a back alert exists, F_UPDATE_WAS
	 * and F_UPDATE_WAS_AND_SCROLLDOWN record a deferred refresh, F_REVIS marks a pending
	 * revisibilization post and F_REVISED that it has run, F_HIDESOMEDATES marks a pending
	 * checkhide post, and F_SHOWDNBTN asks for the page-down button.
	 */
	private static final int F_DELAY_UPDATE =0x00020000;
	private static final int F_HIDESOMEDATES=0x00000100;
	private static final int F_LOADING      =0x00000200;
	private static final int F_LOCKED       =0x00000400;
	private static final int F_REVIS        =0x00000800;
	private static final int F_REVISED      =0x00001000;
	private static final int F_SHOWDNBTN    =0x00002000;
	private static final int F_UPDATE_WAS   =0x00008000;
	private static final int F_UPDATE_WAS_AND_SCROLLDOWN =0x00010000;

	/**
	 * The top padding built from this keeps the first rows below the chat header, and updateFloats
	 * never places a date label above getPaddingTop.
	 */
	public static final int constHdrHeight=Consts.dp60;
	public static final int constHdrAvaHeight=constHdrHeight-Consts.dp10;
	public static final int roundCorners=Consts.dp10;

	public ChatView(Context context){
		super(context, null, 0);
		commonInit();
	}

	public ChatView(Context context, AttributeSet attrs){
		super(context, attrs, 0);
		commonInit();
	}

	public ChatView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		setPadding(0, constHdrHeight+Consts.dp3, 0, Consts.dp5);
		// Without this, rows scrolling up under the header area would be clipped at the padding
		// edge.
		setClipToPadding(false);
		setLongClickable(false);
		setClickable(false);
		setBackgroundColor(0x00000000);
	}

	/**
	 * Does not touch any view directly: it hands an UpdTransparency wrapper to G under the same
	 * event code that globalEvent handles, and each registered ChatView checks whether it shows
	 * that message.
	 */
	public static void updateTransparencyOf(Data.ChatMessage m){
		G.get().summon(0x400000, new UpdTransparency(m));
	}

	/**
	 * Static, so it is shared by all instances and the last layout wins; onLayout sets it to three
	 * quarters of the width, e.g. 1080 px gives 810.
	 */
	public static int maxw =0;

	Glob.JuncChild<Chat> parent =new Glob.JuncChild<Chat>(Chat.class);

	/**
	 * Uptime of the first refresh that still needed revisibilization; 0 means there has been none,
	 * and stillInvisibleAll keeps new rows hidden for 300 ms after it.
	 */
	long refreshed =0;

	public int zerodh =0;

	/**
	 * elapsedRealtime of the last updateFloats, which checkhide reads to wait for 3 s of no
	 * scrolling.
	 */
	private long lastupdatetime =0;
	/**
	 * Tag of messages at the last rebuild; a different tag means the collection changed and the
	 * grouping and item positions are stale.
	 */
	private int messagesTag =0;
	private Data.Messages messages;

	public final boolean isLoading(){
		return (flags & F_LOADING)!=0;
	}

	/**
	 * Turning the delay off replays a refresh that was deferred meanwhile, 300 ms later, and
	 * scrolls down if the list was at the end when it was deferred. The record bits are cleared in
	 * both directions, so delayUpdate(true) also drops any pending record.
	 */
	public final void delayUpdate(boolean val){
		flags = val
				? (flags |  F_DELAY_UPDATE)
				: (flags & ~F_DELAY_UPDATE);
		if (val==false && (flags & F_UPDATE_WAS)!=0) {
			// Read before the bits are cleared below, because the posted lambda runs later.
			final boolean showdown =(flags & F_UPDATE_WAS_AND_SCROLLDOWN)!=0;
			CallProxy.post(300,()->{
				refresh();
				if (showdown)
					scrollToBottom();
			});
		}
		flags &=~(F_UPDATE_WAS | F_UPDATE_WAS_AND_SCROLLDOWN);
	}

	@Override protected void outOfView(View view, int position) {
		((ChatItemView)view).outOfView();
	}

	ArrayList<AvatarGroup> visibleavas =new ArrayList<>();
	ArrayList<DateGroup> dategroups =new ArrayList<>();

	/**
	 * Per-row item data created in rebuild; it links each position to its DateGroup for
	 * updateFloats, revisibilization and allocDate.
	 */
	public static class MessageItemData extends Item{
		DateGroup dateGroup;
	}

	/**
	 * Uses the message's list id, so a row keeps its identity across rebuilds even when its
	 * position shifts.
	 */
	@Override protected int getItemId(int position) {
		return messages.get(position).getListId(false);
	}

	/**
	 * Reports zero while loading, so a rebuild during loading produces an empty list.
	 */
	private int getCount(){
		return (flags &F_LOADING)!=0
				? 0
				: (messages !=null ?
				messages.size() :
				0);
	}

	/**
	 * Groups whose label is currently added as a child view; updateFloats adds and removes them as
	 * the visible range changes.
	 */
	ArrayList<DateGroup> visibledg =new ArrayList<>();

	/**
	 * A run of consecutive messages with the same yearmonthday, at positions pos0 to pos1, plus
	 * its date label. The label sits behind a SoftReference and is recreated by setup when it has
	 * been cleared. flymode is set while the label is pinned at the top of the list instead of
	 * above its first row.
	 */
	static class DateGroup{
		int yearmonthday;
		SoftReference<TextView> textViewRef;
		boolean unused;
		boolean flymode;
		int pos0;
		int pos1;

		int hideshow =0; // -3 спрятано сразу; -2 прячется; -1 скрыто; 0 нормально; 1 отображается
		int nextshow =0; // 0 спокойно; -1 надо спрятать; 1 надо показать
		ValueAnimator animator =null;

		/**
		 * From -3 it fades in over 300 ms only when justupdate is true; from -1 it fades in over
		 * 100 ms. While the label is fading out, the show is queued in nextshow; when it is shown
		 * or already fading in, the call does nothing.
		 */
		public final void show(boolean justupdate){
			final TextView tv=(textViewRef!=null ? textViewRef.get() : null);
			if (tv==null) return;
			long duration;
			if (hideshow==-3){ // спрятаны
				if (!justupdate) return;
				tv.setVisibility(VISIBLE);
				duration =300;
			}
			else if (hideshow<0){
				if (-2==hideshow){ // прячется прямо сейчас
					nextshow =1;
					return;
				}
				if (hideshow==1) return; // уже есть
				duration =100;
			}
			else return;
			hideshow=1; // показывается
			nextshow=0;
			animator =ValueAnimator.ofFloat(0,1);
			animator.setDuration(duration);
			animator.addUpdateListener((v)->{
				// Frames from an animator that has since been replaced are ignored, so a
				// superseded fade cannot overwrite the alpha.
				if (DateGroup.this.animator !=v) return;
				tv.setAlpha((float)(DateGroup.this.animator.getAnimatedValue()));
			});
			Anim.onEnd(animator,()->{
				animator=null;
				tv.setAlpha(1);
				hideshow=0;
				// A hide requested during the fade-in runs only now.
				if (nextshow<0) hide(false);
			});
			animator.start();
		}

		/**
		 * yearmonthday packs the year above bit 16, the month in the next byte and the day in the
		 * low byte. The month byte goes straight to GregorianCalendar, whose months are
		 * zero-based. Does nothing until setup has created the label.
		 */
		final void retext(){
			final TextView tv=(textViewRef!=null ? textViewRef.get() : null);
			if (tv!=null){
				DateFormat localFormat=DateFormat.getDateInstance(DateFormat.LONG);
				String txt=localFormat.format((new GregorianCalendar(yearmonthday>>16, (yearmonthday>>8)&0xff, yearmonthday&0xff)).getTime());
				tv.setText(txt);
				// Remeasured so that updateFloats and allocDate see the size of the new text
				// before any layout pass.
				tv.measure(-2,-2);
			}
		}

		/**
		 * Clears unused so that updateFloats keeps the group, and builds the label only when the
		 * soft reference is empty. The background is black with alpha 50 of 255 and rounded
		 * corners.
		 */
		final TextView setup(){
			unused =false;
			TextView tv=(textViewRef!=null ? textViewRef.get() : null);
			if (tv==null){
				tv =new TextView(CoreApp.ca());
				textViewRef =new SoftReference<>(tv);
				GradientDrawable gradientDrawable =new GradientDrawable();
				gradientDrawable.setCornerRadius(Consts.dp10);
				gradientDrawable.setColor(0xff000000 );
				gradientDrawable.setAlpha(50);
				tv.setBackground(gradientDrawable);
				tv.setTextColor(0xffffffff);
				tv.setTextSize(12);
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(Consts.dp5,Consts.dp3,Consts.dp5,Consts.dp3);
				retext();
			}
			return tv;
		}

		/**
		 * immediate sets -3 with no animation and drops any queued request. Otherwise the call
		 * does nothing if the label is already hidden or hiding, and is queued via nextshow if the
		 * label is fading in.
		 */
		public final void hide(boolean immediate){
			final TextView tv=(textViewRef!=null ? textViewRef.get() : null);
			if (tv==null) return;
			if (immediate){
				tv.setAlpha(0);
				tv.setVisibility(INVISIBLE);
				hideshow=-3;
				nextshow=0;
				return;
			}
			if (hideshow<=-1) return; // спрятан
			if (1==hideshow){ // показывается - спрятать по окончании показа
				nextshow =-1;
				return;
			}
			nextshow =0;
			hideshow =-2; // прячется
			if (this.animator !=null)
				this.animator.cancel();
			animator=ValueAnimator.ofFloat(1,0);
			animator.setDuration(200);
			animator.addUpdateListener((v)-> {
				if (DateGroup.this.animator !=v) return;
				tv.setAlpha((float) DateGroup.this.animator.getAnimatedValue());
			});
			Anim.onEnd(animator,()->{
				animator=null;
				hideshow=-1;
				tv.setAlpha(0);
				if (nextshow>0) show(false);
			});
			animator.start();
		}
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b){
		if (messages !=null){
			messages.isEmpty();
		}
		// Set before super.onLayout, so rows laid out in this pass already see the new width.
		maxw =(r-l)*3/4;
		super.onLayout(changed, l, t, r, b);
	}

	@Override protected View setupView(int index, View convertView) {
		Data.ChatMessage m = messages.get(index);
		ChatItemView cmv = (convertView!=null) ? (ChatItemView)convertView : new ChatItemView(CoreApp.ca());
		// Rows bound during the first 300 ms after the first refresh start hidden, and
		// revisibilization fades them in.
		if (stillInvisibleAll()){
			cmv.setAlpha(0);
			cmv.setVisibility(INVISIBLE);
		}
		else {
			cmv.setAlpha(1);
			cmv.setVisibility(VISIBLE);
		}
		cmv.bind(this, m, index);
		return cmv;
	}

	/**
	 * Re-renders the text of visible rows only, using the message kept in each view's tag.
	 */
	public final void updateText(){
		forEachVisible((i,v)->{
			ChatItemView item=(ChatItemView)v;
			item.updateText((Data.ChatMessage)item.getTag(), false);
		});
	}

	public final boolean consistent(){
		return (messages!=null && messages.getTag()==messagesTag);
	}

	/**
	 * Returns at once when the tag is unchanged, so repeated refreshes are cheap. The previous
	 * groups become untouchable, and any group whose day reappears is moved back with its label
	 * and animation state. A name is shown when the chat is not a Data.Friend, the message has a
	 * sender, and that sender differs from the previous message's; senders A, A, B give show,
	 * hide, show. Index 0 always shows.
	 */
	private void rebuild(){
		if (messages ==null || messages.getTag()== messagesTag) return;
		messagesTag = messages.getTag();

		// неиспользуемые группы уберутся при следующем обновлении плавающих дат
		for (DateGroup dg : visibledg)
			dg.unused =true;
		ArrayList<DateGroup> untouchable = dategroups;
		dategroups=new ArrayList<>();

		boolean showsenders =!(Chat.getCurrent() instanceof Data.Friend);
		DateGroup cur =null;
		int messagesSize =getCount();
		UpdateProcess updateProcess = beginUpdate(messagesSize);
		for (int i=0;i<messagesSize;i++) {
			Data.ChatMessage m = messages.get(i);
			boolean newday;
			if (cur == null || cur.yearmonthday != m.yearmonthday) {
				DateGroup find = null;
				for (int j=0,n=untouchable.size();j<n;j++){
					DateGroup dg=untouchable.get(j);
					if (dg.yearmonthday == m.yearmonthday){
						find = dg;
						Bench.removeFast(untouchable,j);
						break;
					}
				}
				if (find == null) cur = new DateGroup();
				else cur = find;
				// A reused group already has this day, so only a new group gets its day and text
				// here.
				if (cur.yearmonthday != m.yearmonthday){
					cur.yearmonthday = m.yearmonthday;
					cur.retext();
				}
				// Both bounds are reset because positions change from one build to the next.
				cur.pos0 =i;
				cur.pos1=i;
				dategroups.add(cur);
				newday = true;
			} else {
				newday = false;
				cur.pos1=i;
			}
			boolean showname = showsenders;
			if (showname){
				showname =(m.getSender()!=null);
				if (showname){
					if (i>0){
						Data.ChatMessage prev=messages.get(i-1);
						showname = (prev.getSender()!= m.getSender());
					}
				}
			}
			m.setShowNameDate(showname, newday);
			MessageItemData item =updateProcess.newItem(MessageItemData.class, m.getListId(false));
			item.dateGroup=cur;
		}
		if (updateProcess!=null) updateProcess.done();
		// The blurred backdrop and header show the list, so both are refreshed after it changes;
		// the header update is posted to run after this pass.
		MainActivity.inst().blurRefresh();
		parent.getParent(this,(p)->{
			final Chat chat=(Chat)p;
			CallProxy.post(()->{
				chat.updateBluredHeader();
			});
		});
	}

	/**
	 * Reposts itself every 100 ms until the invisible window has passed and the visible range is
	 * known. It then walks visible rows from the bottom up and gives each hidden row a 300 ms fade
	 * and slide, starting 20 ms after the one below it, so five hidden rows start at 0, 20, 40, 60
	 * and 80 ms.
	 */
	private void revisibilization(){
		flags &=~F_REVIS;
		if (stillInvisibleAll()){
			flags |=F_REVIS;
			CallProxy.post(100,this::revisibilization);
			return;
		}
		int viFirst=getFirstVisiblePosition(),viLast=getLastVisiblePosition();
		if (viLast<viFirst || viFirst<0){ // первая позиция ещё не определена
			flags |=F_REVIS;
			CallProxy.post(100,this::revisibilization);
			return;
		}
		int avacount=visibleavas.size();
		AvatarGroup[] gavats =new AvatarGroup[avacount];
		visibleavas.toArray(gavats);
		final Anim.Timeline timeline =new Anim.Timeline();
		int offset=0;
		for (int i=viLast;i>=viFirst;i--){
			ChatItemView cv=(ChatItemView)itemView(i);
			if (cv==null) continue;
			final AvatarGroup found;
			AvatarGroup g=null;
			int j=0;
			while (j<avacount){
				g=gavats[j];
				if (i>=g.pos0 && i<=g.pos1) break;
				g=null;
				j++;
			}
			if (g!=null){
				// Swap-removes the matched avatar from the local copy, so each avatar fades with
				// only one row, the lowest visible row of its group.
				avacount--;
				gavats[j]=gavats[avacount];
				found=g;
			}
			else {
				found=null;
			}
			MessageItemData md=(MessageItemData)itemData(i);
			DateGroup dateGroup =md.dateGroup;
			// Only the first row of a group whose label is not pinned brings the label in with its
			// own animation.
			boolean universal = dateGroup.pos0==i && !dateGroup.flymode;
			if (cv.getVisibility()==INVISIBLE){
				cv.setAlpha(0);
				cv.setVisibility(VISIBLE);
				final float fy=Consts.dp10;
				cv.setTranslationY(fy);
				timeline.add(new Anim.AnmCtlDelay(cv, (v,mix)->{
					if (universal) dateGroup.show(true);
					if (found!=null)
						found.avatarViewRef.get().setAlpha(mix);
					v.setAlpha(mix);
					v.setTranslationY(Bench.lerpFloat(fy,0,Anim.get_i(1).getInterpolation(mix)));
				}), offset, 300);
				offset+=20;
			}
		}
		timeline.start();
		// The avatars left at the front of gavats matched no row that animated, so they are made
		// opaque once the timeline ends.
		final int av_count=avacount;
		CallProxy.post(timeline.getTotal(),()->{
			for (DateGroup dg : visibledg){
				// Labels still hidden immediately at this point were not shown by any row
				// animation.
				if (dg.hideshow==-3){ // спрятан
					if (dg.flymode){ // каким-то образом улетел за границу
						dg.hideshow=-1;
						continue; // он будет анимировать себя сам, тупо при следующем скроллинге
					}
					dg.show(true);
				}
			}
			for (int i=0;i<av_count;i++){
				gavats[i].avatarViewRef.get().setAlpha(1);
			}
			parent.getParent(this, (p)->{
				Chat chat= (Chat)p;
				if ((flags &F_SHOWDNBTN)!=0){
					chat.showPgDnButton(true);
					flags&=~F_SHOWDNBTN;
				}
			});
		});
		// After this, refresh no longer restarts the invisible window.
		flags |=F_REVISED;
	}

	public final boolean stillInvisibleAll(){
		// True before the first refresh and for 300 ms after it.
		return refreshed==0 || (SystemClock.uptimeMillis()-refreshed < 300);
	}

	/**
	 * Ends loading: turns off the chat's refresh control, clears F_LOADING so getCount stops
	 * returning 0, then rebuilds.
	 */
	@Override public void run() {
		parent.getParent(this, (p) -> ((Chat)p).enableRefresh(false));
		flags&=~F_LOADING;
		refresh();
	}

	public void refresh(){
		if ((flags & F_LOCKED)!=0 || G.get().isBit(512) || G.get().isBit(8192)) return; // полная блокировка
		// Taken before rebuild, so a list that was at the end stays pinned to the end when
		// messages are added.
		boolean downed =atEnd();
		// The delay defers only while AlertBase.findBack returns something; otherwise the delay
		// flag is cleared and the refresh goes ahead.
		if ((flags & F_DELAY_UPDATE)!=0){
			if (AlertBase.findBack()!=null){
				flags =(flags & ~(F_UPDATE_WAS | F_UPDATE_WAS_AND_SCROLLDOWN))
						| F_UPDATE_WAS | (downed ? F_UPDATE_WAS_AND_SCROLLDOWN : 0);
				return;
			}
			flags &=~F_DELAY_UPDATE;
		}
		rebuild();
		// Only until the first revisibilization has run: each refresh restarts the 300 ms window,
		// and one revisibilization is posted.
		if ((flags & F_REVISED)==0){ // нет ещё фиксации видимости
			refreshed= SystemClock.uptimeMillis();
			if ((flags & F_REVIS)==0){
				flags |=F_REVIS;
				CallProxy.post(100,this::revisibilization);
			}
		}
		if (downed) scrollToBottom();
	}

	/**
	 * Rebuilds first so the found index matches current item positions; returns false when no
	 * message has that id.
	 */
	public final boolean scrollToMessage(String mid){
		rebuild();
		final int index=messages.findIndex(mid);
		if (index>=0){
			this.scrollToItem(index, 0, 300,
				(view)->{
					((ChatItemView)view).highlite();
				});
			return true;
		}
		return false;
	}

	/**
	 * Centres the label horizontally from its measured size, with y0 as its top.
	 */
	private void moveDate(View txtDate, int y0){
		int cx = (getWidth()-txtDate.getMeasuredWidth()) / 2;
		txtDate.layout(cx, y0, cx+ txtDate.getMeasuredWidth(), y0+ txtDate.getMeasuredHeight());
	}

	/**
	 * osy..sy is the inclusive range of item positions to cover. Labels of groups outside it, or
	 * marked unused by rebuild, are removed, and backward loops let removeFast swap in the tail
	 * safely.
	 */
	private void updateFloats(final int osy, final int sy){
		lastupdatetime = SystemClock.elapsedRealtime();
		// Only one checkhide is pending at a time; it re-checks the idle time itself.
		if ((flags &F_HIDESOMEDATES)==0){
			flags |=F_HIDESOMEDATES;
			CallProxy.post(3000,this::checkhide);
		}
		for (int i = visibledg.size() - 1;i>=0;i--){
			final DateGroup dg = visibledg.get(i);
			if (dg.unused || dg.pos1<osy || dg.pos0>sy){
				TextView view=dg.textViewRef.get();
				ChatView.this.removeView(view);
				Bench.removeFast(visibledg, i);
			}
		}
		boolean storyAva = (Chat.getCurrent() instanceof Data.Story);

		ArrayList<AvatarGroup> untouchable=null;
		for (int i = visibleavas.size()-1;i>=0;i--) {
			AvatarGroup ag=visibleavas.get(i);
			ag.used =false;
			// Avatars out of range, whose first item changed identity, or all of them outside
			// story chats, become candidates for reuse.
			if (ag.pos1<osy || ag.pos0>sy || ag.item0id!=this.getItemId(ag.pos0) || !storyAva){
				if (untouchable==null) untouchable=new ArrayList<>();
				Bench.removeFast(visibleavas, i);
				untouchable.add(ag);
			}
		}
		final int avaSize= Chat.AVASIZE;
		DateGroup lastdg=null;
		for (int i = osy; i <= sy; i++) {
			MessageItemData md=(MessageItemData)itemData(i);
			if (lastdg !=md.dateGroup) {
				lastdg =md.dateGroup;
				TextView view=lastdg.textViewRef!=null ? lastdg.textViewRef.get() : null;
				if (view==null) view=lastdg.setup();
				if (view.getParent()==null){
					FrameLayout.LayoutParams lpDateText = new FrameLayout.LayoutParams(view.getMeasuredWidth(),
							view.getMeasuredHeight());
					lpDateText.gravity= Gravity.CENTER_HORIZONTAL;
					view.setZ(1);
					ChatView.this.addView(view, lpDateText);
					visibledg.add(lastdg);
					lastdg.unused=false;
				}
				if (stillInvisibleAll()){
					lastdg.hide(true);
				}
				else
					view.setVisibility(VISIBLE);
			}
		}
		final int ihei=getHeight()*2;
		if (storyAva){ // аватарки отправителей
			// The avatar's left inset is the bottom padding, as with leftMargin in addAva.
			int paddingRight = getPaddingBottom();
			AvatarGroup founded;
			for (int i = osy; i <= sy; i++) {
				Data.Sender s = messages.get(i).getSender();
				if (s==null) continue;
				// Reuse order: an existing group of this sender that can extend to i, then a
				// leftover group of the same sender, then any leftover group, then a new one.
				founded = findag(i, s);
				if (founded==null){
					if (untouchable!=null){
						for (int j=untouchable.size()-1;j>=0;j--){
							AvatarGroup o=untouchable.get(j);
							if (o.sender==s){
								Bench.removeFast(untouchable, j);
								founded =o;
								break;
							}
						}
						if (founded==null && untouchable.size()>0){
							founded =untouchable.get(untouchable.size()-1);
							untouchable.remove(untouchable.size()-1);
						}
					}
					if (founded==null) founded =new AvatarGroup();
					founded.sender =s;
					founded.item0id =this.getItemId(i);
					founded.pos0=founded.pos1=i;
					addAva(founded, founded.setup());
				}
				founded.used =true;
			}
			if (untouchable!=null){
				for (AvatarGroup g:untouchable){
					this.removeView(g.avatarViewRef.get());
				}
			}
			final int maxy= this.getHeight()-avaSize-paddingRight;
			int y;
			for (int i=visibleavas.size()-1;i>=0;i--){
				AvatarGroup g=visibleavas.get(i);
				if (g.used){
					g.loadAva();
					// The avatar's bottom aligns with the group's last row, capped at maxy, but
					// never above the group's first row plus dp5. With avaSize 40, last-row bottom
					// 900 and maxy 800, y = 800; if the first row's top is 850, y becomes 855.
					y = Math.min(ChatView.this.itemYb(g.pos1, ihei) - avaSize, maxy);
					y = Math.max(ChatView.this.itemY(g.pos0, -10000) + Consts.dp5, y);
					g.avatarViewRef.get().layout(paddingRight, y, paddingRight + avaSize, y + avaSize);
				}
				else {
					this.removeView(g.avatarViewRef.get());
					Bench.removeFast(visibleavas,i);
				}
			}
		}
		final int miny=getPaddingTop();
		for (DateGroup g : visibledg){
			TextView txtDate=g.textViewRef.get();
			int maxDateY=itemYb(g.pos1,ihei)-txtDate.getMeasuredHeight()-Consts.dp5;
			int y;
			// When the group started above the range, its label is pinned to the top padding.
			// Otherwise it sits at its first row, with half of dp5 as gap except for message 0.
			// Either way it is capped so its bottom stays dp5 above the group's last row, which
			// lets the next day push it up.
			if (g.pos0<osy){
				g.flymode=true;
				y=miny;
			}
			else {
				y=itemY(g.pos0,0)+(g.pos0>0 ? Consts.dp5/2 : 0);
				g.flymode= y<miny;
				y=Math.max(y, miny);
			}
			y=Math.min(maxDateY, y);
			moveDate(txtDate, y);
			g.show(false);
		}
	}

	@Override protected void onScrollChanged(int scrollX, int scrollY, int oldScrollY) {
		Chat parent=this.parent.getParent(this);
		if (parent==null) return;
		// Without children there are no rows to measure for floats.
		if (getChildCount()==0) return;
		updateFloats(scrollY, oldScrollY);
		parent.scrolled(scrollX);
		if (messages!=null){
			// Refresh is allowed only when the list can't scroll further up.
			parent.enableRefresh(!canScrollVertically(-1));
			flags &=~F_SHOWDNBTN;
			if (messages.size()>5 && (scrollY!=0 || oldScrollY!=0)){
				// With 20 messages, oldScrollY 10 is below 17, so the button is requested; it
				// shows only once F_REVISED is also set.
				if (oldScrollY<messages.size()-3) flags |=F_SHOWDNBTN;
				parent.showPgDnButton( (F_SHOWDNBTN | F_REVISED)==(flags & (F_SHOWDNBTN | F_REVISED)) );
			}
			else
				parent.showPgDnButton(false);
		}
	}

	/// возвращает true если контент изменился
	public final boolean setChatHub(Data.ChatHub chat){
		// null detaches the view: it cancels the pending loading post and unregisters from events.
		// For the same collection with an unchanged tag it returns false and does nothing else.
		// Otherwise it registers, posts the end of loading in 300 ms, consumes keeplist once,
		// rebuilds, and scrolls to the end only for a different collection.
		if (chat==null){
			messages=null;
			CallProxy.unpost(this);
			G.get().unreg(this);
			return true;
		}
		else {
			enable_touch_scroll();
			boolean consistant=(messages == chat.getCommon());
			if (consistant && messagesTag==messages.getTag())
				return false;
			G.get().reg(this, 0x400000);
			CallProxy.post(300,this);
			messages = chat.getCommon();
			load(chat.getCommon().keeplist);
			chat.getCommon().keeplist =null;
			rebuild();
			if (!consistant) scrollToBottom();
			return true;
		}
	}

	public final void disableRefresh(){
		// Sets a bit on the shared G state, so refresh returns early in every ChatView until
		// enableRefresh clears it.
		G.get().setBit(512);
	}

	public final void enableRefresh(){
		G.get().clrBit(512);
		parent.getParent(this,(p)->((Chat)p).scrolled(0));
	}

	public final void updateTrButtons(){
		forEachVisible((i,v)->{
			ChatItemView cv=(ChatItemView)v;
			cv.setupTrButton((Data.ChatMessage)cv.getTag());
		});
	}

	public final Data.Messages getMessages(){
		return messages;
	}

	public final Data.ChatMessage getMessage(int item){
		// Throws when the collection changed since the last rebuild, because the positions would
		// no longer match the items.
		if (messagesTag != messages.getTag()) throw new Error();
		return messages.get(item);
	}

	@Override public void globalEvent(int code, Object o) {
        // сигнал важности 4М повлиял на целостность данных или UI чата, который следует обновить
        if ((code& 0x400000)!=0){
			// Handles only this view's collection. A send in progress also scrolls to the end, and
			// during loading the end-of-loading post is pushed back another 300 ms.
			if (o instanceof Data.Messages && o==messages){
				boolean onSend = messages.isOnSend();
				refresh();
				if (onSend) scrollToBottom();
				if ((flags &F_LOADING)!=0){
					CallProxy.unpost(this);
					CallProxy.post(300,this);
				}
			}
			if (o instanceof UpdTransparency){
				UpdTransparency upd=(UpdTransparency)o;
				// Applies only when the message currently has a view in this list.
				ChatItemView cv=upd.m.getView(this);
				if (cv!=null) cv.updateTransparency(false);
			}
        }
    }

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the reg in setChatHub, so a detached list receives no further events.
		G.get().unreg(this);
	}

	private static class UpdTransparency {
		Data.ChatMessage m;
		UpdTransparency(Data.ChatMessage m){
			this.m=m;
		}
	}

	/**
	 * A run of consecutive messages from one sender, at positions pos0 to pos1, sharing one
	 * floating avatar view. pos values of -1 mean the group has no position yet, and expandPos
	 * then restarts it at the requested position.
	 */
	static class AvatarGroup {
		Data.Sender sender;
		Avas.Ava avatar;
		WeakReference<ImageView> avatarViewRef;
		boolean used;
		int item0id =0; // защита от смены первого сообщения группы
		int pos0=-1;
		int pos1=-1;

		ImageView setup() {
			ImageView avatarView = avatarViewRef!=null ? avatarViewRef.get() : null;
			if (avatarView == null) {
				avatarView = new ImageView(CoreApp.ca());
				avatarViewRef = new WeakReference<>(avatarView);
			}
			avatarView.setZ(1);
			loadAva();
			// Opens the profile only for senders that have a user id.
			avatarView.setOnClickListener((v)->{
				if (sender !=null && sender.userId()!=null){
					CoreApp.ca().toFrag(AlienProfile.class, sender);
				}
			});
			return avatarView;
		}

		/**
		 * Starts a load only when the sender's avatar object differs from the one last loaded, so
		 * repeated layouts do not reload it.
		 */
		private void loadAva(){
			if (avatar!=sender.getAva()){
				avatar=sender.getAva();
				avatar.loadTo(5, Chat.AVASIZE, true, this.avatarViewRef.get());
			}
		}
	}

	/**
	 * Returns the first group of this sender that covers i or can be extended to it; expandPos
	 * updates the bounds as a side effect.
	 */
	private AvatarGroup findag(int i, Data.Sender s) {
		for (AvatarGroup g:visibleavas){
			if (g.sender==s)
				if (expandPos(g, i, s))
					return g;
		}
		return null;
	}

	/**
	 * Extends a group to pos only if every message in between belongs to the same sender.
	 * Downward, the check starts at pos1 itself: for group 5..7 and pos 9, positions 7 and 8 are
	 * checked, and a different sender at 8 fails. Moving pos0 also updates item0id.
	 */
	private boolean expandPos(AvatarGroup g,int pos, Data.Sender sender){
		if (pos >= g.pos0 && pos <= g.pos1) return true;
		if (g.sender !=sender) return false;
		if (g.pos0<0 || g.pos1<0) { // он снова появился
			g.item0id = this.getItemId(pos);
			g.pos0 = pos;
			g.pos1 = pos;
			return true;
		}
		if (pos<g.pos0){
			boolean peep=false;
			for (int i=pos+1;i<g.pos0;i++){
				Data.ChatMessage m=messages.get(i);
				if (m.getSender()!=sender) {
					peep=true;
					break;
				}
			}
			if (!peep) {
				g.item0id = this.getItemId(pos);
				g.pos0 = pos;
				return true;
			}
		}
		else if (pos>g.pos1){
			boolean peep=false;
			for (int i=g.pos1;i<pos;i++){
				Data.ChatMessage m=messages.get(i);
				if (m.getSender()!=sender) {
					peep=true;
					break;
				}
			}
			if (!peep){
				g.pos1 = pos;
				return true;
			}
			return false;
		}
		return false;
	}

	private void addAva(AvatarGroup g, ImageView avatarView){
		if (avatarView.getParent()==null) {
			int avasize= Chat.AVASIZE;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(avasize, avasize);
			lp.gravity = Gravity.LEFT;
			// The same inset as paddingRight in updateFloats, where layout sets the final
			// position.
			lp.leftMargin = getPaddingBottom();
			ChatView.this.addView(avatarView, lp);
		}
		// During the invisible window avatars start transparent; revisibilization makes them
		// opaque.
		if (stillInvisibleAll()) avatarView.setAlpha(0);
		visibleavas.add(g);
	}

	/**
	 * Returns the height of the date label for the row's group, creating and measuring the label
	 * if needed.
	 */
	public final int allocDate(int index) {
		MessageItemData md = (MessageItemData) itemData(index);
		DateGroup grp=md.dateGroup;
		TextView view=grp.setup();
		return view.getMeasuredHeight();
	}

	private void checkhide(){
		long tick = SystemClock.elapsedRealtime();
		// If scrolling happened less than 3 s ago, it waits for the remainder: an update 1200 ms
		// ago reposts it in 1800 ms.
		if (tick-lastupdatetime < 3000){
			this.flags|=F_HIDESOMEDATES;
			CallProxy.post((int)((long)3000-(tick-lastupdatetime)),this::checkhide);
			return;
		}
		flags &=~F_HIDESOMEDATES;
		// Only pinned labels fade; labels above their own first row stay visible.
		for (DateGroup g:visibledg){
			if (g.flymode)
				g.hide(false);
		}
	}
}
