/*
 * Shows another user's profile: login, badge, karma, avatar pager, personal fields, like button
 * and chat or request button. All data lives in a State that prepareState keeps across view
 * rebuilds. buildView draws everything from state.data. globalEvent takes bitmasked updates,
 * copies them into state.data and redraws only the affected parts through refresh and updatePV.
 * The avatar subscription id is stored in State and released by State.clean.
 */
package com.velrorix.odigo.frags;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.Translator;
import com.velrorix.odigo.databinding.FragAlienprofBinding;
import com.velrorix.odigo.tabs.Friends;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.AvatarsPager;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

import java.util.ArrayList;
import java.util.Collections;

public class AlienProfile extends F<AlienProfile.State> {

	/**
	 * Null until buildView runs; refresh returns early in that case.
	 */
	FragAlienprofBinding ui;

	static class State implements Frag.State {
		Data.UserProfile data;
		ArrayList<Avas.Ava> avas = new ArrayList<>();
		/**
		 * Set when a like request is sent and cleared when an UpdateAlienDude carrying liked
		 * arrives, so repeated taps send nothing in between.
		 */
		boolean likelocked = false;
		/**
		 * Zero means no avatar subscription; otherwise it holds the id from subscribeForAvatars,
		 * which clean releases.
		 */
		int subscribed = 0;

		@Override
		public void clean() {
			if (subscribed != 0) {
				App.meteor.unsubscribe(subscribed);
			}
		}
	}

	public AlienProfile() {
		// mask of the global events handled in globalEvent
		super(308283392);
	}

	@Override
	protected State prepareState(State s, Object aarg) {
		// Only a new State loads the user from RuntimeStorage; a kept State is returned as is and
		// aarg is ignored.
		if (s == null) {
			s = new State();
			s.data = RuntimeStorage.getUser(aarg);
		}
		return s;
	}

	/**
	 * Turns interest ids into "emoji+title" items joined by ", " and hides outer when nothing is
	 * left. The four resource arrays are read in parallel by index, so they must share length and
	 * order. Ids of 0 or below, and ids not found in intids, are dropped: {5, 0, 9} with 9 unknown
	 * shows only item 5.
	 */
	private void setInts(View outer, TextView in, Integer[] ints) {
		if (ints == null || ints.length == 0) {
			outer.setVisibility(View.GONE);
			return;
		}
		else {
			outer.setVisibility(View.VISIBLE);
		}

		ArrayList<Profile.IntItem> li = new ArrayList<>();

		int[] intids = App.ctx().getResources().getIntArray(R.array.intids);
		String[] intnames = App.ctx().getResources().getStringArray(R.array.interests);
		String[] intemoji = App.ctx().getResources().getStringArray(R.array.intemoji);
		int[] intord = App.ctx().getResources().getIntArray(R.array.intord);

		for (int i : ints) {
			if (i > 0) {
				for (int e = 0; e < intids.length; e++) {
					if (intids[e] == i) {
						li.add(new Profile.IntItem(intids[e], intord[e], intnames[e], intemoji[e]));
						break;
					}
				}
			}
		}
		if (li.size() == 0) {
			outer.setVisibility(View.GONE);
			return;
		}

		StringBuilder text = new StringBuilder();
		// Order comes from Profile.IntItem's natural ordering, not from the input order.
		Collections.sort(li);

		for (Profile.IntItem i : li) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(i.emoji);
			text.append(i.title);
		}

