// Stand-in for the app's Meteor backend: its methods and publications, working on in-memory state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static standin.Server.*;

class Methods {
	static final long DAY = 86400000L;
	static final long INVITE_WINDOW = 7 * DAY;
	static final int INVITE_REWARD = 10, INVITE_SELF_BONUS = 5, KARMA_FOR_REQ = 0, FREE_TRANSLATIONS = 20;
	static final String[] EMO = {"e_red_heart", "e_tears_of_joy", "e_folded_hands", "e_exploding_head", "e_facepalming",
		"e_sad_face", "e_screaming", "e_nauseated_face", "e_swears"};
	static final Set<String> CLOSED = Set.of("leave", "gone", "kick", "deleted", "unfrended");

	final Server s;

	static class Acc {
		String id, digest, device;
		final Set<String> tokens = new HashSet<>();
		long created = System.currentTimeMillis(), lastAct = created;
		int bonus, sinceCaptcha, trDay, trCount;
		final JsonArray subscriptions = new JsonArray();
	}

	final Map<String, Acc> accs = new HashMap<>();
	/** e-mail → last code sent to it */
	final Map<String, String> codes = new HashMap<>();
	/** userId → {email, code} awaiting confirmation */
	final Map<String, String[]> pendingEmail = new HashMap<>();
	final Map<String, Integer> promos = new HashMap<>();
	final Set<String> promoUsed = new HashSet<>(), captchas = new HashSet<>(), viewed = new HashSet<>(), read = new HashSet<>();
	final Map<String, Long> azure = new HashMap<>();
	/** storyId → userId → emoji */
	final Map<String, Map<String, String>> emo = new HashMap<>();
	final Map<String, LinkedHashSet<String>> favor = new HashMap<>();
	final Map<String, JsonObject> notify = new HashMap<>();
	final List<JsonObject> feedback = new ArrayList<>(), abuse = new ArrayList<>(), events = new ArrayList<>();
	int robotEvery = 10;

	Methods(Server s) {this.s = s;}

	void init() {
		String[] cats = {"ava_animals", "ava_people", "ava_fantasy"};
		for (int c = 0; c < cats.length; c++)
			for (int i = 1; i <= 4; i++) {
				String id = cats[c].substring(4) + i;
				s.col("avatars").put(id, o("_id", id, "cat", cats[c], "permitted", 2, "createdAt", date(now())));
				urls(s.get("avatars", id), "/img/" + id);
			}
		s.col("statistics").put("users", o("_id", "users", "name", "users_count", "value", 0));
		s.col("statistics").put("pickups", o("_id", "pickups", "name", "pickups_count", "value", 0));
		String promo = rid(8).toLowerCase();
		promos.put(promo, 50);
		System.out.println("[standin] promo code: " + promo);
	}

	JsonObject urls(JsonObject d, String path) {
		d.addProperty("low", s.httpBase() + path + "/48.png");
		d.addProperty("medium", s.httpBase() + path + "/96.png");
		d.addProperty("high", s.httpBase() + path + "/192.png");
		return d;
	}

	// ==================== dispatch ====================

	JsonElement call(Server.Session ss, String name, JsonArray params) {
		JsonObject p = params.size() > 0 && params.get(0).isJsonObject() ? params.get(0).getAsJsonObject() : new JsonObject();
		switch (name) {
			case "createUser": return createUser(ss, p);
			case "login": return login(ss, p);
			case "users.loginExistCheck": return j(byName(str(p, "username", "")) != null);
			case "users.getUserData": return userData(p);
			case "users.reset": return reset(p);
			case "users.resetConfirm": return resetConfirm(p);
			case "users.getInviteStatus":
				return o("millisecondsLeft", ss.userId == null ? INVITE_WINDOW : inviteLeft(acc(ss.userId)), "karmaReward", INVITE_REWARD);
		}
		String me = ss.userId;
		if (me == null) throw new MErr(403, "Not logged in");
		switch (name) {
			case "changePassword": return changePassword(me, params);
			case "users.getStartScreen": return j(s.find("friends", d -> mine(d, me)).isEmpty() ? "main" : "friends");
			case "users.setAndroidDeviceToken":
				acc(me).device = str(p, "deviceToken");
				return j(true);
			case "users.clearAndroidDeviceToken":
				if (str(p, "deviceToken", "").equals(acc(me).device)) acc(me).device = null;
				return j(true);
			case "users.editLogin": return editLogin(me, p);
			case "users.setProfileValue": return setProfileValue(me, p);
			case "users.get": return top(p);
			case "users.getOne": return getOne(me, p);
			case "users.inviteActivate": return inviteActivate(me, p);
			case "users.codeCheck": return codeCheck(me, p);
			case "users.event":
				events.add(o("userId", me, "event", p, "createdAt", date(now())));
				return j(true);
			case "users.deleteMyself": return deleteMyself(ss, me, p);
			case "avatars.get": return avatars();
			case "avatars.col2my": return col2my(me, p);
			case "avatars.setMain": return setMain(me, str(p, "avatarId"));
			case "avatars.deleteMy": return deleteAva(me, p);
			case "friends.activate": return fset(me, p, "new", false);
			case "friends.typing": return typing(me, p);
			case "friends.friendship": return friendship(me, p);
			case "friends.leave": return leave(me, p);
			case "friends.deleteFriend": return deleteFriend(me, myFriend(me, p), bool(p, "blacklist", false));
			case "friends.like": return like(me, p);
			case "friends.unLike": return unLike(me, p);
			case "friends.disLike": return disLike(me, p);
			case "friends.clearDialog": return clearDialog(me, p);
			case "friends.request": return request(me, p);
			case "friends.accept": return accept(me, p);
			case "friends.reject": return reject(me, p);
			case "messages.send": return send(me, p);
			case "messages.read": return readMessages(me, p);
			case "messages.delete": return deleteMessage(me, p);
			case "messages.setTranslate": return setTranslate(me, p);
			case "pickups.newPickup": return newPickup(me, p);
			case "pickups.deletePickup": return deletePickup(me, p);
			case "reCaptcha.checkAnd": return checkCaptcha(me, p);
			case "blacklist.removeById": {
				Set<String> ids = strs(arr(p, "id"));
				s.removeAll("blacklist", d -> mine(d, me) && ids.contains(id(d)));
				return j(true);
			}
			case "blacklist.removeAll":
				s.removeAll("blacklist", d -> mine(d, me));
				return j(true);
			case "promocodes.activate": return promo(me, p);
			case "email.existCheck": return j(byEmail(str(p, "email", ""), me) != null);
			case "emailVerification.init": return emailInit(me, p);
			case "emailVerification.confirm": return emailConfirm(me, p);
			case "feedback.send":
				feedback.add(o("userId", me, "feedback", p, "createdAt", date(now())));
				return j(true);
			case "subscriptions.get": return acc(me).subscriptions.deepCopy();
			case "subscriptions.googleReceiptVerify": return receipt(me, p);
			case "settings.get":
				return o("bestFileServer", s.httpBase(), "avatar404", ava404(), "requiredBuild", o("and", 26));
			case "translate.getAzureToken": return azureToken(me);
			case "stories.getCatsAndTags": return catsAndTags();
			case "stories.create": return createStory(me, p);
			case "stories.publish": return publish(me, p);
			case "stories.editTitle": return editStory(me, p, "sTitle");
			case "stories.editText": return editStory(me, p, "sText");
			case "stories.editTags": return editStory(me, p, "sTags");
			case "stories.editCat": return editStory(me, p, "sCat");
			case "stories.hide": return hideStory(me, p);
			case "stories.delete": return deleteStory(me, p);
			case "stories.get": return getStories(me, p);
			case "stories.getByFriendIds": return byFriends(me, p);
			case "stories.getMy": return getMy(me, p);
			case "stories.getMyFavor": return getMyFavor(me, p);
			case "stories.getOne": return story(myStory(null, p), me);
			case "stories.favorite": return favorite(me, p);
			case "stories.emo": return emoji(me, p);
			case "stories.notifySet":
				myStory(null, p);
				notify.put(str(p, "storyId") + "|" + me, o("notifyMeAll", bool(p, "notifyMeAll", false), "notifyMeReplies", bool(p, "notifyMeReplies", false)));
				return j(true);
			case "stories.abuse":
			case "sMessages.abuse":
				abuse.add(o("userId", me, "method", name, "report", p, "createdAt", date(now())));
				return j(true);
			case "sMessages.send": return sendComment(me, p);
			case "sMessages.remove": return removeComment(me, p);
		}
		throw new MErr(404, "Method '" + name + "' not found");
	}

