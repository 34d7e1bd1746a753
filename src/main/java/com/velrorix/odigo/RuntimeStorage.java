/*
 * Holds process-wide state in static fields: user profiles and arbitrary objects behind soft
 * references so the runtime can reclaim them, avatars grouped by user id, story categories and
 * tags, the top-100 list, and a small pool of sound players. getUser creates profiles on demand
 * and fills each one once, preferring a matching friend record from App.meteor over the object
 * passed in. The top-100 list is loaded in pages through App.meteor, and a Top100Loading object
 * carries the offset, the gender filter and a tag that a delayed watchdog checks to drop a stalled
 * load. Sound players are reused per resource id and released by a self-rescheduling cleaner once
 * they sit idle.
 */
package com.velrorix.odigo;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.velrorix.odigo.tabs.Top100;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeStorage {
	public static Avas avas = new Avas();
	static Data.CatsAndTags sprops = new Data.CatsAndTags();
	static ArrayList<Data.Top100Item> top100 = new ArrayList<Data.Top100Item>();
	/**
	 * Version stamp of the top100 contents, replaced with a fresh G tag whenever the list visibly
	 * changes; copyTop100 returns it so callers can tell which snapshot they hold.
	 */
	static int top100tag = G.get().nextTag();
	/**
	 * Gender the current top100 contents were loaded with; it is set only when a load finishes.
	 */
	static int top100filtered_gender = 0;
	static HashMap<String, ArrayList<Avas.Ava>> avasbyuserid = new HashMap<String, ArrayList<Avas.Ava>>();
	/**
	 * A reclaimed entry is simply rebuilt by findCreateUser, so the map never holds the only copy
	 * of anything needed.
	 */
	static HashMap<String, SoftReference<Data.UserProfile>> users = new  HashMap<String, SoftReference<Data.UserProfile>>();
	static HashMap<String, SoftReference<Object>> bcache = new  HashMap<String, SoftReference<Object>>();
	
	/**
	 * Non-null only while a top-100 load is running; done and the watchdog in watchTop100 clear
	 * it.
	 */
	static Top100Loading top100loading = null;
	static int lastcheck = 0;
	
	public static void init() {
		RuntimeStorage.avas.load();
	}
	
	public static Object getCached(String key) {
		SoftReference<Object> raw = bcache.get(key);
		// An unknown key and a key whose value has been reclaimed both give null.
		return raw != null? raw.get(): null;
	}
	
	public static void setCached(String key, Object o) {
		bcache.put(key, new SoftReference<Object>(o));
	}
	
	public static Data.UserProfile invalidateUser(String userid) {
		SoftReference<Data.UserProfile> raw = RuntimeStorage.users.get(userid);
		if (raw != null) {
			Data.UserProfile up = raw.get();
			if (up != null) {
				// Clearing login marks the shared profile as stale, so the next getUser call runs
				// setup on the same object again.
				up.login = null;
				return up;
			}
		}
		return null;
	}
	
	private static Data.UserProfile findCreateUser(String userid) {
		SoftReference<Data.UserProfile> raw = RuntimeStorage.users.get(userid);
		Data.UserProfile p = raw != null? raw.get(): null;
		if (p == null) {
			// A missing entry and a reclaimed one are handled alike: a new profile replaces any
			// dead reference.
			RuntimeStorage.users.put(userid, new SoftReference<Data.UserProfile>(p = new Data.UserProfile(userid)));
		}
		return p;
	}
	
	/**
	 * Returns null for any other reference type. Setup runs only while login is null, so a filled
	 * profile is reused as is; for the last three types a friend found by App.meteor is used as
	 * the setup source before the object itself.
	 */
	public static Data.UserProfile getUser(Object reference) {
		if (reference instanceof Data.Friend) {
			Data.Friend user = ((Data.Friend)reference);
			Data.UserProfile p = findCreateUser(user.friendUserId);
			if (p.login == null) p.setup(user);
			return p;
		}
		else if (reference instanceof Data.Top100Item) {
			Data.Top100Item item = ((Data.Top100Item)reference);
			Data.UserProfile p = findCreateUser(item.userid);
			if (p.login == null) {
				Data.Friend fr = App.meteor.findFriendByUserId(item.userid);
				if (fr != null) p.setup(fr);
				else p.setup(item);
			}
			return p;
		}
		else if (reference instanceof Data.Story) {
			Data.Story item = ((Data.Story)reference);
			Data.UserProfile p = findCreateUser(item.userId);
			if (p.login == null) {
				Data.Friend fr = App.meteor.findFriendByUserId(item.userId);
				if (fr != null) p.setup(fr);
				else p.setup(item);
			}
			return p;
		}
		else if (reference instanceof Data.Sender) {
			Data.Sender item = ((Data.Sender)reference);
			Data.UserProfile p = findCreateUser(item.userId());
			if (p.login == null) {
				Data.Friend fr = App.meteor.findFriendByUserId(item.userId());
				if (fr != null) p.setup(fr);
				else p.setup(item);
			}
			return p;
		}
		
		return null;
	}
	
	public static void subsAva(Avas.Ava a) {
		ArrayList<Avas.Ava> al = RuntimeStorage.avasbyuserid.get(a.userid);
		if (al == null)
			RuntimeStorage.avasbyuserid.put(a.userid, al = new ArrayList<Avas.Ava>());
		// contains uses equals, so subscribing the same ava twice keeps a single entry.
		if (!al.contains(a)) al.add(a);
	}
	
	public static void unsubsAva(String avaId) {
		Avas.Ava ava = RuntimeStorage.avas.get(avaId);
		if (ava != null) {
			ArrayList<Avas.Ava> al = RuntimeStorage.avasbyuserid.get(ava.userid);
			if (al != null) al.remove(ava);
		}
	}
	
	public static void subsAvasGet(String userid) {
		ArrayList<Avas.Ava> al = RuntimeStorage.avasbyuserid.get(userid);
		if (al != null) {
			for (Avas.Ava a : al) {
				// Each ava registered for this user goes to G.summon; nothing happens when none
				// are registered.
				G.get().summon(2048, a); 
			}
		}
	}
	
	public static Data.CatsAndTags getSProps() { return sprops; }
	public static boolean getSPropsLoaded() { return sprops.cats != null; }
	
	public static Data.StoryCat findStoryCat(String tag, boolean dflcat) {
		// An empty tag yields allcat unless allcat is still unset and a default was requested;
		// then the loop, which needs sprops.cats loaded, falls back to the first category whose
		// allcats flag is false.
		if (Bench.isEmpty(tag) && (sprops.allcat != null || !dflcat)) return sprops.allcat;
		
		Data.StoryCat fake = null;
		for (Data.StoryCat stc : sprops.cats) {
			if (stc.getTag().equals(tag)) return stc;
			if (fake == null && !stc.allcats) fake = stc;
		}
		
		return dflcat? fake: null;
	}
	
	public static Data.StoryTag[] findStoryTags(JSONArray ja) {
		// A null array gives an empty array, but any tag missing from sprops.tags makes the whole
		// call return null, so callers must tell these two results apart.
		if (ja == null) return new Data.StoryTag[0];
		
		Data.StoryTag[] rc = new Data.StoryTag[ja.length()];
		
		ALL_FOR_EACH: for (int i = 0; i < ja.length(); ++i) {
			String tag = ja.optString(i);
			SEARCH_TAG: for (Data.StoryTag stt : sprops.tags) {
				if (stt.getTag().equals(tag)) {
					rc[i] = stt;
					break SEARCH_TAG;
				}
			}
			
			if (rc[i] == null) return null; //can't parse this tag
		}
		
		return rc;
	}
	
	/**
	 * Replaces the caller's list contents and returns the version tag to compare with top100tag
	 * later.
	 */
	public static int copyTop100(ArrayList<Data.Top100Item> al) {
		al.clear();
		for (Data.Top100Item item : top100) { al.add(item); }
		return RuntimeStorage.top100tag;
	}
	
	/**
	 * While a load runs, a request for a different gender restarts it at offset 0 under a new tag,
	 * keeping its callbacks, and a same-gender request is ignored along with its preloaddone.
	 * Otherwise a non-empty list for the same gender is reused unless force is set, and any other
	 * case starts a fresh load.
	 */
	public static void loadTop100(boolean force, int gender, final Runnable preloaddone) {
		if (RuntimeStorage.top100loading != null) {
			if (RuntimeStorage.top100loading.loadinggender != gender) {
				RuntimeStorage.top100loading.loadinggender = gender;
				RuntimeStorage.top100loading.tag = G.get().nextTag();
				if (preloaddone != null) {
					// Removing first keeps the callback from being registered twice.
					RuntimeStorage.top100loading.loaddone.remove(preloaddone);
					RuntimeStorage.top100loading.loaddone.add(preloaddone);
				}
				top100.clear();
				RuntimeStorage.top100loading.from = 0;
				App.meteor.loadTop100(RuntimeStorage.top100loading);
				watchTop100();
			}
			return;
		}
		
		if (RuntimeStorage.top100.size() > 0 && !force && RuntimeStorage.top100filtered_gender == gender) {
			G.get().summon(4194304, Top100.class);
			return;
		}
		
		RuntimeStorage.top100loading = new Top100Loading(gender);
		if (preloaddone != null) RuntimeStorage.top100loading.loaddone.add(preloaddone);
		top100.clear();
		App.meteor.loadTop100(RuntimeStorage.top100loading);
		watchTop100();
	}

	private static void watchTop100() {
		if (RuntimeStorage.top100loading != null) {
			// Only a restart changes the tag, so a load still unfinished under the same tag when
			// the delayed check runs is dropped, even if some pages have already arrived.
			final int ctag = RuntimeStorage.top100loading.tag;
			CallProxy.post(5000, () -> {
				if (RuntimeStorage.top100loading != null && ctag == RuntimeStorage.top100loading.tag) {
					RuntimeStorage.top100loading.tag = 0; //cancel call
					RuntimeStorage.top100loading = null;
				}
			});
		}		
	}
	
	public static class Top100Loading {
		ArrayList<Runnable> loaddone = new ArrayList<Runnable>();
		public int from = 0;
		public int tag = G.get().nextTag();
		public int loadinggender;
		
		Top100Loading(int g) { loadinggender = g; }
		
		/**
		 * Ends the load and records its gender; the new version tag and the Top100 signal happen
		 * only when notify is set, while the loaddone callbacks run in every case.
		 */
		public final void done(boolean notify) {
			RuntimeStorage.top100loading = null;
			RuntimeStorage.top100filtered_gender = loadinggender;
			if (notify) {
				RuntimeStorage.top100tag = G.get().nextTag();
				G.get().summon(4194304, Top100.class);
			}
			ALL_DN: for (Runnable r : loaddone) { r.run(); }
		}
		
		/**
		 * Merges one page into top100 by username at positions from onward. An existing entry
		 * found later in the list is updated and moved into its slot, and an unknown one is
		 * inserted there.
		 */
		public final void onData(int len, JSONArray ja) throws JSONException {
			// An empty page after the first means the list ends at from, so entries left from an
			// earlier, longer list are trimmed: with 60 entries and from 40, the list drops to 40
			// and done is told it changed.
			if (from > 0 && ja.length() == 0) {
				int oldsize = RuntimeStorage.top100.size();
				while (RuntimeStorage.top100.size() > from) 
					RuntimeStorage.top100.remove(RuntimeStorage.top100.size() - 1);
				done(oldsize != RuntimeStorage.top100.size());
				return;
			}
			
			boolean changed = false;
			ALL_X: for (int i = 0; i < ja.length(); ++i) {
				JSONObject j = (JSONObject)ja.get(i);
				String username = j.optString("username");
				
				boolean found = false;
				// Only slots at or after the target are searched, because earlier slots already
				// hold this load's results.
				SEARCH_UN: for (int oi = from + i; oi < RuntimeStorage.top100.size(); ++oi) {
					Data.Top100Item item = RuntimeStorage.top100.get(oi);
					if (!item.username.equals(username)) continue SEARCH_UN;
					item.update(j);
					found = true;
					if (oi != from + i) {
						RuntimeStorage.top100.remove(oi);
						RuntimeStorage.top100.add(from + i, item);
						changed = true;
					}
					break SEARCH_UN;
				}
				
				if (!found) {
					Data.Top100Item item = new Data.Top100Item(username);
					item.update(j);
					RuntimeStorage.top100.add(from + i, item);
					changed = true;
				}
			} //ALL_X
			
			// Example: from 0 and len 20 with 20 items gives 20 < 100 and a full page, so the next
			// page is requested from 20; a page of 15 items ends the load instead. Once from + len
			// reaches 100, the list is cut to 100 and the load ends.
			if (from + len < 100) {
				if (changed) {
					RuntimeStorage.top100tag = G.get().nextTag();
					G.get().summon(4194304, Top100.class);
				}
				if (ja.length() == len) {
					final int _len = len;
					// The offset advances only when the posted follow-up runs, just before the
					// next request.
					CallProxy.post(10, ()->{
						from += _len;
						App.meteor.loadTop100(Top100Loading.this);
					});
				}
				else done(changed);
			}
			else {
				if (RuntimeStorage.top100.size() > 100) {
					while (RuntimeStorage.top100.size() > 100)
						RuntimeStorage.top100.remove(RuntimeStorage.top100.size() - 1);
					changed = true;
				}
				
				done(changed);
			}
		}
	}
	
	/**
	 * The cleaner currently scheduled; a runnable that no longer matches it exits, so only one
	 * cleaner chain keeps rescheduling.
	 */
	static Runnable mediaclean = null;
	static ArrayList<CachedPlayer> players = new ArrayList<CachedPlayer>();
	
	static Runnable makeCleaner() {
		return new Runnable() {
			@Override
			public void run() {
				if (this != RuntimeStorage.mediaclean) return;
				
				final long now = System.currentTimeMillis();
				
				ALL_CP: for (int i = 0; i < RuntimeStorage.players.size(); ++i) {
					CachedPlayer cp = RuntimeStorage.players.get(i);
					// At most one player idle for more than 10000 ms is released per pass, and the
					// break also avoids skipping the element that shifts into slot i after remove.
					if (now - cp.lastuse > 10000) {
						cp.release();
						RuntimeStorage.players.remove(i);
						break ALL_CP;
					}
				}

				// Rescheduling stops once the pool is empty, and the next CachedPlayer constructor
				// starts a new cleaner.
				if (RuntimeStorage.players.size() > 0) CallProxy.post(5000, RuntimeStorage.mediaclean);
				else RuntimeStorage.mediaclean = null;
			}
		};
	}
	
	static class CachedPlayer extends MediaPlayer {
		int resid;
		long lastuse = 0;
		boolean ok = false;
		
		CachedPlayer(int resid) {
			this.resid = resid;
			
			try {
				AudioAttributes attributes = new AudioAttributes.Builder()
		            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
		            .build();

				this.setAudioAttributes(attributes);
				this.setDataSource(MainActivity.inst(), App.rawRes(resid));
				this.prepare();
				ok = true;
			}
			catch (Exception ex) {
				// Backdating lastuse lets the cleaner release this player on its next pass, and
				// start does nothing because ok stays false.
				lastuse = System.currentTimeMillis() - 10000; //can't store this
			}
			if (RuntimeStorage.mediaclean == null) {
				RuntimeStorage.mediaclean = RuntimeStorage.makeCleaner();
				CallProxy.post(5000, RuntimeStorage.mediaclean);
			}
		}
		
		@Override
		public void start() throws IllegalStateException {
			if (ok) {
				lastuse = System.currentTimeMillis();
				super.start();
			}
		}
	}
	
	/**
	 * Does nothing when App.settings.sndapp is false. Otherwise it restarts the pooled player for
	 * resid, or creates, starts and pools a new one.
	 */
	public static void playSound(int resid) {
		if (!App.settings.sndapp) return;
		
		ALL_P: for (CachedPlayer mp : players)
			if (mp.resid == resid) {
				mp.start();
				return;
			}
		
		CachedPlayer mp = new CachedPlayer(resid);
		mp.start();
		players.add(mp);
	}
	
	/**
	 * Resets the top-100 list, categories, ava subscriptions and user profiles; bcache, avas, the
	 * sound players and any running top-100 load are left as they are.
	 */
	public static void clear() {
		top100.clear();
		sprops = new Data.CatsAndTags();
		top100tag = G.get().nextTag();
		avasbyuserid = new HashMap<String, ArrayList<Avas.Ava>>();
		users = new  HashMap<String, SoftReference<Data.UserProfile>>();
	}
}