		in.setText(text);
		in.setTextColor(Color.WHITE);
	}

	/**
	 * Built with nulls and wired to the views later in buildView through init.
	 */
	AvatarsPager apager = new AvatarsPager(null, null);

	/**
	 * Ensures a main avatar exists, falling back to ava404. Then removes copies of it and hidden
	 * avatars from the list, sorts the rest and puts the main avatar at index 0 before handing the
	 * list to the pager.
	 */
	private void prepareavas() {
		if (state.data.ava == null) {
			state.data.ava = RuntimeStorage.avas.ava404();
		}
		delAva(state.data.ava);
		for (int i = state.avas.size() - 1; i >= 0; i--) {
			if (state.avas.get(i).hide) {
				// Swap-remove: the last element fills slot i. Walking backwards means that element
				// was already checked, and the sort below restores order.
				if (i < state.avas.size() - 1) {
					state.avas.set(i, state.avas.get(state.avas.size() - 1));
				}
				state.avas.remove(state.avas.size() - 1);
			}
		}
		Collections.sort(state.avas);
		state.avas.add(0, state.data.ava);
		apager.refreshAvas(state.avas);
	}

	/**
	 * True while a subscribe request is in flight, so subscribeForAvas does not send a second one.
	 */
	boolean subscribing = false;

	/**
	 * Three cases: a friend (fid set) gets an open-chat button, another user with a pk gets a
	 * request button gated by karma, and anyone else gets no button.
	 */
	private void chatKnopka() {
		if (state.data.fid != null) {// друг
			ui.notenoughkarma.setVisibility(View.GONE);
			// The button is pointless when the current chat is already with this friend, matched
			// by pk.
			if (Chat.getCurrent() instanceof Data.Friend && Bench.same(state.data.pk, ((Data.Friend) Chat.getCurrent()).pk)) {
				ui.chat.setVisibility(View.GONE);
			}
			else {
				ui.chat.setEnabled(true);
				ui.chat.setText(App.gets(R.string.request_button_friend));
				ui.chat.setVisibility(View.VISIBLE);
				ui.chat.setOnClickListener(view -> {
					Data.Friend fr = App.meteor.findFriend(state.data.fid);
					if (fr != null) {
						App.meteor.activateChatFor(fr, 2);
					}
				});
			}
		}
		else if (!App.acc.getUserId().equals(state.data.userid) && state.data.pk != null) {
			ui.chat.setText(App.gets(R.string.request_button));
			ui.chat.setVisibility(View.VISIBLE);
			// The lock needs both conditions: level 1 with karma 5 against karmaForReq 10 disables
			// the button, while level 2 never does.
			if (App.meteor.getLevel() < 2 && App.meteor.getActiveKarma() < state.data.karmaForReq) {
				ui.notenoughkarma.setText(Utils.replacer(R.string.request_text_not_enough_karma, state.data.karmaForReq + ""));
				ui.notenoughkarma.setVisibility(View.VISIBLE);
				ui.chat.setEnabled(false);
				// The empty listener replaces any listener set earlier on this reused button.
				ui.chat.setOnClickListener(view -> {

				});
			}
			else {
				ui.notenoughkarma.setVisibility(View.GONE);
				ui.chat.setEnabled(true);
				ui.chat.setOnClickListener(view -> {
					// BigText collects the text, BTP.put passes it here, the profile encodes it
					// and sends the request; a non-zero userId in the reply raises I.askAlert.
					App.ca().toFrag(BigText.class, new BTP(text -> state.data.encode(text, (p, en, pk) -> {
						App.meteor.sendChatRequest(state.data.userid, p, en, userId -> {
							if (userId != 0) {
								I.askAlert(userId);
							}
						});
					})));
				});
			}
		}
		else {
			ui.chat.setVisibility(View.GONE);
		}
	}

	@Override
	protected View buildView(LayoutInflater inflater, ViewGroup container) {
		App.hideKeyboard();
		// Runs before inflation because it needs only state; the calls after inflate need ui.
		subscribeForAvas();
		setHasOptionsMenu(true);
		ui = FragAlienprofBinding.inflate(inflater, container, false);

		ui.toolbar.initBack(() -> {
			onBackPressed();
		});

		ui.toolbar.setTitle(App.gets(R.string.friend_profile_titile), true);

		ui.login.setText(state.data.login);
		chatKnopka();

		// INVISIBLE keeps the view's space, so its width is also cut to 1 px to collapse it.
		if (!state.data.isFriend || state.data.official) {
			ui.frstar.setVisibility(View.GONE);
			ui.frbg.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams lp = ui.frbg.getLayoutParams();
			lp.width = 1;
			ui.frbg.setLayoutParams(lp);
		}

		updateLevel();
		// Flags -1 set every bit, so every section is drawn from state.data; with null info
		// nothing is copied.
		updatePV(null, -1);

		apager.init(ui.toolbar, ui.avatar, () -> {

			int[] l = new int[2];
			ui.sv.getLocationOnScreen(l);
			return l[1];

		}, (y) -> {

			ui.sv.scrollTo(0, y);
		}, (a) -> {

			// Below half the toolbar stays clear; above it opacity rises linearly. a = 0.75 gives
			// alpha 0.5 and background alpha round(127.5) = 128.
			float alpha = a < 0.5 ? 0 : ((a - 0.5f) * 2);
			ui.toolbar.getBackground().setAlpha(Math.round(alpha * 255));
			ui.toolbar.setTitleAlpha(alpha);
			ui.shadow.setAlpha(alpha);
		});

		ui.sv.handler = (dy) -> {
			apager.updateScroll(dy);
		};

		ui.avatar.setIndicator(ui.indicator);

		prepareavas();

		// The like button is shown only for a non-deleted friend marked likable.
		if (!state.data.isDeleted && state.data.fid != null && state.data.likable) {
			ui.like.changeImage(App.getResDrawable(state.data.liked ? R.drawable.ic_like_gold : R.drawable.ic_like_white));
			ScaleButton.setAction(ui.like, () -> {
				if (state.data.likable && !state.likelocked && state.data.fid != null) {
					state.likelocked = true;
					// The icon is not flipped here; it changes when the server's UpdateAlienDude
					// arrives in globalEvent.
					App.meteor.likeFriend(state.data.fid, !state.data.liked);
				}
			});
		}
		else {
			ui.likebg.setVisibility(View.GONE);
			ui.like.setVisibility(View.GONE);
		}

		ui.karmn.setText(state.data.karma + "");

		return ui.getRoot();
	}

	/**
	 * Each flag bit selects one section: 1 gender, 2 age, 32 country, 16 self info, 8 hobbies and
	 * 4 languages. With non-null info the field is first copied into state.data; otherwise the
	 * section is redrawn from what state.data already holds.
	 */
	private void updatePV(Data.FriendInfo info, int flags) {
		if ((flags & 1) != 0) {
			if (info != null) {
				state.data.gender = info.gender;
			}

			if (state.data.gender == 1) {
				ui.genderclick.setVisibility(View.VISIBLE);
				ui.gender.setText(App.gets(R.string.gender_m));
				ui.gender.setTextColor(Color.WHITE);
			}
			else if (state.data.gender == 2) {
				ui.genderclick.setVisibility(View.VISIBLE);
				ui.gender.setText(App.gets(R.string.gender_f));
				ui.gender.setTextColor(Color.WHITE);
			}
			else {
				ui.genderclick.setVisibility(View.GONE);
			}
		}
		if ((flags & 2) != 0) {
			if (info != null) {
				state.data.age_0 = info.age_0;
				state.data.age_1 = info.age_1;
			}

			// Equal bounds give one age, or hide the row when both are 0; different bounds give a
			// range.
			if (state.data.age_0 == state.data.age_1) {
				if (state.data.age_0 == 0) {
					ui.ageclick.setVisibility(View.GONE);
				}
				else {
					ui.ageclick.setVisibility(View.VISIBLE);
					ui.age.setText(Utils.makeYears(state.data.age_0));
					ui.age.setTextColor(Color.WHITE);
				}
			}
			else {
				ui.ageclick.setVisibility(View.VISIBLE);
				ui.age.setText(Utils.makeYears(state.data.age_0, state.data.age_1));
				ui.age.setTextColor(Color.WHITE);
			}
		}
		if ((flags & 32) != 0) {
			if (info != null) {
				state.data.country = info.country;
			}
			String cname = Utils.findCountry(state.data.country);
			if (cname == null) {
				ui.countryclick.setVisibility(View.GONE);
			}
			else {

				ui.countryclick.setVisibility(View.VISIBLE);
				StringBuilder r = new StringBuilder();
				// Splits off the first four characters with a space, so the country name needs at
				// least four characters.
				r.append(cname, 0, 4);
				r.append(" ");
				r.append(cname, 4, cname.length());

				ui.country.setText(r);
				ui.country.setTextColor(Color.WHITE);
			}
		}
		if ((flags & 16) != 0) {
			if (info != null) {
				state.data.selfinfo = info.selfinfo;
			}
			String cn = state.data.selfinfo;
			if (cn == null || cn.length() == 0) {
				ui.aboutclick.setVisibility(View.GONE);
			}
			else {
				ui.aboutclick.setVisibility(View.VISIBLE);
				ui.selfinfo.setText(cn);
				ui.selfinfo.setTextColor(Color.WHITE);
			}
		}
		if ((flags & 8) != 0) {
			if (info != null) {
				state.data.hobby = info.hobby;
				state.data.hobbymatch = info.hobbymatch;
			}
			if (ui != null) {
				setInts(ui.hobbyclick, ui.hobby, state.data.hobby);
				setInts(ui.hobbymatchclick, ui.hobbymatch, state.data.hobbymatch);
			}
		}
		if ((flags & 4) != 0) {
			if (info != null) {
				state.data.language = info.language;
			}
			Translator.Lang[] lss = Translator.getlss(Translator.Lang.class);

			// With no languages set, the row lists the text of every language from getlss.
			if (state.data.language == null || state.data.language.length <= 0) {
				StringBuilder result = new StringBuilder();
				for (Translator.Lang l : lss) {
					String termin = l.code;
					if (result.length() > 0) {
						result.append(", ");
					}
					result.append(l.getText());
				}
				ui.langs.setText(result.toString());
			}
			else {
				// The raw codes are shown first, then replaced by the names of the codes found in
				// lss, in the user's order. Unknown codes drop out, and if none match the row ends
				// up empty.
				StringBuilder ids = new StringBuilder();
				ArrayList<String> codes = new ArrayList<>();
				for (String l : state.data.language) {
					codes.add(l);
					if (ids.length() > 0) {
						ids.append(", ");
					}
					ids.append(l);
				}
				ui.langs.setText(ids.toString());
				ids.setLength(0);
				for (String code : codes) {
					for (Translator.Lang l : lss) {
						String termin = l.code;
						if (termin.equals(code)) {
							if (ids.length() > 0) {
								ids.append(", ");
							}
							ids.append(l.getText());
						}
					}
				}
				ui.langs.setText(ids.toString());
			}
		}
	}

	/**
	 * Official outranks level. A shown badge is made square (width = height), while a missing one
	 * is hidden and shrunk to 1 px wide.
	 */
	private void updateLevel() {
		Drawable sign = null;
		if (state.data.official) {
			sign = App.getResDrawable(R.drawable.ic_official);
		}
		else if (state.data.level == 1) {
			sign = App.getResDrawable(R.drawable.ic_verified);
		}
		else if (state.data.level == 2) {
			sign = App.getResDrawable(R.drawable.ic_vip);
		}
		if (sign == null) {
			ui.sign.setVisibility(View.INVISIBLE);
			ui.sign.setImageDrawable(null);
			ViewGroup.LayoutParams lp = ui.sign.getLayoutParams();
			lp.width = 1;
			ui.sign.setLayoutParams(lp);
		}
		else {
			ui.sign.setVisibility(View.VISIBLE);
			ui.sign.setImageDrawable(sign);
			ViewGroup.LayoutParams lp = ui.sign.getLayoutParams();
			lp.width = lp.height;
			ui.sign.setLayoutParams(lp);
		}
	}

	@Override
	public void globalEvent(int gevent, Object arg) {

		// Each non-null field of the update is applied, but only when it concerns this user.
		if ((gevent & 0x10000000) != 0 && arg instanceof UpdateAlienDude) {
			UpdateAlienDude uad = (UpdateAlienDude) arg;
			if (uad.userid.equals(state.data.userid)) {
				if (uad.liked != null) {
					state.data.liked = uad.liked;
					state.likelocked = false;
					ui.like.changeImage(App.getResDrawable(state.data.liked ? R.drawable.ic_like_gold : R.drawable.ic_like_white));
				}
				if (uad.karma != null) {
					state.data.karma = uad.karma;
					ui.karmn.setText(state.data.karma + "");
				}
				if (uad.dirtypv != null) {
					updatePV(uad.f, uad.dirtypv);
				}
			}
		}

		if ((gevent & 0x200000) != 0 && arg instanceof Friends.RefreshParams) {
			Friends.RefreshParams updFriend = (Friends.RefreshParams) arg;
			if (updFriend.friend != null && state.data.userid.equals(updFriend.friend.friendUserId)) {
				// ORed so that bits from earlier events stay pending until refresh clears them.
				state.data.changed |= updFriend.changed;

				if ((updFriend.changed & 2) != 0) {
					state.data.login = updFriend.friend.login;
				}
				if ((updFriend.changed & 0x80) != 0) {
					state.data.level = updFriend.friend.level;
					state.data.official = updFriend.friend.official;
				}
				if ((updFriend.changed & 1) != 0) {
					state.data.ava = updFriend.friend.ava;
				}
				if (state.data.changed != 0) {
					refresh();
				}
			}
		}

		// An Ava arg replaces any copy of that avatar for this user, and the list is rebuilt for
		// any Ava arg. A String arg is treated as an avatar id to remove.
		if ((gevent & 0x800) != 0) {
			if (arg instanceof Avas.Ava) {
				Avas.Ava a = (Avas.Ava) arg;
				if (a.userid != null && a.userid.equals(state.data.userid)) {
					delAva(a);
					state.avas.add(a);
				}
				prepareavas();
			}
			if (arg instanceof String) {
				for (int i = 0; i < state.avas.size(); i++) {
					if (state.avas.get(i).id.equals(arg)) {
						state.avas.remove(i);
						prepareavas();
						break;
					}
				}
			}
		}

		// Identity check: only an event carrying this exact profile object refreshes it.
		if ((gevent & 0x400000) != 0 && state.data == arg) {
			refresh();
		}

		if ((gevent & 0x2000000) != 0) {
			Data.Friend fr = (Data.Friend) arg;
			if (Bench.same(state.data.userid, fr.friendUserId)) {

				int mode = 0;
				if (CoreApp.ca().getActiveFrag() == this) {
					mode = 2;
				}

				// Chat opens only while this fragment is active. An open keyboard is hidden first
				// and the chat is opened 300 ms later.
				if (mode != 0) {
					if (App.isKeyboardShown()) {
						App.hideKeyboard();
						int postMode = mode;
						CallProxy.post(300, () -> {
							App.meteor.activateChatFor(fr, postMode);
						});
					}
					else {
						App.meteor.activateChatFor(fr, mode);

					}
				}
			}
		}
	}

	@Override
	public boolean doBack() {
		// Inverts the pager's result, so a back press the pager consumed becomes false here.
		return !apager.doBack();
	}

	private void delAva(Avas.Ava ava) {
		for (int i = state.avas.size() - 1; i >= 0; i--) {
			if (Avas.same(state.avas.get(i), ava)) {
				state.avas.remove(i);
			}
		}
	}

	/**
	 * Maps the bits in state.data.changed to screen updates. 0x400, 0x800, 0x1000, 0x4000 and
	 * 0x8000 become updatePV flags 1, 2, 32, 8 and 16; 0x2000 redraws karma and 0x10000 redraws
	 * the chat button.
	 */
	private void refresh() {
		// A reply may come before the view is built; buildView draws from state.data then.
		if (ui == null) {
			return;
		}

		if ((state.data.changed & 2) != 0) {
			if (state.data.login != null) {
				ui.login.setText(state.data.login);
			}
			else {
				// A null login hides the karma views and puts a status text in the language row.
				ui.karmabg.setVisibility(View.GONE);
				ui.karm.setVisibility(View.GONE);
				ui.karmn.setVisibility(View.GONE);
				ui.langtitle.setText("статус");
				ui.langs.setText("☠ потрачено");
			}
		}
		if ((state.data.changed & 0x80) != 0) {
			updateLevel();
		}
		if ((state.data.changed & 1) != 0) {
			prepareavas();
		}

		if ((state.data.changed & 0x2000) != 0) {
			ui.karmn.setText(state.data.karma + "");
		}

		int pv = 0;
		if ((state.data.changed & 0x400) != 0) {
			pv |= 1;
		}
		if ((state.data.changed & 0x800) != 0) {
			pv |= 2;
		}
		if ((state.data.changed & 0x1000) != 0) {
			pv |= 32;
		}
		if ((state.data.changed & 0x4000) != 0) {
			pv |= 8;
		}
		if ((state.data.changed & 0x8000) != 0) {
			pv |= 16;
		}

		if (pv != 0) {
			// state.data is passed as info, so updatePV copies each field onto itself and then
			// redraws it.
			updatePV(state.data, pv);
		}

		if ((state.data.changed & 0x10000) != 0) {
			chatKnopka();
		}

		// Cleared so the next event starts from no pending bits.
		state.data.changed = 0;
		subscribeForAvas();
	}

	private void subscribeForAvas() {
		// Subscribes once. The returned id is always kept; the avatars are fetched only while this
		// fragment is still the active one.
		if (state.subscribed == 0 && !subscribing && App.meteor.isLoggedIn()) {
			subscribing = true;
			// Keeps the State that asked, so the returned id is stored on it.
			final State st = state;
			App.meteor.subscribeForAvatars(state.data.userid, (subc) -> {
				subscribing = false;
				st.subscribed = subc;
				if (CoreApp.ca().getActiveFrag() == this) {
					RuntimeStorage.subsAvasGet(state.data.userid);
				}
			});
		}
	}

	@Override
	public void forceOnBack() {
		apager.doBack();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels pending avatar loading in RuntimeStorage when the fragment is destroyed.
		RuntimeStorage.avas.cancelLoad(3);
	}

	/**
	 * Event payload for globalEvent: null fields mean no change. dirtypv carries updatePV flags,
	 * and f supplies the new values.
	 */
	public static class UpdateAlienDude {
		public Integer dirtypv;
		String userid;
		public Boolean liked;
		public Integer karma;
		Data.FriendInfo f;

		public UpdateAlienDude(Data.Friend f) {
			this.f = f;
			this.userid = f.friendUserId;
		}
	}

	/**
	 * Settings for the BigText request screen: text of 20 to 200 characters with a custom send
	 * button.
	 */
	static class BTP extends BigText.Params {
		Interfaces.StringResult callback;
		String text;

		BTP(Interfaces.StringResult callback) {
			super(App.gets(R.string.request_title), "", 200);
			this.callback = callback;

			MINLEN = 20;
			MAXLEN = 200;
			hint = App.gets(R.string.request_text);
			hintcolor = Color.WHITE;
			customtext = App.gets(R.string.request_button_send);
			gravity = Gravity.CENTER;
		}

		@Override
		public void put(String text, int actionId) {
			this.text = text;
			// The callback fires only for the send action (actionId 2) with at least MINLEN
			// characters: 15 characters are ignored, 25 are passed on.
			if (this.text.length() >= MINLEN && actionId == 2) {
				callback.rslt(this.text);
			}
		}
	}
}