	// ==================== publications ====================

	Server.Sub publish(Server.Session ss, String sid, String name, JsonObject p) {
		String me = ss.userId;
		if (me == null) throw new MErr(403, "Not logged in");
		long t0 = now();
		switch (name) {
			case "avatars.u": {
				String uid = str(p, "userId");
				if (uid == null || uid.equals(me)) return new Server.Sub(sid, "avatars_u", d -> mine(d, me));
				return new Server.Sub(sid, "avatars_u", d -> mine(d, uid) && !bool(d, "hide", false));
			}
			case "friends.my": return new Server.Sub(sid, "friends", d -> mine(d, me));
			case "statistics.all": return new Server.Sub(sid, "statistics", d -> true);
			case "blacklist.my": return new Server.Sub(sid, "blacklist", d -> mine(d, me));
			case "pickups.my": return new Server.Sub(sid, "pickups", d -> mine(d, me));
			case "profiles.my": return new Server.Sub(sid, "profiles", d -> id(d).equals(me));
			case "likes.my": {
				Set<String> first = newest("likes", d -> mine(d, me), num(p, "limit", 100));
				return new Server.Sub(sid, "likes", d -> mine(d, me) && (first.contains(id(d)) || ms(d.get("createdAt")) >= t0));
			}
			case "messagesUntil":
			case "messagesSince": {
				JsonObject f = myFriend(me, p);
				return timed(sid, "messages", p, name.endsWith("Since"), d -> id(f).equals(str(d, "friendId")) && mine(d, me));
			}
			case "sMessagesUntil":
			case "sMessagesSince": {
				String st = id(myStory(null, p));
				return timed(sid, "s_messages", p, name.endsWith("Since"), d -> st.equals(str(d, "storyId")));
			}
			case "stories.byId": {
				JsonObject st = myStory(null, p);
				view(me, st, num(p, "filterHash", 0));
				return new Server.Sub(sid, "stories", d -> id(d).equals(id(st)));
			}
		}
		throw new MErr(404, "Subscription '" + name + "' not found");
	}

	/** messagesUntil: the newest `limit` up to untilTime; messagesSince: everything from sinceTime on, live. */
	Server.Sub timed(String sid, String coll, JsonObject p, boolean live, Predicate<JsonObject> base) {
		if (live) {
			long since = ms(p.get("sinceTime"));
			return new Server.Sub(sid, coll, d -> base.test(d) && ms(d.get("createdAt")) >= since);
		}
		long until = ms(p.get("untilTime"));
		Set<String> ids = newest(coll, d -> base.test(d) && ms(d.get("createdAt")) <= until, num(p, "limit", 25));
		return new Server.Sub(sid, coll, d -> ids.contains(id(d)));
	}

	Set<String> newest(String coll, Predicate<JsonObject> p, int limit) {
		List<JsonObject> l = s.find(coll, p);
		l.sort(Comparator.comparingLong((JsonObject d) -> ms(d.get("createdAt"))).reversed());
		Set<String> r = new HashSet<>();
		for (int i = 0; i < Math.min(limit, l.size()); i++) r.add(id(l.get(i)));
		return r;
	}

	// ==================== accounts ====================

	static long now() {return System.currentTimeMillis();}

	static boolean mine(JsonObject d, String uid) {return uid.equals(str(d, "userId"));}

	Acc acc(String uid) {return accs.get(uid);}

	JsonObject user(String uid) {return s.get("users", uid);}

	JsonObject prof(String uid) {return user(uid).getAsJsonObject("profile");}

	String login(String uid) {return str(user(uid), "username", "");}

	String byName(String name) {
		for (JsonObject u : s.col("users").values()) if (str(u, "username", "").equalsIgnoreCase(name)) return id(u);
		return null;
	}

	String byEmail(String email, String except) {
		for (JsonObject u : s.col("users").values())
			if (!id(u).equals(except) && email.equalsIgnoreCase(str(u.getAsJsonObject("profile"), "email", ""))) return id(u);
		return null;
	}

	String code(String email) {
		String c = String.valueOf(100000 + RND.nextInt(900000));
		codes.put(email.toLowerCase(), c);
		return c;
	}

	String captcha() {
		String t = rid(40);
		captchas.add(t);
		return t;
	}

	JsonElement loggedIn(Server.Session ss, Acc a) {
		String token = rid(43);
		a.tokens.add(token);
		s.login(ss, a.id);
		return o("id", a.id, "token", token, "tokenExpires", date(now() + 90 * DAY), "type", "password");
	}

	JsonElement createUser(Server.Session ss, JsonObject p) {
		String name = str(p, "username", "").trim(), cap = str(p, "captcha", "");
		// Meteor's createUser also accepts an e-mail in place of a username. Here any e-mail is
		// ignored, so a blank username always fails with this error.
		if (name.isEmpty()) throw new MErr(400, "Need to set a username");
		if (byName(name) != null) throw new MErr(403, "Username already exists.");
		if (!cap.isEmpty() && !captchas.remove(cap)) throw new MErr("captcha_error");
		Acc a = new Acc();
		a.id = rid();
		a.digest = str(obj(p, "password"), "digest");
		accs.put(a.id, a);
		String invite;
		do invite = rid(8).toLowerCase(); while (inviter(invite) != null || promos.containsKey(invite));
		// the values the user sets come later, through users.setProfileValue
		JsonObject pr = o("publicKey", str(obj(p, "profile"), "publicKey", ""), "karma", o("activeKarma", 0, "activeLikesCount", 0,
			"unActiveKarma", 0, "unActiveLikesCount", 0), "interestsLimit", 10, "invite", invite, "level", "");
		s.insert("users", o("_id", a.id, "username", name, "createdAt", date(a.created), "profile", pr));
		s.insert("profiles", o("_id", a.id, "storiesMy", 0, "storiesFavor", 0));
		stats();
		return loggedIn(ss, a);
	}

	JsonElement login(Server.Session ss, JsonObject p) {
		String resume = str(p, "resume");
		if (resume != null) {
			for (Acc a : accs.values())
				if (a.tokens.contains(resume)) {
					s.login(ss, a.id);
					// Meteor keeps each resume token's own expiry, 90 days from its creation by
					// default, and refuses expired tokens. Here tokens never expire, and every
					// resume reports a fresh expiry 90 days from now.
					return o("id", a.id, "token", resume, "tokenExpires", date(now() + 90 * DAY), "type", "resume");
				}
			throw new MErr(403, "You've been logged out by the server. Please log in again.");
		}
		JsonObject u = obj(p, "user");
		String uid = str(u, "id");
		// Meteor's password login can also find a user by {email}. Here a user selector holding
		// only an e-mail ends in "User not found".
		if (uid == null && str(u, "username") != null) uid = byName(str(u, "username"));
		Acc a = uid == null ? null : acc(uid);
		if (a == null) throw new MErr(403, "User not found");
		// Meteor answers "User has no password set" for an account without a password. Here a
		// missing digest gives "Incorrect password".
		if (a.digest == null || !a.digest.equals(str(obj(p, "password"), "digest"))) throw new MErr(403, "Incorrect password");
		return loggedIn(ss, a);
	}

