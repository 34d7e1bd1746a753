/*
 * Translates text through a remote service whose description (URLs, headers, body template,
 * lifetime) comes from App.meteor.queryTranslator. translate answers from an in-memory cache when
 * it can and otherwise queues the request. tick handles one queue item at a time while the tip
 * flag blocks reentry, and postponetick clears the flag and calls tick again from a later post.
 * When the service is missing or expired, tick first asks for a new description, and parseService
 * either installs it or fails every queued request.
 */
package com.velrorix.odigo;

import android.content.res.Resources;
import android.os.SystemClock;

import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Translator {
	
	/**
	 * A null source language is written as two spaces, the same marker the cache values use for an
	 * unknown detected language; null, "de", "hi" gives "  |de|hi".
	 */
	private String hashkey(String from, String to, String message) {
		return (from == null? "  ": from) + "|" + to + "|" + message;
	}

	abstract class Service {
		abstract boolean isReady();
		abstract void requestTranslation(String from, String to, String message, Interfaces.String2Result result); 
	}
	
	abstract class ServiceTimeLimited extends Service {
		long deadtime = 0;
		
		ServiceTimeLimited(JSONObject from) {
			// The deadline uses the elapsed-realtime clock; a missing ttl reads as 0, so the
			// service stays ready only until the clock moves past the creation instant.
			deadtime = SystemClock.elapsedRealtime() + from.optLong(TTL);
		}

		@Override boolean isReady() {
			return SystemClock.elapsedRealtime() <= deadtime;
		}
		
		protected final void resetTTL() {
			// Putting the deadline one unit in the past makes isReady false at once, so the next
			// tick asks for a new service description.
			deadtime = SystemClock.elapsedRealtime() - 1;
		}
	}
	
	static public final String TTL = "ttl"; //lifetime in milliseconds; after it expires the service is queried again
	static public final String T = "type"; //value: "https"
	static public final String URLAUTO = "urla"; //"url" for auto translation (don't need to detect FROM language and just send message and TO language)
	static public final String URLFROM = "urlf"; //"url" for that need to know from language
	static public final String HDRS = "hdrs"; //"headers" array of strings like "Content-Type:text/plain; charset=UTF-8"
	static public final String BODY = "body"; //"body" string
	
	class ServiceHTTPS extends ServiceTimeLimited {
		String urla;
		String urlf;
		ArrayList<String> hdrs = new ArrayList<String>();
		String body;
		
		ServiceHTTPS(JSONObject from) {
			super(from);
			urla = from.optString(URLAUTO);
			urlf = from.optString(URLFROM);
			JSONArray ja = from.optJSONArray(HDRS);
			for (int i = 0; i < ja.length(); ++i) hdrs.add(ja.optString(i));
			body = from.optString(BODY);
		}

		@Override boolean isReady() {
			if (!super.isReady()) return false;
			return true;
		}
		
		@Override
		void requestTranslation(String from, String to, String message, Interfaces.String2Result result) {
			// Below level 2 no request is made, and the result reports a failure.
			if (App.meteor.getLevel() < 2) { CallProxy.post(()->result.rslt(null, null)); return; }
			
			OkHttpClient client = new OkHttpClient();
			try {
				// urlf is used when a source language is given and urla otherwise; the {TOLNG} and
				// {FROMLNG} placeholders are then filled in.
				String m = replaceToLng(from != null? urlf: urla, to);
				if (from != null) m = Utils.lazyReplace(m, "{FROMLNG}", ()->{return from;});
				Request.Builder b = new Request.Builder().url(m);

				for (String header : hdrs) { 
					header = replaceToLng(header, to);
					// Each header is split at its first colon, and the value keeps everything
					// after it, including any leading space.
					int pos = header.indexOf(':');
					b.addHeader(header.substring(0, pos), header.substring(pos+1)); 
				}
				b.post(RequestBody.create(
					MediaType.parse("application/json"), 
					makeBody(message).getBytes(StandardCharsets.UTF_8)
				));
				// The callbacks run off the UI thread, so each outcome is passed to runOnUiThread
				// before resetTTL or result is called.
				client.newCall(b.build()).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, final IOException e) {
						CoreApp.ca().runOnUiThread(()->{
							resetTTL();
							App.toast("Translation service temporary unavailable");
							result.rslt(null, null);
						});
						e.printStackTrace();
					}
					
					@Override
					public void onResponse(Call call, Response response) {
						if (response.code() == 200) {
							try {
								String content = new String(response.body().bytes(), StandardCharsets.UTF_8);
								// The reply must be a JSON array whose first object holds
								// translations[0].text and, optionally, detectedLanguage.language;
								// a missing detected language is passed on as null.
								JSONObject jo = new JSONArray(content).getJSONObject(0);
								final String translation = jo.optJSONArray("translations").getJSONObject(0).optString("text");
								jo = jo.optJSONObject("detectedLanguage");
								final String detectedLanguage = jo != null? jo.optString("language"): null;
								CoreApp.ca().runOnUiThread(()->{
									result.rslt(translation, detectedLanguage);
								});
							}
							catch (Exception e) {
								CoreApp.ca().runOnUiThread(()->{
									resetTTL();
									result.rslt(null, null);
								});
								e.printStackTrace();
							}
						} else {
							response.close();
							CoreApp.ca().runOnUiThread(()->{
								resetTTL();
								App.toast("Translation service temporary unavailable");
								result.rslt(null, null);
							});
						}
					}
				});
			}
			catch (Exception e) { e.printStackTrace(); CallProxy.post(()->{ resetTTL(); result.rslt(null, null); }); }
		}
		
		String makeBody(String message) {
			// Apostrophes are replaced by spaces and the text is JSON-escaped before it goes into the body
			// template.
			final String q = JSONObject.quote(message.replace('\'', ' '));
			// The surrounding quotes added by JSONObject.quote are stripped before the text
			// replaces {TEXT}.
			return Utils.lazyReplace(body, "{TEXT}", ()->{return q.substring(1, q.length() - 1);});
		}
		
		private String replaceToLng(String to, final String lng) {
			return Utils.lazyReplace(to, "{TOLNG}", ()->{return lng;});
		}
	}
	
	public static class LangCode {
		public String code;
		/**
		 * The first two characters are the code, and Lang keeps the rest as the display name.
		 */
		public LangCode(String langCode) { code = langCode.substring(0, 2); }
	}
	
	public static class Lang extends LangCode {
		public String name; 
		public Lang(String langCode) { super(langCode); name = langCode.substring(2); }
		public final String getText() { return name; }
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends LangCode> T[] getlss(Class<T> t) {
		Resources r = App.ctx().getResources();
		String[] langs = r.getStringArray(R.array.langs);
		T[] rc = null;
		
		rc = (T[])Array.newInstance(t, langs.length);
		
		try {
			int i = 0;
			for (String l : langs) {
				rc[i++] = t.getConstructor(String.class).newInstance(l);
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		
		return rc;
	}
	
	/**
	 * True while a tick is running, a service query is outstanding or a postponed tick is pending;
	 * it keeps tick from running twice at once.
	 */
	boolean tip = false;
	/**
	 * Values are the two-character detected language, or two spaces when unknown, followed by the
	 * translation.
	 */
	HashMap<String, String> trhash = new HashMap<String, String>();
	
	public static interface TranslateResult {
		public void rslt(int tag, String tr, String detectedLng);
	}
	
	class QueueItem {
		int id;
		String text;
		String fromlng;
		String tolng;
		WeakReference<TranslateResult> resultRef;
		
		QueueItem(int id, String text, String fromlng, String tolng, TranslateResult result) {
			this.id = id;
			this.text = text;
			this.fromlng = fromlng;
			this.tolng = tolng;
			this.resultRef = new WeakReference<TranslateResult>(result);
		}
		
		boolean noneed() {
			return resultRef.get() == null;
		}
	}
	
	ArrayList<QueueItem> queue = new ArrayList<QueueItem>();
	
	Service service =  null;
	
	public String syslng = App.ctx().getResources().getConfiguration().locale.toString().substring(0, 2);
	
	Translator() {}
	
	public int translate(String message, String from, String to, final TranslateResult result) {
		final int id = G.get().nextTag();
		String hasher = hashkey(from, to, message);
		String cached = trhash.get(hasher);
		if (cached != null) {
			// A cache hit is also delivered through a post, so the caller already holds the
			// returned id when its callback runs; two spaces decode back to a null language.
			CallProxy.post(()->{ 
				String l = cached.substring(0, 2);
				if (l.equals("  ")) l = null;
				result.rslt(id, cached.substring(2), l);
			});//post as any other translation event
		}
		else {
			queue.add(new QueueItem(id, message, from, to, result));
			tick(); 
		}
		return id;
	}
	
	/**
	 * Drops the service, fails every queued request with null results and empties the queue;
	 * clearing tip lets a later translate start a new service query.
	 */
	private void none() {
		service = null;
		tip = false;
		for (QueueItem qit : queue) {
			TranslateResult trf = qit.resultRef.get();
			if (trf != null) trf.rslt(qit.id, null, null); 
		}
		queue.clear();
	}
	
	private void parseService(JSONObject from) {
		if (from == null) {
			none();
		}
		else {
			String type = from.optString(T);
			if ("https".equals(type)) {
				service = new ServiceHTTPS(from);
				postponetick();
			}
			else none();
		}
	}
	
	private void tick() {
		if (tip) return;
		tip = true;
		// tip stays true while the query is outstanding, and parseService releases it through
		// postponetick or none.
		if (service == null || !service.isReady()) App.meteor.queryTranslator(this::parseService);
		else {
			if (queue.isEmpty()) { tip = false; return; }
			QueueItem qi = queue.get(0);
			queue.remove(0);
			if (qi.noneed()) {
				postponetick();
				return;
			}
			// A null target language fails the item without a request; the failure branch below
			// nulls tolng on every queued item, so after one service failure the rest of the queue
			// fails this way too.
			if (qi.tolng == null) {
				TranslateResult trf = qi.resultRef.get();
				if (trf != null) trf.rslt(qi.id, null, null);
				postponetick();
			}
			else {
				service.requestTranslation(qi.fromlng, qi.tolng, qi.text, (e, fromlng) -> {
					// Both values being null is how requestTranslation reports a failure.
					if (e == null && fromlng == null) {
						ALL_QI: for (QueueItem qit : queue) qit.tolng = null;
					}
					TranslateResult trf = qi.resultRef.get();
					if (trf != null) trf.rslt(qi.id, e, fromlng);
					
					if (e == null && fromlng == null) { postponetick(); return; } //don't cache when the service failed
					String hasher = hashkey(qi.fromlng, qi.tolng, qi.text);
					// A detected "en" with translation "Hallo" is stored as "enHallo".
					trhash.put(hasher, (fromlng == null? "  ": fromlng) + e);
					postponetick();
				});
			}
		}
	}
	
	/**
	 * tip is cleared inside the post rather than before it, so no translate call can start another
	 * tick in between.
	 */
	private void postponetick() { 
		CallProxy.post(()->{ 
			tip = false; 
			tick();
		});
	}
}
