/*
 * Application class that keeps process-wide state in static fields: the account keys, the user
 * settings, a disk cache, the subscription products and the Play Billing client. onCreate sets
 * these up in order and starts an asynchronous product query. Billing goes through queryProds,
 * which connects lazily through billconn, keeps the client in mBilling and caches product details
 * in mProducts. buy, updatePurchases, acknowledgePurchase and getPurchases all work from those two
 * fields. Settings and account keys are kept in separate SharedPreferences stores, and fix
 * normalizes the age filters. The cacheData pair stores media either as content-named files under
 * the external cache directory, indexed through the disk cache, or directly inside the disk cache.
 */
package com.velrorix.odigo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.simplediskcache.SimpleDiskCache;
import com.velrorix.odigo.frags.Subscribe;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Ticker;
import com.velrorix.toolkit.ui.Frag;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;

public class App extends CoreApp {

	public static Translator tr;
	public static final String[] MYPICSPATHS = {"Inside.Me", "OdiChat"};

	public static CommCore meteor = new CommCore();
	public static SimpleDiskCache diskCache = null;
	public static Ticker tick1000 = new Ticker(1000);

	private static DB mDb;

	private static BillingClient mBilling;

	/**
	 * Set to true when billconn starts a connection and reset to false only inside billconn when
	 * setup reports OK. While it is true, queryProds answers null at once instead of opening a
	 * second client.
	 */
	static boolean billconip = false;

	/**
	 * Starts as an empty array. queryProds treats an empty array as "not loaded yet". The array
	 * can become null when a queryProds callback in onCreate delivers null, which is why every
	 * reader checks for null.
	 */
	public static Data.Product[] mProducts = new Data.Product[0];