	JsonElement changePassword(String me, JsonArray params) {
		Acc a = acc(me);
		String old = params.size() > 0 ? str(params.get(0).getAsJsonObject(), "digest") : null;
		// Meteor's changePassword also deletes the user's login tokens other than the current
		// connection's. Here every token stays valid after the change.
		if (old == null || !old.equals(a.digest)) throw new MErr(403, "Incorrect password");
		a.digest = str(params.get(1).getAsJsonObject(), "digest");
		return o("passwordChanged", true);
	}

	JsonElement userData(JsonObject p) {
		String uid = str(p, "userId");
		if (uid == null || user(uid) == null) throw new MErr("noUser");
		return o("username", login(uid), "profile", o("avatar", avatarOf(uid)));
	}

	JsonElement reset(JsonObject p) {
		String email = str(p, "email", "");
		if (byEmail(email, null) == null) throw new MErr("reset_email_not_found");
		System.out.println("[standin] password reset code for " + email + ": " + code(email));
		return j(true);
	}

	JsonElement resetConfirm(JsonObject p) {
		String email = str(p, "email", ""), uid = byEmail(email, null);
		if (uid == null) throw new MErr("reset_email_not_found");
		if (!str(p, "code", "").equals(codes.get(email.toLowerCase()))) throw new MErr("reset_code_error");
		codes.remove(email.toLowerCase());
		Acc a = acc(uid);
		a.digest = str(obj(p, "newPassword"), "digest");
		a.tokens.clear();
		setProf(uid, "publicKey", j(str(p, "publicKey", "")));
		return o("userId", uid);
	}

	long inviteLeft(Acc a) {return Math.max(0, a.created + INVITE_WINDOW - now());}

	String inviter(String code) {
		for (JsonObject u : s.col("users").values()) if (code.equals(str(u.getAsJsonObject("profile"), "invite"))) return id(u);
		return null;
	}

	JsonElement editLogin(String me, JsonObject p) {
		String n = str(p, "newUsername", "").trim();
		String other = byName(n);
		if (n.isEmpty() || other != null && !other.equals(me)) throw new MErr("editLogin.duplicate");
		s.update("users", me, "username", n);
		refresh(me);
		return j(true);
	}

	/** Replaces one profile value (the path may be "a.b") and republishes what depends on it. */
	void setProf(String uid, String path, JsonElement v) {
		JsonObject pr = prof(uid).deepCopy(), at = pr;
		String[] ks = path.split("\\.");
		for (int i = 0; i < ks.length - 1; i++) {
			if (obj(at, ks[i]) == null) at.add(ks[i], new JsonObject());
			at = at.getAsJsonObject(ks[i]);
		}
		at.add(ks[ks.length - 1], v);
		s.update("users", uid, "profile", pr);
		refresh(uid);
	}

	JsonElement setProfileValue(String me, JsonObject p) {
		String n = str(p, "name", "");
		if (!Set.of("gender", "age", "interests", "about", "language", "country", "hiddenFields.gender", "hiddenFields.age",
			"hiddenFields.interests", "hideLevelIcon", "top").contains(n) || !p.has("value")) throw new MErr("setProfileValue.badName");
		setProf(me, n, p.get("value"));
		return j(true);
	}

	boolean hidden(String uid, String f) {return bool(obj(prof(uid), "hiddenFields"), f, false);}

	int karmaOf(String uid) {return num(obj(prof(uid), "karma"), "activeKarma", 0);}

	/** What others see of a user (hidden fields left empty). */
	JsonObject pub(String uid, String viewer) {
		JsonObject pr = prof(uid);
		boolean hi = hidden(uid, "interests");
		JsonArray ints = hi ? a() : arr(pr, "interests"), match = new JsonArray();
		if (viewer != null) for (JsonElement e : ints) if (arr(prof(viewer), "interests").contains(e)) match.add(e);
		return o("username", login(uid), "avatar", avatarOf(uid), "gender", hidden(uid, "gender") ? "" : str(pr, "gender", ""),
			"age", hidden(uid, "age") ? a() : arr(pr, "age"), "country", str(pr, "country", ""), "about", str(pr, "about", ""),
			"interests", ints, "interestsMatched", match, "language", arr(pr, "language"), "activeKarma", karmaOf(uid),
			"level", str(pr, "level", ""), "hideLevelIcon", bool(pr, "hideLevelIcon", false));
	}

	/** The friends-document fields about partner uid, as seen by owner. */
	JsonObject partner(String uid, String owner) {
		JsonObject r = pub(uid, owner);
		r.add("friendLogin", r.remove("username"));
		r.addProperty("friendPublicKey", str(prof(uid), "publicKey", ""));
		r.addProperty("online", !s.sessionsOf(uid).isEmpty());
		r.add("lastActivity", o("date", date(acc(uid).lastAct)));
		return r;
	}

	/** Republishes a user's public face in every friends document that shows it (and matches against it). */
	void refresh(String uid) {
		for (JsonObject f : s.find("friends", d -> uid.equals(str(d, "friendUserId")) || mine(d, uid)))
			if (user(str(f, "friendUserId")) != null) s.update("friends", id(f), partner(str(f, "friendUserId"), str(f, "userId")));
	}

	void presence(String uid) {
		Acc a = acc(uid);
		if (a == null) return;
		a.lastAct = now();
		refresh(uid);
		if (!s.sessionsOf(uid).isEmpty()) {
			// messages sent while I was away are delivered now
			for (JsonObject m : s.find("messages", d -> bool(d, "my", false) && num(d, "deliveryStatus", 0) == 0)) {
				JsonObject f = s.get("friends", str(m, "friendId"));
				if (f != null && uid.equals(str(f, "friendUserId"))) s.update("messages", id(m), "deliveryStatus", 1);
			}
		}
	}

	void karma(String uid) {
		if (user(uid) == null) return;
		int ak = acc(uid).bonus, ac = 0, uk = 0, uc = 0;
		for (JsonObject l : s.find("likes", d -> mine(d, uid))) {
			if (bool(l, "active", true)) {
				ak += num(l, "value", 0);
				ac++;
			} else {
				uk += num(l, "value", 0);
				uc++;
			}
		}
		setProf(uid, "karma", o("activeKarma", ak, "activeLikesCount", ac, "unActiveKarma", uk, "unActiveLikesCount", uc));
	}

	JsonElement top(JsonObject p) {
		String g = str(p, "gender", "");
		int skip = Math.max(0, num(p, "skip", 0)), lim = Math.max(0, Math.min(num(p, "limit", 17), 100 - skip));
		List<JsonObject> l = s.find("users", u -> bool(u.getAsJsonObject("profile"), "top", true)
			&& (g.isEmpty() || !hidden(id(u), "gender") && g.equals(str(u.getAsJsonObject("profile"), "gender"))));
		l.sort(Comparator.comparingInt((JsonObject u) -> -karmaOf(id(u))).thenComparingLong(u -> ms(u.get("createdAt"))));
		JsonArray r = new JsonArray();
		for (int i = skip; i < Math.min(l.size(), skip + lim); i++) {
			String uid = id(l.get(i));
			JsonObject pb = pub(uid, null);
			r.add(o("_id", uid, "username", login(uid), "avatar", pb.get("avatar"), "gender", pb.get("gender"), "age", pb.get("age"),
				"activeKarma", karmaOf(uid), "country", pb.get("country"), "level", pb.get("level")));
		}
		return r;
	}

	JsonElement getOne(String me, JsonObject p) {
		String uid = str(p, "userId");
		if (uid == null || user(uid) == null) throw new MErr("users.getOne.noUser");
		JsonObject r = pub(uid, me);
		r.addProperty("_id", uid);
		r.addProperty("publicKey", str(prof(uid), "publicKey", ""));
		r.addProperty("karmaForReq", KARMA_FOR_REQ);
		return r;
	}

	JsonElement inviteActivate(String me, JsonObject p) {
		String code = str(p, "invite", "").toLowerCase().replace("-", ""), from = inviter(code);
		if (from == null) throw new MErr("invite.notFound", "Unknown invite code");
		if (from.equals(me)) throw new MErr("invite.self", "This is your own invite code");
		if (str(prof(me), "masterUserId") != null) throw new MErr("invite.already", "An invite code is already activated");
		if (inviteLeft(acc(me)) == 0) throw new MErr("invite.expired", "The time to enter an invite code is over");
		setProf(me, "masterUserId", j(from));
		acc(me).bonus += INVITE_SELF_BONUS;
		acc(from).bonus += INVITE_REWARD;
		karma(me);
		karma(from);
		return o("selfBonus", INVITE_SELF_BONUS);
	}

	JsonElement codeCheck(String me, JsonObject p) {
		String code = str(p, "code", "").toLowerCase().replace("-", ""), from = inviter(code);
		return j(from != null && !from.equals(me) ? 1 : promos.containsKey(code) ? 2 : 0);
	}

	JsonElement promo(String me, JsonObject p) {
		String code = str(p, "promocode", "").toLowerCase().replace("-", "");
		Integer k = promos.get(code);
		if (k == null) throw new MErr("promo_not_found");
		if (!promoUsed.add(code + "|" + me)) throw new MErr("promo_used");
		acc(me).bonus += k;
		karma(me);
		return o("alertText", "+" + k + " karma", "result", true);
	}

	JsonElement emailInit(String me, JsonObject p) {
		String email = str(p, "email", "").trim();
		if (!email.contains("@") || byEmail(email, me) != null) throw new MErr("verification_email_error");
		String c = code(email);
		pendingEmail.put(me, new String[] {email, c});
		System.out.println("[standin] e-mail verification code for " + email + ": " + c);
		return j(true);
	}

	JsonElement emailConfirm(String me, JsonObject p) {
		String[] pe = pendingEmail.get(me);
		if (pe == null || !pe[0].equalsIgnoreCase(str(p, "email", "")) || !pe[1].equals(str(p, "code", ""))) throw new MErr("verification_email_error");
		pendingEmail.remove(me);
		setProf(me, "email", j(pe[0]));
		return j(true);
	}

	JsonElement receipt(String me, JsonObject p) {
		JsonArray ps = arr(p, "purchases");
		if (ps.size() == 0) throw new MErr("subscriptions.noPurchases");
		for (JsonElement e : ps) {
			String prod = str(e.getAsJsonObject(), "productId", "");
			String[] w = prod.split("_");
			long n = w.length > 1 && w[1].matches("\\d+") ? Long.parseLong(w[1]) : 1;
			long dur = prod.contains("week") ? 7 * DAY * n : prod.contains("month") ? 30 * DAY * n : 365 * DAY * n;
			acc(me).subscriptions.add(o("type", prod, "expiresDate", date(now() + dur), "purchaseToken", str(e.getAsJsonObject(), "purchaseToken")));
		}
		setProf(me, "level", j("vip"));
		return j(true);
	}

	JsonElement azureToken(String me) {
		Acc a = acc(me);
		int day = (int) (now() / DAY);
		if (a.trDay != day) {
			a.trDay = day;
			a.trCount = 0;
		}
		if (!"vip".equals(str(prof(me), "level")) && ++a.trCount > FREE_TRANSLATIONS) throw new MErr("translate.getAzure.limit");
		String t = rid(32);
		azure.put(t, now() + 600000);
		return o("token", t, "millisecondsToExpire", 600000);
	}

	JsonElement checkCaptcha(String me, JsonObject p) {
		if (!captchas.remove(str(p, "token", ""))) return o("success", false);
		acc(me).sinceCaptcha = 0;
		for (JsonObject pk : s.find("pickups", d -> mine(d, me))) s.update("pickups", id(pk), "needRobotCheck", false);
		for (JsonObject pk : s.find("pickups", d -> mine(d, me))) match(pk);
		return o("success", true);
	}

	JsonElement deleteMyself(Server.Session ss, String me, JsonObject p) {
		for (JsonObject f : s.find("friends", d -> mine(d, me))) deleteFriend(me, f, false);
		for (JsonObject f : s.find("friends", d -> me.equals(str(d, "friendUserId")))) s.update("friends", id(f), "finish", "deleted");
		for (String c : new String[] {"pickups", "avatars_u", "likes", "blacklist"}) s.removeAll(c, d -> mine(d, me));
		for (JsonObject st : s.find("stories", d -> mine(d, me))) {
			if (bool(p, "keepStory", false)) s.update("stories", id(st), "sAnon", true);
			else deleteStory(me, o("storyId", id(st)));
		}
		accs.remove(me);
		s.remove("profiles", me);
		s.remove("users", me);
		for (Server.Session o : s.sessionsOf(me)) {
			o.userId = null;
			o.subs.clear();
		}
		stats();
		return j(true);
	}

	void stats() {
		s.update("statistics", "users", "value", s.col("users").size());
		s.update("statistics", "pickups", "value", s.col("pickups").size());
	}

	// ==================== avatars ====================

	JsonObject ava404() {return urls(o("_id", "ava404", "permitted", 2), "/img/ava404");}

	JsonObject avatarOf(String uid) {
		JsonObject av = obj(prof(uid), "avatar");
		return av != null ? av.deepCopy() : ava404();
	}

	JsonElement avatars() {
		JsonArray r = new JsonArray();
		for (JsonObject d : s.col("avatars").values()) r.add(d.deepCopy());
		return r;
	}

	/** A new avatar of mine (from the collection or an upload); `one` replaces the others. */
	JsonObject addAva(String me, JsonObject d, boolean one) {
		if (one) for (JsonObject o : s.find("avatars_u", x -> mine(x, me))) s.remove("avatars_u", id(o));
		long t = now();
		d.addProperty("userId", me);
		d.addProperty("main", false);
		d.addProperty("permitted", 2);
		d.addProperty("hide", false);
		d.add("createdAt", date(t));
		d.add("updateAt", date(t));
		s.insert("avatars_u", d);
		if (one || obj(prof(me), "avatar") == null) setMain(me, id(d));
		return d;
	}

	JsonElement col2my(String me, JsonObject p) {
		JsonObject c = s.get("avatars", str(p, "avatarId"));
		if (c == null) throw new MErr("avatars.notFound");
		JsonObject d = addAva(me, o("avatarDId", id(c), "low", c.get("low"), "medium", c.get("medium"), "high", c.get("high")), bool(p, "one", false));
		if (bool(p, "setMain", false)) setMain(me, id(d));
		return j(id(d));
	}

	JsonElement setMain(String me, String avaId) {
		JsonObject d = s.get("avatars_u", avaId);
		if (d == null || !mine(d, me)) throw new MErr("avatars.notFound");
		for (JsonObject o : s.find("avatars_u", x -> mine(x, me)))
			s.update("avatars_u", id(o), "main", id(o).equals(avaId));
		JsonObject av = d.deepCopy();
		av.remove("main");
		setProf(me, "avatar", av);
		return j(true);
	}