	/**
	 * Tries the external cache directory first and falls back to the internal one if opening
	 * throws. Both calls pass 26 and 2 MiB (1024 * 1024 * 2 = 2,097,152 bytes). If both fail,
	 * diskCache stays null.
	 */
	private void initCache(){
		try{
			diskCache = SimpleDiskCache.open(getExternalCacheDir(), 26, 1024 * 1024 * 2);
		}
		catch(Exception e){
			try {
				diskCache = SimpleDiskCache.open(getCacheDir(), 26, 1024 * 1024 * 2);
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Does nothing for an unknown id or when no billing client is connected. The purchase result
	 * does not come back here; it reaches the purchases listener installed in billconn.
	 */
	public static void buy(String id){

		Data.Product p = findProduct(id);
		if(p == null) return;

		// Every product is queried as a SUBS type in queryProds, so each one carries subscription
		// offers; offerIndex on the product chooses which offer's token is sent.
		String offerToken = p.pd.getSubscriptionOfferDetails().get(p.offerIndex).getOfferToken();

		List<BillingFlowParams.ProductDetailsParams> pdp = new ArrayList<>();
		pdp.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(p.pd).setOfferToken(offerToken).build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(pdp).build();

		// The client is copied to a local so the same object serves as the lock even if mBilling
		// is later replaced.
		BillingClient br = mBilling;
		if(br != null){
			synchronized(br){
				mBilling.launchBillingFlow(ca(), billingFlowParams);
			}
		}
	}


	/**
	 * Builds a client with pending purchases enabled, then connects. Only on an OK setup is the
	 * client published to mBilling, and only then does onok run; any other response runs onfail.
	 * The purchases listener sends updated purchases to meteor.checkPurchase, but only while the
	 * Subscribe fragment is active and the list is non-null. A true result pops the screen with
	 * back(); a false result shows an alert.
	 */
	private static void billconn(Runnable onok, Runnable onfail) {
		billconip = true;
		final BillingClient bc = BillingClient.newBuilder(App.ctx()).enablePendingPurchases().setListener((r, l) -> {

			if(Frag.isActive(Subscribe.class) && l != null) App.meteor.checkPurchase(l, res -> {
				if(res) ca().back();
				else I.askAlert(R.string.alert_sub_bad);
			});
		}).build();


		bc.startConnection(new BillingClientStateListener() {
			public void onBillingSetupFinished(final BillingResult br) {
				if(br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					mBilling = bc;
					billconip = false;
					onok.run();
				}
				else{
					onfail.run();
				}
			}
			// A disconnect leaves mBilling set, so later calls keep using this client object.
			public void onBillingServiceDisconnected() {}
		});
	}


	public interface PurchRslt{
		void rslt(Data.Product[] prods);
	}


	/**
	 * Linear scan that returns the first product whose id equals the argument. Returns null when
	 * mProducts is null or nothing matches.
	 */
	public static Data.Product findProduct(String id){
		final Data.Product[] ps = mProducts;
		if(ps == null) return null;
		for(Data.Product p: ps) if(p.id.equals(id)) return p;
		return null;
	}


	/**
	 * Clears active on every product, then asynchronously queries SUBS purchases and sets active
	 * on each product named by a purchase. Products that no purchase names stay null. The result
	 * is false on every path, so completion is signalled only when then runs, on the billing
	 * callback.
	 */
	public static boolean updatePurchases(Runnable then) {

		final Data.Product[] ps = mProducts;
		if(ps == null || mBilling == null) return false;

		// From here until the callback runs, getPurchases returns an empty list.
		for(Data.Product p: ps) p.active = null;

		final BillingClient bc = mBilling;
		synchronized(bc){
			bc.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
				// Takes the same client lock that the launching and querying code holds, so
				// marking products is serialized with those calls.
				synchronized(bc){
					for(Purchase p: purchases) {
						for(String pid: p.getProducts()) {
							Data.Product prod = findProduct(pid);
							if(prod != null) prod.active = p;
						}
					}
				}
				then.run();
			});
		}
		return false;
	}


	/**
	 * First makes sure products are loaded, then on a background thread queries SUBS purchases and
	 * acknowledges each one not yet acknowledged. The acknowledgement results are discarded. It
	 * returns at once when no client is connected.
	 */
	public static void acknowledgePurchase(){
		if(mBilling == null) return;
		queryProds(prods -> {
			Bench.runBG(() -> {
				BillingClient bc = mBilling;
				synchronized(bc){
					bc.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
						synchronized(bc){
							for(Purchase p: purchases){
								if(!p.isAcknowledged()){
									AcknowledgePurchaseParams apr = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
									bc.acknowledgePurchase(apr, billingResult -> {});
								}
							}
						}
					});
				}
			});
		});
	}



	public static DB db(){
		return mDb;
	}



	/**
	 * Holds the user id, a 32-byte secret and public key pair, and the SHA-256 of the secret key.
	 * accid is incremented under the object's own lock on each load, clear or clearAndSave, and
	 * getAccId reads it under that same lock.
	 */
	public static class Account{
		String userid;
		byte[] sk, pk;
		/**
		 * Allocated once; each load that accepts a secret key overwrites it in place.
		 */
		byte[] sha256of_sk = new byte[32];
		int accid = 0;

		public final boolean isEmpty(){
			return userid == null || sk == null || pk == null;
		}

		/**
		 * Unlike isEmpty, this also demands that both keys are exactly 32 bytes. An account with
		 * keys of any other length is therefore neither empty nor registered.
		 */
		public final boolean isRegistered(){
			return userid != null && sk != null && pk != null && sk.length == 32 && pk.length == 32;
		}

		public final String getUserId(){
			return userid;
		}

		public final byte[] getSK(){
			return sk;
		}

		public final byte[] getSKHash(){
			return sha256of_sk;
		}

		public final byte[] getPK(){
			return pk;
		}


		/**
		 * Reads the dedicated "Accout" store, with keys "i", "s" and "p". userid is always
		 * overwritten. The keys, the hash and accid change only when both keys decode to exactly
		 * 32 bytes; otherwise the previous keys are kept.
		 */
		private void load(){
			SharedPreferences prefs = CoreApp.ctx().getSharedPreferences("Accout", Context.MODE_PRIVATE);
			userid = prefs.getString("i", null);
			byte[] s1 = Bench.stringToBytes(prefs.getString("s", null));
			byte[] s2 = Bench.stringToBytes(prefs.getString("p", null));
			if(s1 != null && s1.length == 32 && s2 != null && s2.length == 32) {
				sk = s1;
				pk = s2;
				Sodium.crypto_hash_sha256(sha256of_sk, sk, sk.length);
				synchronized(this){
					++accid;
				}
			}
		}


		/**
		 * Keys are stored as hex, and a null key is stored as an empty string. commit writes
		 * synchronously.
		 */
		public final void save(){
			SharedPreferences prefs = CoreApp.ctx().getSharedPreferences("Accout", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("i", userid);
			editor.putString("s", sk == null ? "" : Bench.bytesToHex(sk));
			editor.putString("p", pk == null ? "" : Bench.bytesToHex(pk));
			editor.commit();
		}


		/**
		 * Same as clear, but the emptied fields are also persisted before accid is bumped.
		 */
		public final void clearAndSave(){
			userid = null;
			pk = sk = null;
			save();
			synchronized(this){
				++accid;
			}
		}

		public final void clear(){
			userid = null;
			pk = sk = null;
			synchronized(this){
				++accid;
			}
		}

		/**
		 * Builds the string '0' + base64 pk + '|' + base64 sk + '|' + userid + '|' + the first 8
		 * characters of Bench.md5 over pk, sk and userid. NO_WRAP keeps the base64 free of line
		 * breaks, so decodeAccount can split the string on '|'.
		 */
		public final String encode(){
			return '0' + Base64.encodeToString(pk, Base64.NO_WRAP) + '|' + Base64.encodeToString(sk, Base64.NO_WRAP) + '|' +
					userid + '|' + Bench.md5(pk, sk, userid).substring(0, 8);
		}

		public final int getAccId(){
			synchronized(this){
				return accid;
			}
		}

		/**
		 * Reads the keys "userid", "sk" and "pk" from the main settings store without checking
		 * their lengths. The hash is recomputed only when sk is non-null, and accid is bumped in
		 * every case.
		 */
		public final void load(SharedPreferences prefs){
			userid = prefs.getString("userid", null);
			sk = Bench.stringToBytes(prefs.getString("sk", null));
			pk = Bench.stringToBytes(prefs.getString("pk", null));
			if(sk != null){
				Sodium.crypto_hash_sha256(sha256of_sk, sk, sk.length);
			}
			synchronized(this){
				++accid;
			}
		}


		/**
		 * Takes the id and both key byte arrays from the AccountData key and rehashes the secret
		 * key.
		 */
		public final void load(CommCore.AccountData acc) {
			userid = acc.userid;
			sk = acc.getKey().getPrivateKeyBytes();
			pk = acc.getKey().getPublicKeyBytes();
			Sodium.crypto_hash_sha256(sha256of_sk, sk, sk.length);
			synchronized(this){
				++accid;
			}
		}
	}


	public static final int GENDER_NO = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;


	public static class Settings{
		@Keep public String saddr;
		// translator service base; runs against a local server point it there
		@Keep public String trurl = "https://api.cognitive.microsofttranslator.com";


		public String
			email,
			login = null,
			token = null,
			fbtoken = null,
			mainava = null,
			profileavas = null;

		public int
			country = 0,

			// filter parameters

			my_gender = 0,

			// param 'my_age' is here for backward compability only!
			my_age = 0, // 1=18..21, 2=22..25, 3=26..35, 4=36..42, 5=43+
			my_age_0 = 0,
			my_age_1 = 0,

			other_gender = 0,

			other_age = 0,  // 1=18..21, 2=22..25, 3=26..35, 4=36..42, 5=43+
			other_age_0 = 0,
			other_age_1 = 99,

			level;

		public boolean other_age_any = true;

		private String language = "";

		public String
			hobby,
			trtoken = "",
			ctags = "", // "cat:id|cat:id..."
			msteruserid,
			selfinfo; // self description


		// timestamp of this trtoken expiration
		public long expiretrtoken = 0;

		public boolean
			nearby = false,
			sendgeo = true,
			showintro = true,
			search_by_ints = false,
			search_pressed = false,
			exported = false,
			showrules = true,
			promoset = false,
			inviteset = false,
			notshist = true,
			sndapp = true;

		public int
			regpage = 0,
			searchcount = 0,
			sclim = 10;

		@Keep
		public int server = 0; // def = 0

		@Keep
		public boolean show_count = false;


		public String
			restoreemail = "",
			sendcodetime = "",
			regemail = "",
			pincode = "";
		public int
			resendmask = 0,
			resendbits = 0;


		/**
		 * Needs at least two characters, so a hobby string of one character counts as no interest.
		 */
		public final boolean isAnyInterest(){
			return hobby != null && hobby.length() > 1;
		}


		// resets all fields not marked with @Keep to their defaults
		public final void renew(){
			// A fresh instance supplies the default values. Each declared field without @Keep is
			// copied from it by reflection. Any exception is swallowed, which stops the loop and
			// leaves the remaining fields unchanged.
			Settings def = new Settings();

			try{
				for(Field f: Settings.class.getDeclaredFields()) {
					Annotation a = f.getAnnotation(Keep.class);
					if(a == null) f.set(this, f.get(def));
				}
			}catch (Exception e){}
		}


		/**
		 * Turns the legacy bucket codes in my_age and other_age into explicit ranges and resets
		 * each code to 0; an unknown code is only reset. Both ranges are then ordered and clamped
		 * to 18..99. Every change sets settings_dirty so the caller knows the settings need
		 * saving.
		 */
		public final void fix(){

			switch(my_age) {
				case 0:
					break;
				case 1:
					my_age_0 = 18;
					my_age_1 = 21;
					my_age = 0;
					settings_dirty = true;
					break;
				case 2:
					my_age_0 = 22;
					my_age_1 = 25;
					my_age = 0;
					settings_dirty = true;
					break;
				case 3:
					my_age_0 = 26;
					my_age_1 = 35;
					my_age = 0;
					settings_dirty = true;
					break;
				case 4:
					my_age_0 = 36;
					my_age_1 = 42;
					my_age = 0;
					settings_dirty = true;
					break;
				case 5:
					my_age_0 = 43;
					my_age_1 = 99;
					my_age = 0;
					settings_dirty = true;
					break;
				default:
					my_age = 0;
					settings_dirty = true;
					break;
			}

			if(my_age_0 > my_age_1) {
				int a = my_age_0;
				my_age_0 = my_age_1;
				my_age_1 = a;
				settings_dirty = true;
			}


			// A range of 0..0 means "unset" and is left alone; the user's own range is clamped
			// only when one of its bounds is non-zero.
			if((my_age_0 != 0 || my_age_1 != 0)) {
				if(my_age_0 < 18) {
					my_age_0 = 18;
					settings_dirty = true;
				}
				else if(my_age_0 > 99) {
					my_age_0 = 99;
					settings_dirty = true;
				}
				if(my_age_1 < 18) {
					my_age_1 = 18;
					settings_dirty = true;
				}
				else if(my_age_1 > 99) {
					my_age_1 = 99;
					settings_dirty = true;
				}
				// A span wider than 10 is narrowed to 10 around its midpoint. For example, 43..99
				// gives (142 / 2) - 5 = 66, so the range becomes 66..76.
				if(my_age_1 - my_age_0 > 10) {
					my_age_0 = (my_age_0 + my_age_1) / 2 - 5;
					my_age_1 = my_age_0 + 10;
					settings_dirty = true;
				}
			}

			switch(other_age) {
				case 0:
					break;
				case 1:
					other_age_0 = 18;
					other_age_1 = 21;
					other_age = 0;
					settings_dirty = true;
					break;
				case 2:
					other_age_0 = 22;
					other_age_1 = 25;
					other_age = 0;
					settings_dirty = true;
					break;
				case 3:
					other_age_0 = 26;
					other_age_1 = 35;
					other_age = 0;
					settings_dirty = true;
					break;
				case 4:
					other_age_0 = 36;
					other_age_1 = 42;
					other_age = 0;
					settings_dirty = true;
					break;
				case 5:
					other_age_0 = 43;
					other_age_1 = 99;
					other_age = 0;
					settings_dirty = true;
					break;
				default:
					other_age = 0;
					settings_dirty = true;
					break;
			}

			if(other_age_0 > other_age_1) {
				int a = other_age_0;
				other_age_0 = other_age_1;
				other_age_1 = a;
				settings_dirty = true;
			}
			// The other range is always clamped, so the default 0..99 becomes 18..99. Unlike the
			// user's own range, it has no span limit.
			if(other_age_0 < 18) {
				other_age_0 = 18;
				settings_dirty = true;
			}
			else if(other_age_0 > 99) {
				other_age_0 = 99;
				settings_dirty = true;
			}
			if(other_age_1 < 18) {
				other_age_1 = 18;
				settings_dirty = true;
			}
			else if(other_age_1 > 99) {
				other_age_1 = 99;
				settings_dirty = true;
			}
		}



		public final void setLangs(String langs){
			language = langs;
		}


		/**
		 * Returns true only when the value actually changed, letting the caller skip saving
		 * otherwise.
		 */
		public final boolean setLangs2(String langs){
			if(!language.equals(langs)){
				language = langs;
				return true;
			}
			return false;
		}


		public final boolean isLang(String lang){
			return Bench.isTokenPresent(language, lang);
		}


		/**
		 * When no languages are set, builds "|code|code..." from every Translator LangCode,
		 * including the leading '|', and caches the result in language.
		 */
		public final String getLangs(){
			if(language == null || language.isEmpty()){
				StringBuilder langs = new StringBuilder();
				Translator.LangCode[] lsa = Translator.getlss(Translator.LangCode.class);
				for(Translator.LangCode lc: lsa){
					langs.append('|').append(lc.code);
				}
				language = langs.toString();
			}
			return language;
		}


		/**
		 * Splits on '|' and keeps only tokens that are exactly two characters long. It reads
		 * language directly, so it returns an empty array until setLangs or getLangs has filled
		 * it.
		 */
		public final String[] buildLangsArray(){
			ArrayList<String> list = new ArrayList<>();
			StringTokenizer langsitems = new StringTokenizer(language, "|");
			while(langsitems.hasMoreTokens()) {
				String r = langsitems.nextToken();
				if(r.length() == 2) list.add(r);
			}

			String[] langs = new String[list.size()];
			list.toArray(langs);

			return langs;
		}


		/**
		 * ctags has the form "cat:id|cat:id". For example, with "a:3|b:7", loadCatTag("b") finds
		 * "|b:" at 3 and parses the text from 6 to the end, giving 7. A category not found by
		 * either check gets a new id from updateCatTag.
		 */
		public final int loadCatTag(String cat){

			if(ctags.startsWith(cat + ":")){
				int end = ctags.indexOf('|',cat.length() + 1);
				if(end < 0) end = ctags.length();
				return Integer.parseInt(ctags.substring(cat.length() + 1, end));
			}

			int pos = ctags.indexOf("|" + cat + ":");
			if(pos > 0){
				int end = ctags.indexOf('|', pos + cat.length() + 1);
				if(end < 0) end = ctags.length();
				return Integer.parseInt(ctags.substring(pos + cat.length() + 2, end));
			}
			else return updateCatTag(cat);
		}


		/**
		 * Scans each "name:id" entry and keeps the largest id in k, then uses k + 1 as the new id.
		 * For example, with "a:3|b:7", updateCatTag("c") returns 8 and ctags becomes
		 * "a:3|b:7|c:8"; on an empty ctags it becomes "c:8"-style "c:1". Any non-numeric id makes
		 * parseInt throw.
		 */
		public final int updateCatTag(String cat){
			int pos = 0, k = 0, retpos0 = -1, retpos1 = -1;
			while(true){
				int p = ctags.indexOf(':', pos);
				if(p < 0) break;
				p++;
				int e = ctags.indexOf('|', p);
				if(e < 0) e = ctags.length();
				String val = ctags.substring(p, e);
				int ti = Integer.parseInt(val);
				if(ti>k) k = ti;
				if(retpos0 < 0 && ctags.substring(pos, p).equals(cat)){
					retpos0 = p;
					retpos1 = e;
				}
				pos = e + 1;
			}

			++k;

			if(retpos0 > 0){
				ctags = ctags.substring(0, retpos0) + k + ctags.substring(retpos1);
			}
			else{
				if(ctags.isEmpty()) ctags = cat + ":" + k;
				else ctags += "|" + cat + ":" + k;
			}

			settings_dirty = true;

			return k;
		}

	}


	/**
	 * Shared single instances that every other class reads through App.
	 */
	public static Account acc = new Account();
	public static Settings settings = new Settings();

	/**
	 * settings_dirty is set by fix and updateCatTag and cleared by saveSettingsNow.
	 * settings_loaded becomes true after loadSettings.
	 */
	public static boolean
			settings_dirty = false,
			settings_loaded = false;


	/**
	 * NaCl.sodium() must run before acc.load, because that load can hash the secret key with
	 * Sodium. initCache runs before anything reads diskCache. queryProds is asynchronous, and its
	 * result, possibly null, replaces mProducts.
	 */
	public void onCreate() {
		super.onCreate();

		tr = new Translator();

		NaCl.sodium();

		initCache();

		// GiphView draws with Fresco, which the Giphy SDK's setup started
		Fresco.initialize(this);

		mDb = new DB(ctx());

		RuntimeStorage.init();

		queryProds(prods -> mProducts = prods);

		acc.load();

		App.meteor.onCreate();
	}



	/**
	 * Ensures login is never null after settings are loaded or saved.
	 */
	private static void updateInternals(){
		if(settings.login == null) settings.login = "";
	}


	public static void saveSettings(){
		// Defers the save through G.delayCall with a delay of 0 instead of writing at once.
		G.delayCall(0, App::saveSettingsNow);
	}



	public static void saveSettingsNow(){

		CallProxy.fin(0);

		SharedPreferences sp = App.ctx().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		ToSharedPrefs prefs = new ToSharedPrefs(sp);
		saveSettings(settings, prefs);

		// With no account, the legacy key entries are removed from the main store, so that
		// loadSettings cannot later restore them through acc.load(prefs).
		if(acc.isEmpty()){
			prefs.editor.remove("userid");
			prefs.editor.remove("pk");
			prefs.editor.remove("sk");
		}
		prefs.editor.commit();

		updateInternals();
		settings_dirty = false;
	}



	/**
	 * The account is read from its dedicated store first. If that leaves it empty, the legacy keys
	 * in the main store are loaded and written to the dedicated store.
	 */
	public static void loadSettings(){
		acc.load();
		SharedPreferences prefs = App.ctx().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		loadSettings(settings,Settings.class, new FromSharedPrefs(prefs));
		if(acc.isEmpty()){
			acc.load(prefs);
			acc.save();
		}
		updateInternals();
		settings_loaded = true;
	}

	/**
	 * Each category's stored value is a '|'-joined list of tags. Duplicates are skipped, and tags
	 * missing from cts.tags are dropped. For example, "x|y|x" with only x known gives the filter
	 * [x]. When no tags match, the filter is set to null.
	 */
	public static void loadFilters(Data.CatsAndTags cts){
		SharedPreferences prefs = App.ctx().getSharedPreferences("Filters", Context.MODE_PRIVATE);
		HashSet<String> tmphash = new HashSet<>();
		for(Data.StoryCat sc: cts.cats){
			tmphash.clear();
			String filtr = prefs.getString(sc.getTag(), "");
			StringTokenizer listtz = new StringTokenizer(filtr, "|");
			List<Data.StoryTag> pfldemo = null;
			while(listtz.hasMoreTokens()) {
				String ptag = listtz.nextToken();
				if(tmphash.contains(ptag)) continue;
				tmphash.add(ptag);
				for(Data.StoryTag st: cts.tags){
					if(st.getTag().equals(ptag)){
						if(pfldemo == null) pfldemo = new ArrayList<>();
						pfldemo.add(st);
						break;
					}
				}
			}
			if(pfldemo != null && pfldemo.size() > 0){
				sc.filter = new Data.StoryTag[pfldemo.size()];
				pfldemo.toArray(sc.filter);
			}
			else sc.filter = null;
		}
	}


	/**
	 * Writes the filter joined with '|', the form loadFilters splits; a null filter removes the
	 * category's entry instead.
	 */
	public static void saveFilter(Data.StoryCat sc){
		SharedPreferences filters = App.ctx().getSharedPreferences("Filters", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = filters.edit();
		if(sc.filter != null){
			StringBuilder fb = new StringBuilder();
			Data.CatsAndTags.flush(sc.filter, fb, '|');
			editor.putString(sc.getTag(), fb.toString());
		}
		else editor.remove(sc.getTag());
		editor.commit();
	}




	public static String gets(int id){
		return ctx().getString(id);
	}



	public static String gets(int id, boolean decode){
		String s = ctx().getString(id);
		if(decode) s = Bench.decodeCode(s);
		return s;
	}


	/**
	 * Needs four '|' tokens. The first character of the first token is the version, and only '0'
	 * is accepted. The last token must be a prefix of Bench.md5 computed over the other three
	 * fields. Any exception, such as a missing token or bad base64, results in null.
	 */
	public static CommCore.AccountData decodeAccount(String data) {
		try {
			StringTokenizer st = new StringTokenizer(data, "|");
			String t = st.nextToken();
			char ver = t.charAt(0);
			String p1 = t.substring(1);
			String p2 = st.nextToken();
			String p3 = st.nextToken();
			t = st.nextToken();
			if(ver == '0'){
				byte[] ska = Base64.decode(p1, Base64.DEFAULT);
				byte[] pka = Base64.decode(p2, Base64.DEFAULT);
				if(Bench.md5(ska, pka, p3).startsWith(t)){
					return new CommCore.AccountData(ska, pka, p3);
				}
			}
		} catch (Exception ignored) {}
		return null;
	}

	/**
	 * Tries two stores in turn. Below Android Q without read permission, the external file route
	 * is skipped. The external route looks up the key md5 + "md5" to get a content hash that names
	 * a file under the folder. Otherwise, the bytes are read from the disk-cache stream stored
	 * under md5 itself. Returns null when neither store holds the data.
	 */
	public static byte[] cacheData(String md5, String folder) {
		boolean readExt = true;
		if(
			android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
			ContextCompat.checkSelfPermission(ca(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
		) readExt = false;

		byte[] bb = null;

		if(readExt){

			try {
				SimpleDiskCache.StringEntry se = diskCache.getString(md5 + "md5");
				if (se != null) {
					String md5b = se.getString();
					File f = new File(new File(ca().getExternalCacheDir(), folder), md5b);
					if (f.exists()) {
						FileInputStream fis = new FileInputStream(f);
						// The buffer is sized from available(), and the whole file is read in one
						// call.
						bb = new byte[fis.available()];
						fis.read(bb);
						fis.close();
						return bb;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			SimpleDiskCache.InputStreamEntry media = diskCache.getInputStream(md5);
			if(media != null){
				InputStream iss = media.getInputStream();
				bb = new byte[iss.available()];
				iss.read(bb);
				media.close();
			}
		}
		catch (Exception ignored) {
			return null;
		}

		return bb;
	}


	/**
	 * Files are named by Bench.md5 of the bytes, so two keys holding identical bytes share one
	 * file and get two index entries. If the file already exists, only a missing index entry is
	 * added. If the folder cannot be created or the write throws, the bytes go into the disk cache
	 * under md5 instead.
	 */
	public static void cacheData(String md5, String folder, byte[] bb) {
		if(bb == null || bb.length == 0) return;
		File dirfile = new File(ca().getExternalCacheDir(), folder);
		if(!dirfile.exists()) dirfile.mkdir();
		if(dirfile.exists()) {
			String sm = Bench.md5(bb);
			File outfile = new File(dirfile, sm);
			if (outfile.exists()){
				try{
					SimpleDiskCache.StringEntry esm = diskCache.getString(md5 + "md5");
					if(esm == null) diskCache.put(md5 + "md5", sm);
				}catch (Exception ignored){}
				return;
			}
			try {
				try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outfile))) {
					os.write(bb);
					os.flush();
				}
				diskCache.put(md5 + "md5", sm);
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			diskCache.put(md5, new ByteArrayInputStream(bb));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * Collects the active purchase of each product as marked by the last updatePurchases. Returns
	 * null when mProducts is null.
	 */
	public static List<Purchase> getPurchases(){
		final Data.Product[] ps = mProducts;
		if(ps == null) return null;
		ArrayList<Purchase> pl = new ArrayList<>();
		for(Data.Product p: ps){
			if(p.active != null) pl.add(p.active);
		}
		return pl;
	}


	/**
	 * Delivers the cached products when there are any. While a connection is in progress it
	 * delivers null, and with no client it connects first and then retries. Otherwise it asks for
	 * the details of every id in Data.prods as a subscription. cb runs only on an OK response, and
	 * not at all when the client is not ready.
	 */
	public static void queryProds(PurchRslt cb){

		if(mProducts != null && mProducts.length > 0){
			cb.rslt(mProducts);
			return;
		}

		if(billconip){
			cb.rslt(null);
			return;
		}

		if(mBilling == null){
			// After a successful connect, mBilling is set and billconip is false, so the retry
			// reaches the query branch.
			Runnable on1 = () -> queryProds(cb);
			Runnable on2 = () -> cb.rslt(null);
			billconn(on1, on2);
			return;
		}

		BillingClient bc = mBilling;
		synchronized(bc){

			if(mBilling.isReady()){

				QueryProductDetailsParams.Builder queryProductDetailsParams = QueryProductDetailsParams.newBuilder();
				List<QueryProductDetailsParams.Product> pl = new ArrayList<>();
				for(String pid: Data.prods){
					QueryProductDetailsParams.Product.Builder b = QueryProductDetailsParams.Product.newBuilder();
					b.setProductId(pid);
					b.setProductType(BillingClient.ProductType.SUBS);
					pl.add(b.build());
				}
				queryProductDetailsParams.setProductList(pl);

				mBilling.queryProductDetailsAsync(queryProductDetailsParams.build(), (billingResult, productDetailsList) -> {
					if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
						Data.Product[] res = new Data.Product[productDetailsList.size()];
						int k = 0;
						for(ProductDetails pd: productDetailsList){
							res[k++] = new Data.Product(pd);
						}
						mProducts = res;
						cb.rslt(res);
					}
				});
			}
		}
	}


}