	JsonElement deleteAva(String me, JsonObject p) {
		JsonObject d = s.get("avatars_u", str(p, "avatarId"));
		if (d == null || !mine(d, me)) throw new MErr("avatars.notFound");
		s.remove("avatars_u", id(d));
		if (bool(d, "main", false)) {
			List<JsonObject> rest = s.find("avatars_u", x -> mine(x, me));
			if (rest.isEmpty()) {
				JsonObject pr = prof(me).deepCopy();
				pr.remove("avatar");
				s.update("users", me, "profile", pr);
				refresh(me);
			} else setMain(me, id(rest.get(rest.size() - 1)));
		}
		return j(true);
	}

	// ==================== friends ====================

	JsonObject myFriend(String me, JsonObject p) {
		JsonObject f = s.get("friends", str(p, "friendId"));
		if (f == null || !mine(f, me)) throw new MErr("deleteFriend.noFriend");
		return f;
	}

	/** The partner's document about me. */
	JsonObject other(JsonObject f) {return s.get("friends", str(f, "friendIamId"));}

	JsonObject fdoc(String owner, String partner) {
		for (JsonObject f : s.col("friends").values()) if (mine(f, owner) && partner.equals(str(f, "friendUserId"))) return f;
		return null;
	}

	boolean blocked(String a, String b) {
		return !s.find("blacklist", d -> mine(d, a) && b.equals(str(d, "blockedUserId")) || mine(d, b) && a.equals(str(d, "blockedUserId"))).isEmpty();
	}

	/** The two documents of a chat between u and v (existing ones are reused). */
	JsonObject[] pair(String u, String v, boolean fresh) {
		JsonObject a = fdoc(u, v), b = fdoc(v, u);
		String ia = a != null ? id(a) : rid(), ib = b != null ? id(b) : rid();
		JsonObject[] r = new JsonObject[2];
		for (int i = 0; i < 2; i++) {
			String own = i == 0 ? u : v, par = i == 0 ? v : u, mid = i == 0 ? ia : ib, oid = i == 0 ? ib : ia;
			JsonObject d = s.get("friends", mid);
			if (d == null) {
				d = o("_id", mid, "userId", own, "friendUserId", par, "friendIamId", oid, "createdAt", date(now()), "new", fresh,
					"newMessageCounter", 0, "typing", false, "friendship", 0, "friend", false, "finish", "", "likeByMe", false,
					"denyLike", false, "support", false, "official", false, "storiesExist", false, "unreadStoriesExist", false);
				for (Map.Entry<String, JsonElement> e : partner(par, own).entrySet()) d.add(e.getKey(), e.getValue());
				s.insert("friends", d);
			} else s.update("friends", mid, "friendIamId", oid);
			r[i] = d;
		}
		storyFlags();
		return r;
	}

	JsonElement fset(String me, JsonObject p, String k, Object v) {
		s.update("friends", id(myFriend(me, p)), k, v);
		return j(true);
	}

	JsonElement typing(String me, JsonObject p) {
		JsonObject g = s.get("friends", str(p, "friendIamId"));
		if (g == null || !me.equals(str(g, "friendUserId"))) throw new MErr("deleteFriend.noFriend");
		String gid = id(g);
		s.update("friends", gid, "typing", true);
		s.later(3000, () -> s.update("friends", gid, "typing", false));
		return j(true);
	}

	JsonElement friendship(String me, JsonObject p) {
		JsonObject f = myFriend(me, p), g = other(f);
		if (g == null) throw new MErr("deleteFriend.noFriend");
		int mf = num(f, "friendship", 0) | 1, gf = num(g, "friendship", 0) | 2;
		if ((num(f, "friendship", 0) & 2) != 0) {
			// they asked me first: now we are friends and the chat is open again
			s.update("friends", id(f), "friendship", mf, "friend", true, "finish", "");
			s.update("friends", id(g), "friendship", gf, "friend", true, "finish", "");
		} else {
			s.update("friends", id(f), "friendship", mf);
			s.update("friends", id(g), "friendship", gf);
			service(g, "friend_in");
		}
		return j(true);
	}

	JsonElement leave(String me, JsonObject p) {
		JsonObject f = myFriend(me, p), g = other(f);
		s.update("friends", id(f), "finish", "leave", "new", false);
		if (g != null) s.update("friends", id(g), "finish", "gone");
		return j(true);
	}

	JsonElement deleteFriend(String me, JsonObject f, boolean blacklist) {
		JsonObject g = other(f);
		String par = str(f, "friendUserId");
		s.removeAll("messages", d -> id(f).equals(str(d, "friendId")));
		s.remove("friends", id(f));
		if (g != null) s.update("friends", id(g), "finish", "deleted", "friend", false, "friendship", 0);
		if (blacklist && user(par) != null)
			s.insert("blacklist", o("userId", me, "blockedUserId", par, "blockedLogin", login(par), "reason", "", "description", "", "createdAt", date(now())));
		return j(true);
	}

	void addLike(String me, String to, int value, String reason, String description) {
		long t = now();
		s.removeAll("likes", d -> mine(d, to) && me.equals(str(d, "fromUserId")));
		s.insert("likes", o("userId", to, "fromUserId", me, "login", login(me), "value", value, "reason", reason, "description", description,
			"createdAt", date(t), "deadTime", date(t + 30 * DAY), "active", true));
		karma(to);
	}

	JsonElement like(String me, JsonObject p) {
		JsonObject f = myFriend(me, p);
		String to = str(f, "friendUserId");
		if (bool(f, "denyLike", false)) throw new MErr("like.denied");
		if (!bool(f, "likeByMe", false) && user(to) != null) {
			addLike(me, to, 1, "", "");
			s.update("friends", id(f), "likeByMe", true);
		}
		if (bool(p, "del", false)) deleteFriend(me, f, bool(p, "blacklist", false));
		return j(true);
	}

	JsonElement unLike(String me, JsonObject p) {
		JsonObject f = myFriend(me, p);
		String to = str(f, "friendUserId");
		s.removeAll("likes", d -> mine(d, to) && me.equals(str(d, "fromUserId")));
		s.update("friends", id(f), "likeByMe", false);
		karma(to);
		return j(true);
	}

	JsonElement disLike(String me, JsonObject p) {
		JsonObject f = myFriend(me, p);
		String to = str(f, "friendUserId"), d = str(p, "description", "");
		if (user(to) != null) addLike(me, to, -1, str(p, "reason", ""), d.substring(0, Math.min(120, d.length())));
		return deleteFriend(me, f, false);
	}

	JsonElement clearDialog(String me, JsonObject p) {
		JsonObject f = myFriend(me, p);
		s.removeAll("messages", d -> id(f).equals(str(d, "friendId")));
		s.update("friends", id(f), on("lastMessage", null, "newMessageCounter", 0));
		return j(true);
	}

	JsonElement request(String me, JsonObject p) {
		String to = str(p, "userId");
		if (to == null || user(to) == null) throw new MErr("users.getOne.noUser");
		if (to.equals(me) || blocked(me, to)) throw new MErr("request.denied");
		if (karmaOf(me) < KARMA_FOR_REQ) throw new MErr("request_not_enough_karma");
		JsonObject[] fg = pair(me, to, false);
		s.update("friends", id(fg[0]), "finish", "request_out");
		s.update("friends", id(fg[1]), "finish", "request_in");
		service(fg[1], "request_in");
		message(fg[0], fg[1], rid(), str(p, "msgMy", ""), str(p, "msg", ""), o("msgType", 0));
		// the requester's chat ends on the notice, which opens it in the app
		service(fg[0], "request_out");
		return j(true);
	}

	JsonElement accept(String me, JsonObject p) {
		JsonObject f = myFriend(me, p), g = other(f);
		s.update("friends", id(f), "finish", "", "new", false);
		if (g != null) s.update("friends", id(g), "finish", "");
		return j(true);
	}

	JsonElement reject(String me, JsonObject p) {
		JsonObject f = myFriend(me, p), g = other(f);
		if (g != null) s.update("friends", id(g), "finish", "kick");
		s.removeAll("messages", d -> id(f).equals(str(d, "friendId")));
		s.remove("friends", id(f));
		return j(true);
	}

	// ==================== messages ====================

	void last(JsonObject f, JsonObject m, boolean unread) {
		JsonObject lm = o("messageText", m.get("messageText"), "my", m.get("my"), "service", m.get("service"), "plain", m.get("plain"),
			"createdAt", m.get("createdAt"), "msgType", m.get("msgType"));
		JsonObject ch = o("lastMessage", lm);
		if (unread) ch.addProperty("newMessageCounter", num(f, "newMessageCounter", 0) + 1);
		s.update("friends", id(f), ch);
	}

	/** A system message (its text is a string-resource key) in one chat. */
	void service(JsonObject f, String key) {
		JsonObject m = o("friendId", id(f), "userId", str(f, "userId"), "messageText", key, "my", false, "plain", true, "service", true,
			"msgType", 0, "deliveryStatus", 0, "createdAt", date(now()));
		s.insert("messages", m);
		last(f, m, true);
	}

	/** Both copies of a message: mine (_id = id) in f, the partner's in g. */
	String message(JsonObject f, JsonObject g, String id, String mine, String theirs, JsonObject extra) {
		long t = now();
		String id2 = rid();
		String par = str(f, "friendUserId");
		JsonObject m = o("_id", id, "friendId", id(f), "userId", str(f, "userId"), "messageText", mine, "my", true, "plain", false,
			"service", false, "deliveryStatus", !s.sessionsOf(par).isEmpty() ? 1 : 0, "createdAt", date(t));
		if (g != null) m.addProperty("friendMessageId", id2);
		for (Map.Entry<String, JsonElement> e : extra.entrySet()) m.add(e.getKey(), e.getValue());
		s.insert("messages", m);
		last(f, m, false);
		if (g != null) {
			JsonObject c = o("_id", id2, "friendId", id(g), "userId", par, "messageText", theirs, "my", false, "plain", false,
				"service", false, "createdAt", date(t), "friendMessageId", id);
			for (Map.Entry<String, JsonElement> e : extra.entrySet()) c.add(e.getKey(), e.getValue());
			s.insert("messages", c);
			last(g, c, true);
		}
		return id2;
	}

	JsonElement send(String me, JsonObject p) {
		String id = str(p, "id");
		boolean image = bool(p, "uploading", false);
		JsonObject old = s.get("messages", id);
		if (old != null) {
			if (!mine(old, me)) throw new MErr("messages.send.duplicate");
			return image ? o("myMessageId", id, "friendMessageId", str(old, "friendMessageId")) : j(id);
		}
		JsonObject f = myFriend(me, p), g = other(f);
		if (id == null) throw new MErr("messages.send.noId");
		if (CLOSED.contains(str(f, "finish", ""))) throw new MErr("messages.send.closed");
		JsonObject extra = o("msgType", image ? 1 : num(p, "msgType", 0), "boxSize", str(p, "boxSize"));
		if (image) extra.addProperty("filesStatus", 1);
		String id2 = message(f, g, id, image ? "" : str(p, "messageTextMy", ""), image ? "" : str(p, "messageText", ""), extra);
		return image ? o("myMessageId", id, "friendMessageId", g != null ? id2 : null) : j(id);
	}

	JsonElement readMessages(String me, JsonObject p) {
		JsonObject f = myFriend(me, p);
		s.update("friends", id(f), "newMessageCounter", 0);
		String gid = str(f, "friendIamId");
		for (JsonObject m : s.find("messages", d -> gid.equals(str(d, "friendId")) && bool(d, "my", false) && num(d, "deliveryStatus", 0) < 2))
			s.update("messages", id(m), "deliveryStatus", 2);
		return j(true);
	}

	JsonElement deleteMessage(String me, JsonObject p) {
		JsonObject m = s.get("messages", str(p, "messageId"));
		if (m == null || !mine(m, me)) throw new MErr("messages.notFound");
		s.remove("messages", id(m));
		// a message of mine goes from both chats
		if (bool(m, "my", false) && str(m, "friendMessageId") != null) s.remove("messages", str(m, "friendMessageId"));
		return j(true);
	}

	JsonElement setTranslate(String me, JsonObject p) {
		JsonObject m = s.get("messages", str(p, "messageId"));
		if (m == null || !mine(m, me)) throw new MErr("messages.notFound");
		s.update("messages", id(m), "messageTextT", str(p, "messageTextT"));
		return j(true);
	}

	/** After an image upload: the attachment ids go to both copies. */
	boolean attach(String me, String myMsg, String fMsg, String id1, String id2, JsonArray size) {
		JsonObject m = s.get("messages", myMsg);
		if (m == null || !mine(m, me)) return false;
		s.update("messages", myMsg, "filesStatus", 2, "attachments", a(o("id", id1, "type", "image/jpeg", "encoded", true, "size", size)));
		JsonObject c = s.get("messages", fMsg);
		if (c != null && myMsg.equals(str(c, "friendMessageId")))
			s.update("messages", fMsg, "filesStatus", 2, "attachments", a(o("id", id2, "type", "image/jpeg", "encoded", true, "size", size)));
		return true;
	}

	// ==================== pickups ====================

	JsonElement newPickup(String me, JsonObject p) {
		JsonObject pr = prof(me);
		Acc a = acc(me);
		a.sinceCaptcha++;
		JsonArray har = arr(p, "hAgeRange");
		boolean byInt = bool(p, "searchByInterest", false);
		JsonObject d = o("userId", me, "hGender", str(p, "hGender", ""), "hAgeRange", har.size() == 2 ? har : a(0, 99),
			"mGender", p.has("mGender") ? p.get("mGender") : pr.get("gender"), "mAgeRange", p.has("mAgeRange") ? p.get("mAgeRange") : pr.get("age"),
			"language", p.has("language") ? p.get("language") : pr.get("language"), "nearby", bool(p, "nearby", false),
			"location", obj(p, "location") != null ? p.get("location") : o("lat", 0, "lng", 0), "searchByInterest", byInt,
			"needRobotCheck", robotEvery > 0 && a.sinceCaptcha >= robotEvery, "disabled", false, "createdAt", date(now()));
		if (byInt) d.add("interests", pr.get("interests"));
		s.insert("pickups", d);
		stats();
		match(d);
		return j(id(d));
	}

	JsonElement deletePickup(String me, JsonObject p) {
		String pid = str(p, "pickupId");
		s.removeAll("pickups", d -> mine(d, me) && (pid == null || pid.equals(id(d))));
		stats();
		coincided();
		return j(true);
	}

	static int[] range(JsonObject d, String k) {
		JsonArray r = arr(d, k);
		return r.size() == 2 ? new int[] {r.get(0).getAsInt(), r.get(1).getAsInt()} : new int[] {0, 0};
	}

	static double km(JsonObject a, JsonObject b) {
		JsonObject x = obj(a, "location"), y = obj(b, "location");
		double la1 = Math.toRadians(x.get("lat").getAsDouble()), la2 = Math.toRadians(y.get("lat").getAsDouble());
		double dl = Math.toRadians(y.get("lng").getAsDouble() - x.get("lng").getAsDouble());
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
		return 12742 * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	/** Why pickup a's wishes are not met by b: null if they are, else "other", "age", "lang" or "range". */
	static String misfit(JsonObject a, JsonObject b) {
		String hg = str(a, "hGender", "");
		if (!hg.isEmpty() && !hg.equals(str(b, "mGender", ""))) return "other";
		int[] h = range(a, "hAgeRange"), m = range(b, "mAgeRange");
		if (!(h[0] <= 0 && h[1] >= 99) && (m[1] <= 0 || m[0] > h[1] || m[1] < h[0])) return "age";
		Set<String> la = strs(arr(a, "language")), lb = strs(arr(b, "language"));
		if (!la.isEmpty() && !lb.isEmpty() && la.stream().noneMatch(lb::contains)) return "lang";
		if (bool(a, "searchByInterest", false) && strs(arr(a, "interests")).stream().noneMatch(strs(arr(b, "interests"))::contains)) return "other";
		if (bool(a, "nearby", false) && km(a, b) > 50) return "range";
		return null;
	}

	boolean searching(JsonObject d) {return !bool(d, "needRobotCheck", false) && !bool(d, "disabled", false);}

	/** Pairs a searching pickup with the first other one whose wishes fit both ways. */
	void match(JsonObject d) {
		String me = str(d, "userId");
		if (searching(d) && s.get("pickups", id(d)) != null)
			for (JsonObject q : s.find("pickups", x -> !mine(x, me) && searching(x))) {
				String you = str(q, "userId");
				if (misfit(d, q) == null && misfit(q, d) == null && !blocked(me, you) && fdoc(me, you) == null && fdoc(you, me) == null) {
					s.remove("pickups", id(d));
					s.remove("pickups", id(q));
					stats();
					pair(me, you, true);
					break;
				}
			}
		coincided();
	}

	/** The "nobody fits because of …" counters of every waiting pickup. */
	void coincided() {
		for (JsonObject d : s.find("pickups", this::searching)) {
			int other = 0, age = 0, lang = 0, range = 0;
			double dist = Double.MAX_VALUE;
			for (JsonObject q : s.find("pickups", x -> !mine(x, str(d, "userId")) && searching(x))) {
				String w = misfit(d, q);
				if (w == null) w = misfit(q, d);
				if (w == null) w = "other";
				switch (w) {
					case "age": age++; break;
					case "lang": lang++; break;
					case "range": range++; dist = Math.min(dist, km(d, q)); break;
					default: other++;
				}
			}
			s.update("pickups", id(d), "coincidedNo", o("other", other, "age", age, "lang", lang, "range", range,
				"distance", range > 0 ? (int) (dist * 1000) : 0));
		}
	}

	// ==================== stories ====================

	JsonElement catsAndTags() {
		// every category needs bgLineGrad: the client paints each one with its gradient
		JsonArray cats = a(o("cName", "cat_all", "cOrder", 0, "cExcludes", a("cat_news"), "bgLineGrad", grad("#7b4397", "#dc2430")),
			o("cName", "cat_life", "cOrder", 1, "align", "left", "bgImg", s.httpBase() + "/img/cat_life/320.png", "langs", names("Life", "Everyday stories"),
				"bgLineGrad", grad("#11998e", "#38ef7d")),
			o("cName", "cat_love", "cOrder", 2, "align", "right", "dayToHide", 30, "langs", names("Love", "About love and dates"),
				"bgLineGrad", grad("#ff5f6d", "#ffc371"), "p1", a(0, 0), "p2", a(1, 1)),
			o("cName", "cat_humor", "cOrder", 3, "langs", names("Humor", "Make others laugh"), "bgLineGrad", grad("#f7971e", "#ffd200")),
			o("cName", "cat_news", "cOrder", 4, "cType", "sys", "langs", names("News", "From the team"), "bgLineGrad", grad("#2193b0", "#6dd5ed")));
		JsonArray tags = a(o("tName", "tag_funny", "tOrder", 0, "tCats", a("cat_humor", "cat_life"), "langs", names("funny", null)),
			o("tName", "tag_sad", "tOrder", 1, "tCats", a("cat_life", "cat_love"), "langs", names("sad", null)),
			o("tName", "tag_advice", "tOrder", 2, "langs", names("advice", null)),
			o("tName", "tag_first_date", "tOrder", 3, "tCats", a("cat_love"), "langs", names("first date", null)),
			o("tName", "tag_work", "tOrder", 4, "tCats", a("cat_life"), "langs", names("work", null)));
		return o("cats", cats, "tags", tags);
	}

	static JsonObject grad(String c0, String c1) {return o("c", a(c0, c1), "o", a(0, 1));}

	static JsonObject names(String en, String about) {return o("en", o("name", en, "about", about == null ? null : a(about)));}

	JsonObject myStory(String me, JsonObject p) {
		JsonObject st = s.get("stories", str(p, "storyId"));
		if (st == null || me != null && !mine(st, me)) throw new MErr("stories_not_founded");
		return st;
	}

	/** A story as one user sees it. */
	JsonObject story(JsonObject st, String viewer) {
		JsonObject r = st.deepCopy();
		String author = str(st, "userId");
		boolean anon = bool(st, "sAnon", false);
		if (anon && !author.equals(viewer)) {
			r.remove("userId");
			r.addProperty("sLogin", "");
			r.remove("sAvatar");
		}
		JsonObject f = anon ? null : fdoc(viewer, author);
		if (f != null) r.addProperty("friendId", id(f));
		String e = emo.getOrDefault(id(st), Map.of()).get(viewer);
		if (e != null) r.addProperty("emoji", e);
		r.addProperty("favorite", favor.getOrDefault(viewer, new LinkedHashSet<>()).contains(id(st)));
		JsonObject n = notify.get(id(st) + "|" + viewer);
		if (n != null) for (Map.Entry<String, JsonElement> x : n.entrySet()) r.add(x.getKey(), x.getValue());
		return r;
	}

	JsonObject page(List<JsonObject> l, String viewer, int skip, int limit) {
		l.sort(Comparator.comparingLong((JsonObject d) -> -Math.max(ms(d.get("pubAt")), ms(d.get("createdAt")))));
		JsonArray r = new JsonArray();
		for (int i = Math.max(0, skip); i < Math.min(l.size(), skip + limit); i++) r.add(story(l.get(i), viewer));
		return o("s", r);
	}

	boolean live(JsonObject st) {
		long h = ms(st.get("hideAt"));
		return num(st, "sStatus", 0) == 0 && (h == 0 || h > now());
	}

	JsonElement createStory(String me, JsonObject p) {
		String id = str(p, "id");
		if (id == null) throw new MErr("stories.noId");
		if (s.get("stories", id) != null) return j(id);
		JsonObject pb = pub(me, null);
		boolean draft = bool(p, "draft", false);
		long t = now();
		JsonObject st = o("_id", id, "userId", me, "sLogin", login(me), "sAnon", bool(p, "sAnon", false), "sAvatar", pb.get("avatar"),
			"sGender", pb.get("gender"), "sAge", pb.get("age"), "sCat", str(p, "sCat", "cat_all"), "sTags", arr(p, "sTags"),
			"sTitle", str(p, "sTitle", ""), "sText", str(p, "sText", ""), "sLang", p.get("sLang"), "sType", num(p, "sType", 0),
			"sStatus", draft ? 2 : 0, "createdAt", date(t), "sView", 0, "sMsgCount", 0);
		for (String e : EMO) st.addProperty(e, 0);
		s.insert("stories", st);
		if (!draft) published(st);
		counters(me);
		storyFlags();
		return j(id);
	}

	void published(JsonObject st) {
		long t = now();
		int d2h = 0;
		for (JsonElement c : ((JsonObject) catsAndTags()).getAsJsonArray("cats"))
			if (str(st, "sCat", "").equals(str(c.getAsJsonObject(), "cName"))) d2h = num(c.getAsJsonObject(), "dayToHide", 0);
		s.update("stories", id(st), on("sStatus", 0, "pubAt", date(t), "hideAt", d2h > 0 ? date(t + d2h * DAY) : null));
	}

	JsonElement publish(String me, JsonObject p) {
		JsonObject st = myStory(me, p);
		if (p.has("sAnon")) s.update("stories", id(st), "sAnon", bool(p, "sAnon", false));
		published(st);
		storyFlags();
		return j(true);
	}

	JsonElement editStory(String me, JsonObject p, String k) {
		s.update("stories", id(myStory(me, p)), k, p.get(k));
		return j(true);
	}

	JsonElement hideStory(String me, JsonObject p) {
		s.update("stories", id(myStory(me, p)), "sStatus", 1, "hideAt", date(now()));
		storyFlags();
		return j(true);
	}

	JsonElement deleteStory(String me, JsonObject p) {
		JsonObject st = myStory(me, p);
		String sid = id(st);
		s.removeAll("s_messages", d -> sid.equals(str(d, "storyId")));
		s.remove("stories", sid);
		emo.remove(sid);
		for (Map.Entry<String, LinkedHashSet<String>> e : favor.entrySet())
			if (e.getValue().remove(sid)) counters(e.getKey());
		counters(me);
		storyFlags();
		return j(true);
	}

	void counters(String uid) {
		if (user(uid) == null) return;
		s.update("profiles", uid, "storiesMy", s.find("stories", d -> mine(d, uid)).size(), "storiesFavor", favor.getOrDefault(uid, new LinkedHashSet<>()).size());
	}

	/** Marks a story viewed by a user (under one per-device filter). */
	void view(String me, JsonObject st, int filterHash) {
		read.add(id(st) + "|" + me + "|" + filterHash);
		if (viewed.add(id(st) + "|" + me)) {
			s.update("stories", id(st), "sView", num(st, "sView", 0) + 1);
			storyFlags();
		}
	}

	/** storiesExist / unreadStoriesExist on every friends document. */
	void storyFlags() {
		for (JsonObject f : new ArrayList<>(s.col("friends").values())) {
			String owner = str(f, "userId"), author = str(f, "friendUserId");
			List<JsonObject> l = s.find("stories", d -> mine(d, author) && live(d) && !bool(d, "sAnon", false));
			s.update("friends", id(f), "storiesExist", !l.isEmpty(), "unreadStoriesExist", l.stream().anyMatch(d -> !viewed.contains(id(d) + "|" + owner)));
		}
	}

	JsonElement getStories(String me, JsonObject p) {
		Set<String> cats = strs(arr(p, "sCat")), tags = strs(arr(p, "sTags")), langs = strs(arr(p, "sLang")), ex = strs(arr(p, "excludeIds"));
		Set<String> hashes = strs(arr(p, "filterHashArray"));
		int[] readS = {0};
		List<JsonObject> l = s.find("stories", d -> {
			if (mine(d, me) || !live(d) || ex.contains(id(d))) return false;
			if (!cats.isEmpty() && !cats.contains(str(d, "sCat"))) return false;
			if (!tags.isEmpty() && strs(arr(d, "sTags")).stream().noneMatch(tags::contains)) return false;
			String lg = d.has("sLang") && d.get("sLang").isJsonPrimitive() ? d.get("sLang").getAsString() : null;
			if (lg != null && !langs.isEmpty() && !langs.contains(lg)) return false;
			for (String h : hashes)
				if (read.contains(id(d) + "|" + me + "|" + h)) {
					readS[0]++;
					return false;
				}
			return true;
		});
		JsonObject r = page(l, me, 0, num(p, "limit", 10));
		r.addProperty("readS", readS[0]);
		return r;
	}

	JsonElement byFriends(String me, JsonObject p) {
		Set<String> authors = new HashSet<>(), ex = strs(arr(p, "excludeIds"));
		for (String fid : strs(arr(p, "friendIds"))) {
			JsonObject f = s.get("friends", fid);
			if (f != null && mine(f, me)) authors.add(str(f, "friendUserId"));
		}
		boolean all = bool(p, "read", false);
		List<JsonObject> l = s.find("stories", d -> authors.contains(str(d, "userId")) && live(d) && !bool(d, "sAnon", false)
			&& !ex.contains(id(d)) && (all || !viewed.contains(id(d) + "|" + me)));
		return page(l, me, num(p, "skip", 0), num(p, "limit", 10));
	}

	JsonElement getMy(String me, JsonObject p) {
		boolean pub = bool(p, "pub", true);
		return page(s.find("stories", d -> mine(d, me) && (num(d, "sStatus", 0) == 0) == pub), me, num(p, "skip", 0), num(p, "limit", 10));
	}

	JsonElement getMyFavor(String me, JsonObject p) {
		List<JsonObject> l = new ArrayList<>();
		for (String sid : favor.getOrDefault(me, new LinkedHashSet<>())) if (s.get("stories", sid) != null) l.add(s.get("stories", sid));
		return page(l, me, num(p, "skip", 0), num(p, "limit", 10));
	}

	JsonElement favorite(String me, JsonObject p) {
		String sid = str(p, "storyId");
		LinkedHashSet<String> f = favor.computeIfAbsent(me, k -> new LinkedHashSet<>());
		if (bool(p, "remove", false)) f.remove(sid);
		else f.add(id(myStory(null, p)));
		counters(me);
		return j(true);
	}

	JsonElement emoji(String me, JsonObject p) {
		JsonObject st = myStory(null, p);
		String e = str(p, "emoji", "");
		Map<String, String> votes = emo.computeIfAbsent(id(st), k -> new HashMap<>());
		if (e.equals(votes.get(me)) || !List.of(EMO).contains(e)) votes.remove(me);
		else votes.put(me, e);
		JsonObject ch = new JsonObject();
		for (String x : EMO) ch.addProperty(x, (int) votes.values().stream().filter(x::equals).count());
		s.update("stories", id(st), ch);
		return j(true);
	}

	JsonElement sendComment(String me, JsonObject p) {
		String id = str(p, "id");
		if (id == null) throw new MErr("sMessages.noId");
		if (s.get("s_messages", id) != null) return j(id);
		JsonObject st = myStory(null, p), from = s.get("s_messages", str(p, "fromMessageId"));
		s.insert("s_messages", o("_id", id, "storyId", id(st), "userId", me, "login", login(me), "smAvatar", avatarOf(me),
			"sMsgText", str(p, "sMsgText", ""), "sMsgType", num(p, "sMsgType", 0), "createdAt", date(now()), "boxSize", str(p, "boxSize"),
			"service", false, "fromMessage", from == null ? null : o("_id", id(from), "login", from.get("login"), "sMsgText", from.get("sMsgText"))));
		s.update("stories", id(st), "sMsgCount", num(st, "sMsgCount", 0) + 1);
		return j(id);
	}

	JsonElement removeComment(String me, JsonObject p) {
		JsonObject st = myStory(null, p), c = s.get("s_messages", str(p, "sMessageId"));
		if (c == null || !id(st).equals(str(c, "storyId")) || !mine(c, me) && !mine(st, me)) throw new MErr("sMessages.notFound");
		s.remove("s_messages", id(c));
		s.update("stories", id(st), "sMsgCount", Math.max(0, num(st, "sMsgCount", 0) - 1));
		return j(true);
	}
}
