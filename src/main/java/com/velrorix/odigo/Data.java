/*
 * Holds the chat and story model: categories and tags, friends, story comments, chat messages and
 * their media, plus billing and ranking entries. Server JSON enters through Friend.update,
 * Friend.addMessage and Story.addMessage. Those build or update ChatMessage objects, decrypt them
 * with libsodium, split off a JSON header into media or buttons, and add them to a ChatHubCommon
 * list. That list sorts and sends its change notice later, through a posted runnable. Saves are
 * buffered in SaveMessage and SaveComment tickables. Outgoing text is encrypted twice: once for
 * the friend and once under the user's own key, so the sender can read their own copy later.
 * Images load on an AsyncTask from the cache or by HTTP download.
 */
package com.velrorix.odigo;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.giphy.sdk.core.GPHCore;
import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.simplediskcache.SimpleDiskCache;
import com.velrorix.odigo.ctls.ChatItemText;
import com.velrorix.odigo.ctls.ChatItemView;
import com.velrorix.odigo.ctls.ChatView;
import com.velrorix.odigo.ctls.GiphTransitionView;
import com.velrorix.odigo.ctls.GiphView;
import com.velrorix.odigo.ctls.PictureTransitionView;
import com.velrorix.odigo.drawable.ReplyDrawable;
import com.velrorix.odigo.frags.AlienProfile;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.StoryView;
import com.velrorix.odigo.frags.TranslationSettings;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.net.Uploader;
import com.velrorix.odigo.tabs.BaseTab;
import com.velrorix.odigo.tabs.Friends;
import com.velrorix.odigo.tools.Debug;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.BMenu;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.odigo.uispecial.ImageViewer;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.Ticker;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.ctls.JustView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsodium.jni.Sodium;

public class Data {

    /**
     * Byte codes returned by ChatMessage.getState. The self values -1 to 3 are the deliverst
     * values an own message carries: -1 means created locally and not yet confirmed, and 1, 2 and
     * 3 choose the time-label icon in getTimeStr. The negative codes below mark other kinds of
     * rows.
     */
    public static final byte MSG_STATE_SELF_SENT       = -1;
    public static final byte MSG_STATE_SELF_ONSERVER   = 0;
    public static final byte MSG_STATE_SELF_ONFRIEND   = 1;
    public static final byte MSG_STATE_SELF_READ       = 2;
    public static final byte MSG_STATE_SELF_READ_NO_EYE= 3;
    public static final byte MSG_STATE_NO_BG           = -99;
    public static final byte MSG_STATE_HEADER_MINE     = -100;
    public static final byte MSG_STATE_HEADER_OTHER    = -101;
    public static final byte MSG_STATE_OTHER           = -2;
    public static final byte MSG_STATE_SYSTEM          = -3;
    public static final byte MSG_STATE_SYSTEM_ACCEPT   = -4;

    /**
     * The mapdef overloads are thin wrappers over JSONObject.opt*. They return pdef only when the
     * key is absent.
     */
    public static int mapdef(JSONObject jdata, String key, int pdef) {
        return jdata.optInt(key,pdef);
    }
    public static boolean mapdef(JSONObject jdata, String key, boolean pdef) {
        return jdata.optBoolean(key,pdef);
    }
    public static String mapdef(JSONObject jdata, String key, String pdef) {
        return jdata.optString(key,pdef);
    }
    /**
     * Accepts any object, so callers can pass untyped arguments. Null, or anything that is not a
     * JSONObject, yields pdef.
     */
    public static String mapdef(Object largs, String key, String pdef) {
        if(largs instanceof JSONObject)
            return mapdef((JSONObject)largs, key, pdef);
        return pdef;
    }
    public static boolean mapdef(Object largs, String key, boolean pdef) {
        if(largs instanceof JSONObject)
            return mapdef((JSONObject)largs, key, pdef);
        return pdef;
    }

    /**
     * Reads a nested {"date":{"$date":millis}} and returns 0 when either level is missing. The
     * cast throws ClassCastException if largs is not a JSONObject, so callers must pass the
     * activity object itself.
     */
    static long mapdate(Object largs) {
        JSONObject jdate = ((JSONObject)largs).optJSONObject("date");
        return jdate!=null?jdate.optLong("$date",0):0;
    }
    public static long mapdate(JSONObject data, long ifdef, String key, boolean currenc) {
        return mapdate(data, ifdef, key, null, currenc);
    }
    /**
     * optString on a nested object returns its compact JSON text, so {"$date":1234} arrives as the
     * string {"$date":1234}, and the digits between the prefix and the closing brace are parsed,
     * giving 1234. If key is absent, key4new is tried instead. A missing key4new reads as "",
     * which falls through to the fallback. Any other shape, such as a plain string, gives "now"
     * when currenc is set and ifdef otherwise.
     */
    static long mapdate(JSONObject data, long ifdef, String key, String key4new, boolean currenc) {
        String value = data.optString(key,null);
        if(value==null) {
            // Without a second key name, a missing key goes straight to the fallback value.
            if(key4new==null) return currenc?System.currentTimeMillis():ifdef;
            value = data.optString(key4new,"");
        }
        if(value.startsWith("{\"$date\":"))
        {
            String date = value.substring("{\"$date\":".length(),value.length()-1);
            return Long.parseLong(date);
        }
        return currenc?System.currentTimeMillis():ifdef;
    }


    /**
     * Colours the builder and shrinks it to 80%. Callers invoke it while the builder holds only
     * the sender name. The spans are EXCLUSIVE_EXCLUSIVE, so text appended afterwards does not
     * inherit the colour or size.
     */
    public static void senderInfoSpans(SpannableStringBuilder sb) {
        sb.setSpan(new ForegroundColorSpan(App.getResColor(R.color.hline)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.8f), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    /**
     * A null level keeps the caller's default; "ver" maps to 1, "vip" to 2, and any other string,
     * including "", maps to 0. Friend.update passes null when the key is missing, so its level
     * survives. Top100Item passes optString's "" and therefore resets to 0.
     */
    public static int parseLevel(int def, String slevel) {
        if(slevel==null) return def;
        if(slevel.equals("ver")) return 1;
        if(slevel.equals("vip")) return 2;
        return 0;
    }
    /**
     * Encrypts text for the user alone: a secretbox under the account key hash with the class-wide
     * fixed nonce, Base64 without line breaks. The ciphertext is the UTF-8 length plus the MAC
     * length. Any exception yields null. Friend.sendTranslation uses this to store translations.
     */
    public static String encodeself(String text) {
        try {
            byte[] mb = text.getBytes(StandardCharsets.UTF_8);
            byte[] chypher = new byte[mb.length + Sodium.crypto_secretbox_macbytes()];
            byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
            Sodium.crypto_secretbox_easy(chypher, mb, mb.length, nonce, App.acc.getSKHash());
            return Base64.encodeToString(chypher, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * One language's entry: a display name and optional alternative blurbs. about stays null when
     * the array is missing or empty, which getAbout checks before picking one.
     */
    private static class Locs {
        String name;
        String[] about;

        Locs(JSONObject o) {
            name = Bench.notNull(o.optString("name"));
            JSONArray a = o.optJSONArray("about");
            if(a!=null && a.length()>0) {
                about = new String[a.length()];
                for(int i=0; i<about.length; ++i) {
                    about[i] = a.optString(i);
                }
            }
        }
    }
    /**
     * Base for story categories and tags. loc maps a language code to its texts and stays null
     * when the JSON has no "langs" object. compareTo orders only by the numeric order field, so
     * two items with the same order compare equal.
     */
    public static class StoryProp implements Comparable<StoryProp> {
        HashMap<String,Locs> loc;
        protected String tag;
        protected int order;
        public StoryProp(JSONObject jby, String tag, int order) {
            JSONObject jb = jby.optJSONObject("langs");
            if(jb!=null) {
                Iterator<String> keys = jb.keys();
                while (keys.hasNext()) {
                    // The map is created only on the first language key, so an empty "langs"
                    // object also leaves loc null.
                    if(loc==null) loc = new HashMap<>();
                    String key = keys.next();
                    loc.put(key, new Locs(jb.optJSONObject(key)));
                }
            }
            this.tag = tag;
            this.order = order;
        }
        @Override
        public int compareTo(StoryProp o) {
            if(order<o.order) return -1;
            if(order>o.order) return 1;
            return 0;
        }
        public final String getTag() {
            return tag;
        }
        /**
         * Lookup order: the system language, then "en", then a string resource whose name is the
         * tag, and finally the raw tag. A tag with no langs and no matching resource is shown as
         * is.
         */
        public final String getName() {
            if(loc!=null) {
                Locs l = loc.get(App.tr.syslng);
                if(l!=null) return l.name;
                l = loc.get("en");
                if(l!=null) return l.name;
            }
            int rid = Utils.string2id(tag);
            return rid==0? tag: App.gets(rid);
        }
        /**
         * Each call picks a random blurb through Bench.random, so two calls can return different
         * text. A language that has a name but no blurbs falls through to "en", and the method
         * returns null when neither has blurbs.
         */
        public final String getAbout() {
            if(loc!=null) {
                Locs l = loc.get(App.tr.syslng);
                if(l!=null && l.about!=null)
                    return Bench.random(l.about);
                l = loc.get("en");
                if(l!=null && l.about!=null)
                    return Bench.random(l.about);
            }
            return null;
        }
        /**
         * The name is upper-cased on the first line. The start index s is one past the current
         * length, so the 80% span skips the newline and covers only the blurb.
         */
        public CharSequence getNameWithAbout() {
            SpannableStringBuilder sb = new SpannableStringBuilder(getName().toUpperCase());
            String about =  getAbout();
            if(about!=null) {
                int s = sb.length()+1;
                sb.append("\n");
                sb.append(about);
                sb.setSpan(new RelativeSizeSpan(0.8f), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return sb;
        }
    }
    /**
     * A story category as sent by the server, with display settings. viewtag is a per-category
     * value restored from settings by tag name. allcats marks the special "cat_all" entry that
     * stands for every category.
     */
    public static class StoryCat extends StoryProp {
        String bgurl;
        private int d2h;
        public int viewtag = 0;
        public int align = Gravity.CENTER;
        public boolean allcats, sys;
        Graphics.Gradient gradient;
        public String[] cats_in;
        public StoryTag[] filter;

        public StoryCat(JSONObject o) {
            super(o, o.optString("cName"), o.optInt("cOrder"));
            // The default is centred. "right" and "left" keep vertical centring and change only
            // the horizontal alignment.
            String sa = o.optString("align");
            if("right".equals(sa)) {
                align = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else if("left".equals(sa)) {
                align = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }
            bgurl = o.optString("bgImg", null);

            viewtag = App.settings.loadCatTag(getTag());
            // allcats is assigned inside the condition. Only ordinary categories read dayToHide,
            // so the all-categories entry always keeps d2h at 0.
            if(!(allcats = getTag().equals("cat_all"))) {
                d2h = o.optInt("dayToHide", 0);
            }
            sys = o.optString("cType","").equals("sys");
            // bgLineGrad.c holds "#RRGGBB" colour strings. They are parsed as hex with the alpha
            // byte forced to opaque, so "#FF8800" becomes 0xFFFF8800. Entries that are empty or
            // lack '#' stay 0, which is fully transparent. bgLineGrad.o holds the matching stop
            // positions.
            JSONObject gj = o.optJSONObject("bgLineGrad");
            if(gj!=null) {
                gradient = new Graphics.Gradient();
                JSONArray a = gj.optJSONArray("c");
                gradient.gradient = new int[a.length()];
                for(int i=0; i<gradient.gradient.length; ++i) {
                    String ns = a.optString(i);
                    if(!Bench.isEmpty(ns) && ns.charAt(0)=='#') {
                        int n = Integer.parseInt(ns.substring(1), 16) | 0xFF000000;
                        gradient.gradient[i] = n;
                    }
                }
                a = gj.optJSONArray("o");
                gradient.gpos = new float[a.length()];
                for(int i=0; i<gradient.gpos.length; ++i) {
                    gradient.gpos[i] = (float)a.optDouble(i);
                }
            }
            // p1 and p2 give the gradient's start point (l,t) and end point (r,b). They write into
            // the gradient built from bgLineGrad just above, so a category that sends either one
            // must also send bgLineGrad.
            JSONArray p1 = o.optJSONArray("p1");
            JSONArray p2 = o.optJSONArray("p2");
            if(p1!=null) {
                gradient.l = (float)p1.optDouble(0);
                gradient.t = (float)p1.optDouble(1);
            }
            if(p2!=null) {
                gradient.r = (float)p2.optDouble(0);
                gradient.b = (float)p2.optDouble(1);
            }
        }
        public final Graphics.Gradient getGradient() {
            return gradient;
        }
        public final int getDay2Hide() {return d2h;}
        public final String bgimgURL() {
            return bgurl;
        }
        /**
         * Returns a new array with only the tags that belong to cat; a null tags array gives an
         * empty array. The same isCat4 rules apply, so tags without a category list appear under
         * every category.
         */
        public static StoryTag[] filterByCat(StoryCat cat, StoryTag[] tags) {
            if(tags==null) return new StoryTag[0];
            ArrayList<StoryTag> temp = new ArrayList<>();
            for(StoryTag t : tags) if(t.isCat4(cat)) temp.add(t);
            StoryTag[] res = new StoryTag[temp.size()];
            temp.toArray(res);
            return res;
        }
    }
    /**
     * cats4 lists the category names this tag belongs to. Null, meaning the array was missing or
     * empty, means the tag is unrestricted.
     */
    public static class StoryTag extends StoryProp {
        String[] cats4 = null;
        public StoryTag(JSONObject o) {
            super(o, o.optString("tName"), o.optInt("tOrder"));
            JSONArray a = o.optJSONArray("tCats");
            if(a!=null && a.length()>0) {
                cats4 = new String[a.length()];
                for(int i=0; i<cats4.length; ++i)
                    cats4[i] = a.optString(i);
            }
        }
        /**
         * A null category matches only unrestricted tags. The all-categories entry matches when
         * the tag fits any name in its cats_in list, which must be set for such an entry. Any
         * other category is matched by its tag name.
         */
        public final boolean isCat4(StoryCat cat) {
            if(cat==null) return cats4==null;
            if(cat.allcats) {
                for(String s : cat.cats_in) {
                    if(isCat4(s)) return true;
                }
                return false;
            }
            return isCat4(cat.getTag());
        }
        /**
         * Unrestricted tags match every name. Otherwise the name must appear in cats4: with cats4
         * {"a","b"}, "b" gives true, "c" gives false and null gives false.
         */
        public final boolean isCat4(String cat) {
            if(cats4==null) return true;
            if(cat==null) return false;
            for(String a : cats4) {
                if(cat.equals(a)) return true;
            }
            return false;
        }
    }
    /**
     * A selection of categories and tags, such as a filter. allcat optionally holds the
     * all-categories entry, whose gradient getAllCatGradient prefers.
     */
    public static class CatsAndTags {
        public StoryCat[] cats;
        public StoryCat allcat;
        public StoryTag[] tags;
        public CatsAndTags() {
        }
        /**
         * The copy clones the two arrays, so toggle on the copy replaces only its own arrays. The
         * StoryCat and StoryTag objects themselves are shared, and allcat is not copied. A null
         * source gives empty arrays.
         */
        public CatsAndTags(CatsAndTags o) {
            if(o!=null) {
                cats = o.cats!=null? o.cats.clone(): new StoryCat[0];
                tags = o.tags!=null? o.tags.clone(): new StoryTag[0];
            } else {
                cats = new StoryCat[0];
                tags = new StoryTag[0];
            }
        }
        public CatsAndTags(StoryCat[] cats, StoryTag[] tags) {
            this.cats = cats!=null? cats: new StoryCat[0];
            this.tags = tags!=null? tags: new StoryTag[0];
        }
        public final boolean isEmpty() {
            return (cats==null || cats.length==0) &&
                    (tags==null || tags.length==0);
        }
        /**
         * Compares by tag name and expects cats to be non-null. It returns null when nothing
         * matches.
         */
        public final StoryCat findCat(String tag) {
            for(StoryCat c : cats) if(c.getTag().equals(tag)) return c;
            return null;
        }

        /**
         * Appends every tag name and then sorts the whole list, including any entries that were
         * already in it, so the result is ordered and comparable.
         */
        public static void flush(StoryTag[] tags, ArrayList<String> lids) {
            if(tags!=null) {
                for (StoryTag t : tags)
                    lids.add(t.getTag());
            }
            Collections.sort(lids);
        }
        /**
         * Each tag name is followed by the delimiter, including the last: tags "a" and "b" with
         * ',' give "a,b,".
         */
        public static void flush(StoryTag[] tags, StringBuilder sb, char del) {
            if(tags!=null) for(StoryTag t : tags) {
                sb.append(t.getTag());
                sb.append(del);
            }
        }

        /**
         * Uses the all-categories entry's own gradient when one is loaded, and otherwise the fixed
         * default.
         */
        public final Graphics.Gradient getAllCatGradient() {
            if(allcat!=null) return allcat.getGradient();
            return getAllGradient();
        }
        /**
         * A fixed six-colour gradient, built anew on each call so callers may change it.
         */
        public static Graphics.Gradient getAllGradient() {
            Graphics.Gradient gradient = Graphics.Gradient.build(
                -4095159, -1926589, -1853825, -4601917, -7940618, -5450774
            );
            return gradient;
        }

        /**
         * Leaves out the all-categories entry. Returns null, not an empty array, when no
         * categories are set.
         */
        public final StoryCat[] getCatsExceptAll() {
            if(cats!=null) {
                ArrayList<StoryCat> cc = new ArrayList<>();
                for (StoryCat c : cats)
                    if (!c.allcats)
                        cc.add(c);
                StoryCat[] res4 = new StoryCat[cc.size()];
                cc.toArray(res4);
                return res4;
            }
            return null;
        }
        /**
         * Flips membership by object identity. If the item is present, it is removed and the
         * method returns false; otherwise it is appended and the method returns true. For example,
         * cats [A,B] toggled with B become [A] and return false, and toggling C then gives [A,C]
         * and returns true. The new array is created with Array.newInstance using the concrete
         * class, so the later cast to StoryCat[] or StoryTag[] succeeds.
         */
        public final <T extends StoryProp> boolean toggle(T item) {
            Class clazz = null;
            StoryProp[] exist = null;
            boolean addc = false;
            if(item instanceof StoryCat) { exist = cats; clazz=StoryCat.class;addc=true; }
            else if(item instanceof StoryTag) { exist = tags; clazz=StoryTag.class; }
            if(exist!=null) {
                for(int i=0; i<exist.length; ++i) {
                    if(exist[i]==item) {
                        // Sized for exactly one removal, so the item is expected to appear only
                        // once in the array.
                        StoryProp[] nw = (StoryProp[]) Array.newInstance(clazz, exist.length-1);
                        int j = 0;
                        for(StoryProp sp : exist)
                            if(sp!=item)
                                nw[j++] = sp;
                        if(addc) cats = (StoryCat[])nw;
                        else if(item instanceof StoryTag) tags = (StoryTag[])nw;
                        return false;
                    }
                }
            }
            // Append path: the array grows by one, or becomes a one-element array when none
            // existed yet.
            StoryProp[] nw =(StoryProp[]) Array.newInstance(clazz, exist!=null? exist.length+1: 1);
            if(exist!=null) {
                System.arraycopy(exist,0,nw, 0, exist.length);
            }
            nw[nw.length-1] = item;
            if(addc) cats = (StoryCat[])nw;
            else if(item instanceof StoryTag) tags = (StoryTag[])nw;
            return true;
        }
    }
    /**
     * Profile data for one user, filled from a friend, a ranking entry, a story author or a
     * message sender. Only the Friend source supplies everything. The other setup overloads fill
     * what they have and ask the server, through App.meteor.queryUserInfo, to complete the profile
     * into this object. pk lets it act as an OutMessageEncoder.
     */
    public static class UserProfile extends FriendInfo implements Data.OutMessageEncoder {
        public String userid, fid, login;
        public Avas.Ava ava;
        public boolean isFriend = false, official = false, isDeleted = false, liked = false, likable = false;
        public int karma = 0, level = 0, changed = 0;
        public int karmaForReq = 0;
        public byte[] pk;
        public UserProfile(String userId) {
            userid = userId;
        }
        public void setup(Friend f) {
            this.country = f.country;
            this.selfinfo = f.selfinfo;
            this.hobby = f.hobby;
            this.hobbymatch = f.hobbymatch;
            gender = f.gender; age_0 = f.age_0; age_1 = f.age_1;
            language = f.language;
            fid = f.fid;
            ava = f.ava;
            userid = f.friendUserId;
            login = f.login;
            isFriend = f.isFriend;
            official = f.official;
            isDeleted = f.isDeleted();
            liked = f.liked;
            karma = f.karma;
            level = f.level;
            pk = f.pk;
            // The like button is offered only when the friend allows likes and the profile is not
            // the current user's own.
            likable = f.isLikable() && !App.acc.getUserId().equals(userid);
        }
        /**
         * A ranking entry has no friend id or key, so the server query fills in the rest
         * asynchronously.
         */
        public void setup(Data.Top100Item i) {
            userid = i.userid;
            login = i.username;
            ava = i.getAva();
            age_0 = i.getAge0();
            age_1 = i.age1;
            country = i.countryid;
            level = i.getLevel();
            karma = i.getKarma();
            gender = i.getGender();
            App.meteor.queryUserInfo(userid, this);
        }
        public void setup(Story i) {
            userid = i.userId;
            login = i.userLogin;
            ava = i.userAva;
            fid = i.fid;
            gender = i.userGender;
            age_0 = i.userAge0;
            age_1 = i.userAge1;
            App.meteor.queryUserInfo(userid, this);
        }
        public void setup(Data.Sender i) {
            userid = i.userId();
            login = i.login();
            ava = i.getAva();
            App.meteor.queryUserInfo(userid, this);
        }
        @Override
        public byte[] pk() {
            return pk;
        }
    }
    /**
     * Profile fields shared by FriendDB and UserProfile. The language array is annotated for Bench
     * with '|' as its delimiter.
     */
    public static class FriendInfo {
        public int gender = 0;
        public String selfinfo;
        public Integer[] hobby;
        public Integer[] hobbymatch;
        public int country = 0, age_0 = 0, age_1 = 0;
        @Bench.Delim('|')
        public String[] language = null;

    }
    /**
     * The persisted part of a friend. dbid stays -1 until the row is stored, and Friend.update
     * writes the row whenever dbid is still negative. ava and lastMessage go through the AvaField
     * and LastMessage converters.
     */
    public static class FriendDB extends FriendInfo {
        @Bench.Primary
        public long dbid = -1;
        public String fid;
        public String login;
        public byte[] pk;
        public String finish = "";
        public boolean isFriend = false;
        public int karma = 0;
        public int level = 0;
        public boolean liked = false;
        public boolean support = false;
        public boolean official = false;
        public boolean msgsl = false;
        public long lastact = 0, lastmsgdate = 0;
        @Bench.Custom(AvaField.class)
        public Avas.Ava ava;
        @Bench.Custom(LastMessage.class)
        public Spannable lastMessage;
    }

    /**
     * An action button taken from a "bup" message header. label comes from "c" or falls back to a
     * resource string. parseHeader attaches the button only when isEnabled, which requires the
     * "and" value to exceed 26.
     */
    public static class MessageButtonUp extends MessageButton {
        int ver = 0;
        MessageButtonUp(JSONObject src) {
            super(src);
            ver = src.optInt("and",0);
            if(label.isEmpty())
                label = App.gets(R.string.common_google_play_services_update_button);
        }

        public boolean isEnabled() {
            return ver > 26;
        }

        public void run() {
            G.get().summon(65536, this);
        }
    }
    /**
     * A button from a "bwv" header that carries a link in "l". parseHeader attaches it without
     * checking isEnabled. The enabled state depends on App.meteor.getLevel() being below 2 at the
     * time it is asked.
     */
    public static class MessageButtonWV extends MessageButton {
        public String link;
        MessageButtonWV(JSONObject src) {
            super(src);
            link = src.optString("l",null);
        }

        public boolean isEnabled() {
            return App.meteor.getLevel()<2;
        }

        public void run() {
            G.get().summon(65536, this);
        }
    }
    /**
     * Base class for header buttons. run summons event code 65536 with the button object itself,
     * so the receiver can check the concrete type.
     */
    public static abstract class MessageButton implements Runnable {
        public String label;
        JSONObject src;

        MessageButton(JSONObject src) {
            this.src = src;
            label = src.optString("c","");
        }
        public boolean isEnabled() {return true;}
    }
    /**
     * A long-press target. screenx and screeny are the view's position on screen plus the last
     * touch offset stored in Utils.touchx and Utils.touchy, which places a menu at the finger.
     */
    public static class MessageClick {
        public int screenx, screeny;
        public ChatMessage cm;
        public MessageClick(ChatMessage cm) {
            this.cm = cm;
        }
    }

    /**
     * Produces the two forms of outgoing text. ms is for the recipient: a crypto_box under their
     * public key and our secret key, or, with no recipient key, the plain text with both quote
     * kinds turned into spaces. mm is a secretbox under our own key hash, so our copy stays
     * readable. chypher is the raw bytes behind mm, used when saving locally. Every path uses the
     * same fixed nonce. On any exception, the callback receives three nulls.
     */
    public static interface OutMessageEncoder {
        default void encode(String text, Data.EncodeResult rslt) {
            String ms, mm;
            try {
                byte[] mb = text.getBytes(StandardCharsets.UTF_8);
                byte[] chypher = new byte[mb.length + Sodium.crypto_secretbox_macbytes()];
                byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                byte frpk[] = pk();
                if(frpk!=null) {
                    // The crypto_box output is the message length plus crypto_box_macbytes.
                    byte[] cypher = new byte[mb.length + Sodium.crypto_box_macbytes()];
                    Sodium.crypto_box_easy(cypher, mb, mb.length, nonce, frpk, App.acc.getSK());
                    ms = Base64.encodeToString(cypher, Base64.NO_WRAP);
                } else {
                    // Without a key the text goes out unencrypted. For example, it's "ok" becomes
                    // it s  ok , with each quote mark turned into a space.
                    ms = text.replace('"',' ').replace('\'',' ');
                }
                Sodium.crypto_secretbox_easy(chypher, mb, mb.length, nonce, App.acc.getSKHash());
                mm = Base64.encodeToString(chypher, Base64.NO_WRAP);
                rslt.rslt(ms, mm, chypher);
            }catch (Exception e) {
                e.printStackTrace();
                rslt.rslt(null,null,null);
            }
        }
        byte[] pk();
    }

    /**
     * Buffers message rows for the database on the 1000 ms ticker. The params layout is [friend
     * id, ChatMessage, ciphertext bytes or null, UPD_* flags]. tick calls DB.saveMessages with the
     * whole buffer and reports whether entries remain afterwards.
     */
    public static class SaveMessage implements Ticker.Tickable {
        ArrayList<DB.Message4Save> buffer;
        public SaveMessage(Object[] params) {
            buffer = new ArrayList<>();
            buffer.add(new DB.Message4Save((String)params[0],(ChatMessage) params[1], (byte[]) params[2], (Integer)params[3]));
        }
        /**
         * Lets ChatMessage.get return the pending object for a docid. A server echo of a message
         * that is still waiting to be saved then updates that object instead of creating a second
         * one.
         */
        final ChatMessage find(String msgid) {
            for(DB.Message4Save m4s : buffer) {
                if(m4s.m.docid.equals(msgid)) return m4s.m;
            }
            return null;
        }
        /**
         * Marks every buffered copy with this docid as failed, refreshes its stored options and
         * updates its on-screen transparency.
         */
        public final void errorSend(String docid) {
            for(DB.Message4Save m4s : buffer) {
                if(m4s.m.docid.equals(docid)) {
                    m4s.m.errorSend();
                    m4s.updateOptions();
                    ChatView.updateTransparencyOf(m4s.m);
                }
            }
        }
        public boolean tick(int tc) {
            App.db().saveMessages(buffer);
            return buffer.size()>0;
        }
        /**
         * Called when another save for the same tickable class is queued. An entry holding the
         * same ChatMessage object (by identity) absorbs the new bytes and flags when its update
         * accepts them. Otherwise a new entry is appended. It always returns true.
         */
        @Override
        public boolean is(Object ... params) {
            for(DB.Message4Save m4s : buffer) {
                if(m4s.m==params[1]) {
                    if(m4s.update((byte[])params[2], (Integer) params[3])) return true;
                }
            }
            buffer.add(new DB.Message4Save((String)params[0],(ChatMessage) params[1], (byte[]) params[2], (Integer)params[3]));
            return true;
        }
    }
    /**
     * Same buffering for story comments. The params layout is [story id, ChatMessage, UPD_*
     * flags], with no ciphertext because comments are stored as plain text.
     */
    public static class SaveComment implements Ticker.Tickable {
        ArrayList<DB.Comment4Save> buffer;
        public SaveComment(Object[] params) {
            buffer = new ArrayList<>();
            buffer.add(new DB.Comment4Save((String)params[0],(ChatMessage) params[1], (Integer)params[2]));
        }
        final ChatMessage find(String msgid) {
            for(DB.Comment4Save m4s : buffer) {
                if(m4s.m.docid.equals(msgid)) return m4s.m;
            }
            return null;
        }
        public boolean tick(int tc) {
            App.db().saveComments(buffer);
            return buffer.size()>0;
        }
        @Override
        public boolean is(Object ... params) {
            for(DB.Comment4Save m4s : buffer) {
                if(m4s.m==params[1]) {
                    // A repeated save for the same comment merges its flags with OR, so no earlier
                    // change bit is lost before the next tick.
                    m4s.upd|=(Integer)params[2];
                    m4s.prepare();
                    return true;
                }
            }
            buffer.add(new DB.Comment4Save((String)params[0],(ChatMessage) params[1], (Integer)params[2]));
            return true;
        }
    }

    /**
     * Stores an avatar as its id, with "" for none. Reading looks the id up in
     * RuntimeStorage.avas; an empty or null string gives null.
     */
    public static class AvaField implements Bench.CustomCvt {
        @Override
        public String toS(Object value) {
            return value!=null?((Avas.Ava)value).id: "";
        }
        @Override
        public Object fromS(String dbstring, Object host) {
            if(dbstring==null || dbstring.isEmpty()) return null;
            return RuntimeStorage.avas.get(dbstring);
        }
    }

    /**
     * Return codes for Messages.forEach. The handler decides, per message, whether iteration
     * continues, continues with a change notice, stops, or removes the current item.
     */
    public interface MessageHandler {
        int R_CONTINUE = 1;
        int R_CONTINUE_CHANGED = 2;
        int R_STOP = 3;
        int R_REMOVE = 4;
        int onMessage(ChatMessage message);
    }

    /**
     * Rebuilds a friend's last-message preview from the keeper string that Friend.loadLastMessage
     * stores. The first character picks the kind: 'f' status resource, 'i' image, 'g' GIF, 'p'
     * plain text, 'e' encrypted text. toS returns null because the preview is written separately
     * through updateFriendLastMessage.
     */
    public static class LastMessage implements Bench.CustomCvt {
        /**
         * The preview uses the system-message colour, so status lines look different from real
         * text.
         */
        static Spannable genf(int id) {
            SpannableString s = new SpannableString(App.gets(id));
            s.setSpan(new ForegroundColorSpan(App.getResColor(R.color.sysmsg)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
        @Override
        public String toS(Object value) {return null;}
        @Override
        public Object fromS(String dbstring, Object host) {
            if(dbstring==null || dbstring.isEmpty()) return null;
            // "fleave" looks up the resource status_leave. An unknown status name gives null, so
            // no preview is shown.
            if(dbstring.charAt(0)=='f') {
                int id = Utils.string2id("status_"+dbstring.substring(1));
                return id!=0?genf(id):null;
            } else if(dbstring.charAt(0)=='i') {
                return new SpannableString(App.gets(R.string.notification_image, true));
            } else if(dbstring.charAt(0)=='g') {
                return new SpannableString(App.gets(R.string.notification_gif, true));
            } else if(dbstring.charAt(0)=='p') {
                return new SpannableString(dbstring.substring(1));
            } else if(dbstring.charAt(0)=='e') {
                String ms = dbstring.substring(2);
                boolean my = dbstring.charAt(1)=='1';
                return new SpannableString(ChatMessage.decodeText(my, ms, ((FriendDB)host).pk));
            }
            return null;
        }
    }
    /**
     * Who wrote a message. isSelf decides from the message JSON whether the ChatMessage keeps this
     * sender or leaves it null, and a null sender is how own messages are recognised. readMessage
     * copies the text fields into the message.
     */
    public static interface Sender extends OutMessageEncoder {
        public boolean isFriend();
        public boolean isFinish();
        public boolean isRequestIn();
        public String login();
        public String saveAva();
        public Avas.Ava getAva();
        public byte[] pk();
        public String userId();
        public boolean isSelf(JSONObject message);
        public void readMessage(ChatMessage message, JSONObject msg);
    }
    /**
     * Sender for story comments. It has no public key, so pk is null and comments travel as plain
     * text. The matching Friend, if any, is looked up once and answers isFriend.
     */
    public static class StoryCommentSender implements Sender {
        String userId, login, avajson;
        Avas.Ava ava;
        Friend friend;
        /**
         * Keeps the avatar JSON as text so saveAva can store it, and loads the Ava object from it.
         * A serialisation error leaves avajson empty but still parses the avatar.
         */
        public StoryCommentSender(String userId, JSONObject message) {
            avajson = "";
            this.userId = userId;
            this.login = message.optString("login","");
            friend = App.meteor.findFriendByUserId(userId);
            JSONObject jo = message.optJSONObject("smAvatar");
            if(jo!=null) {
                try {
                    avajson = jo.toString(0);
                } catch (JSONException e) {}
                parseAva(jo);
            }
        }
        private void parseAva(JSONObject jo) {
            String avaid = jo.optString("_id", null);
            if(avaid!=null) {
                ava = RuntimeStorage.avas.load(avaid, jo, null);
            }
        }
        /**
         * Rebuilds a sender from stored values. Unparsable avatar JSON is ignored and leaves ava
         * null.
         */
        public StoryCommentSender(String userid, String login, String avajson) {
            this.userId = userid;
            this.login = login;
            this.avajson = avajson;
            try {parseAva(new JSONObject(avajson));} catch (Exception e) {}
            friend = App.meteor.findFriendByUserId(userid);
        }
        public boolean isFriend() {return friend!=null?friend.isFriend:false;}
        public boolean isFinish() {return false;}
        public boolean isRequestIn() {return false;}
        public String login() {return login;}
        public String saveAva() {return avajson;}
        public Avas.Ava getAva() {return ava;}
        public byte[] pk() {return null;}
        public String userId() {return userId;}
        /**
         * Ignores the message and compares the sender's user id with the account's own.
         */
        public boolean isSelf(JSONObject message) {return App.acc.getUserId().equals(userId);}
        /**
         * Keeps the previous text when sMsgText is missing. It always sets MF_PLAINTEXT, so
         * uncrypt never tries to decrypt comment text.
         */
        public void readMessage(ChatMessage message, JSONObject msg) {
            message.message = msg.optString("sMsgText",message.message);
            message.options|=ChatMessage.MF_PLAINTEXT;
        }
    }
    /**
     * A live subscription request. The public fields (sinceTime as {"$date": millis} and ver)
     * describe the request. command names the server method, and the transient fields are local
     * bookkeeping. messagetimeforsince is kept so ChatHubCommon.genSubsFor can tell whether a new
     * subscription would differ.
     */
    public static class SubscribeFor {
        protected transient String command;
        public Map<String, Long> sinceTime;
        public int ver = 1;
        private transient int subscribeId = 0;
        private transient long messagetimeforsince;
        SubscribeFor(Data.ChatHub sender) {
            sinceTime = new HashMap<String, Long>();
            Data.ChatHubCommon msgs = sender.getCommon();
            this.sinceTime.put("$date", msgs.messagetimeforsince);
            messagetimeforsince = msgs.messagetimeforsince;
        }
        /**
         * Any earlier subscription from this object is dropped first, so at most one stays active
         * per request.
         */
        public final void load() {
            if(subscribeId!=0) {
                App.meteor.unsubscribe(subscribeId);
                subscribeId = 0;
            }
            subscribeId = App.meteor.load(command, 0, Data.SubscribeFor.this, null);
        }
        /**
         * Raises ignoreRemove for as long as the unsubscribe is in flight.
         * ChatHubCommon.delMessage refuses to delete while it is above zero, so removal events
         * caused by dropping the subscription do not erase local messages. The unsubscribe
         * callback lowers it again.
         */
        public final void deload(Data.ChatHubCommon fff) {
            fff.ignoreRemove++;
            App.meteor.unsubscribe(subscribeId, () -> {
                fff.ignoreRemove--;
            });
        }
    }
    /**
     * The public ChatHub constructor exists because ChatHubCommon.build2 finds it by reflection
     * with ChatHub.class. The sender must really be a Friend, or the cast throws.
     */
    public static class SubscribeForFriend extends SubscribeFor {
        public String friendId;
        public String friendUserId;
        private SubscribeForFriend(Data.Friend friend) {
            super(friend);
            friendId = friend.fid;
            friendUserId = friend.friendUserId;
            command = "messagesSince";
        }
        public SubscribeForFriend(Data.ChatHub sender) {
            this((Data.Friend)sender);
        }
    }

    /**
     * Story version of the subscription. It needs the same public ChatHub constructor for the
     * reflective build.
     */
    public static class SubscribeForStory extends Data.SubscribeFor {
        public String storyId;

        public SubscribeForStory(Data.ChatHub sender) {
            this((Data.Story)sender);
        }

        private SubscribeForStory(Data.Story story) {
            super(story);
            storyId = story.id;
            command = "sMessagesSince";
        }
    }

    public interface EncodeResult {
        void rslt(String ms, String mm, byte[] chypher);
    }
    /**
     * A conversation screen's data source, implemented by Friend and Story. The default methods
     * forward to getCommon(), so both share the same list and paging logic.
     */
    public static interface ChatHub {
        boolean allowMessaging();
        String getUniqueID();
        ChatHubCommon getCommon();
        void readFromDb(long maxdb, int limit);
        void sendTranslation(ChatMessage t, String oldlang);
        void sendImage(Bitmap bitmap);
        String getLang();
        String getMyLang();
        void setTranslated(ChatMessage cm, String trtext);
        boolean allowTranslate(ChatMessage chatMessage);
        void setLang(String lang, boolean save);
        boolean isOptionAutoTr();
        boolean allowImages();
        boolean updateMessage(String docid, JSONObject num);
        BMenu buildOptions(Chat chat);
        void makeAllRead();
        void onResume();
        boolean isSupport();
        boolean allowOptions();
        default boolean allowReply() {
            return false;
        }
        void typing();
        String getNoMessagesInfo();
        String getHeaderText();
        Avas.Ava getAva();
        Drawable getAvaSign();
        void clearHistory();
        LoadMessages genLoadMessages();
        SubscribeFor genSubsFor();
        int calcMessageLen(String message);
        void sendMessage(MessageSendData messageSendData);
        default boolean delMessage(String docid) {
            return getCommon().delMessage(this, docid);
        }
        /**
         * Drops the current history request and subscription, then subscribes again from scratch.
         */
        default void resetLoadMessages() {
            getCommon().resetLoadMessages();
            App.meteor.subscribe(this);
        }
        default void loadMessages(Runnable rFinish) {
            getCommon().loadMessages(this, rFinish);
        }
    }

    /**
     * Per-conversation message list plus paging state. numloaduntil is the history size to request
     * and grows by 25 on each loadMessages. prelm and presf remember the last issued requests, so
     * identical ones are not sent twice. ignoreRemove counts pending unsubscribes during which
     * server removals are ignored. keeplist is reset to null whenever a new message is added.
     */
    public static class ChatHubCommon extends Messages {
        public Object keeplist = null;
        public long messagetimeforuntil = 0, messagetimeforsince = 0;
        public int numloaduntil = 25;
        public int unreadcount = 0;
        public int ignoreRemove = 0;
        public ArrayList<Translator.TranslateResult> translating = new ArrayList<>();
        LoadMessages prelm;
        public SubscribeFor presf;

        /**
         * Subscribing and marking as read are posted to run later. Visible item views are ticked
         * at once, so their timers and states refresh immediately.
         */
        public final void onResume(Data.ChatHub chatHub) {
            Runnable r = () -> {
                App.meteor.subscribe(chatHub);
                chatHub.makeAllRead();
            };
            CallProxy.post(r);
            Chat chat = G.get().find(Chat.class);
            if(chat==null) return;
            ChatView chatView = chat.getChatView();
            if(chatView!=null) {
                chatView.forEachVisible((pos, item) -> {
                    ((ChatItemView)item).tick(0);
                });
            }
        }
        /**
         * Image media that failed to load clear their error state, so the next prepareView tries
         * the download again.
         */
        public final void resetToReloadMedia() {
            forEach((message) -> {
                ChatMedia m = message.getMedia();
                if(m instanceof ChatImage)
                    ((ChatImage)m).resetToLoadAgain();
                return MessageHandler.R_CONTINUE;
            });
        }
        /**
         * The class must have a public constructor taking ChatHub. A missing constructor, or one
         * that throws, gives null.
         */
        private <T extends LoadMessages> T build1(ChatHub ch, Class<T> clazz) {
            try {
                Constructor<T> constructor = clazz.getConstructor(ChatHub.class);
                return constructor.newInstance(ch);
            } catch (Exception e) {
                return null;
            }
        }
        private <T extends SubscribeFor> T build2(ChatHub ch, Class<T> clazz) {
            try {
                Constructor<T> constructor = clazz.getConstructor(ChatHub.class);
                return constructor.newInstance(ch);
            } catch (Exception e) {
                return null;
            }
        }
        /**
         * Returns null when the previous request already covers the wanted page. For example, a
         * request for 25 messages until time T is still current while numloaduntil is 25 and the
         * until-time has not moved past T. Once loadMessages raises numloaduntil to 50, the old
         * request is unsubscribed and a new one is built. The first call always builds.
         */
        public LoadMessages genLoadMessages(ChatHub ch, Class cb) {
            if(prelm==null) {
                return prelm = build1(ch, cb);
            }
            if(prelm.limit==numloaduntil && (prelm.messagetimeforuntil<=messagetimeforuntil)) {
                return null;
            }
            if(prelm!=null) {
                prelm.deload(ch.getCommon());
            }
            return prelm = build1(ch, cb);
        }
        /**
         * Returns null when the since-time moved by less than 1000 ms, since the existing
         * subscription already covers it. The old subscription is unsubscribed only if it ever got
         * an id.
         */
        public SubscribeFor genSubsFor(ChatHub ch, Class cb) {
            if(presf==null) {
                return presf = build2(ch, cb);
            }
            if(Math.abs(presf.messagetimeforsince-messagetimeforsince)<1000) {
                return null;
            }
            if(presf.subscribeId!=0)
                presf.deload(ch.getCommon());
            return presf = build2(ch, cb);
        }
        /**
         * While ignoreRemove is positive, removal is refused and false is returned, so the caller
         * falls back to its own handling. Otherwise the first message with this docid is removed
         * from the list and from the database, and forEach reports true.
         */
        public boolean delMessage(ChatHub fff, String docid) {
            if(ignoreRemove>0) return false;
            return forEach((m) -> {
                if(m.docid!=null && m.docid.equals(docid)) {
                    App.db().removeMessage(docid);
                    return MessageHandler.R_REMOVE;
                }
                return MessageHandler.R_CONTINUE;
            });
        }
        public final void resetLoadMessages() {
            if(prelm!=null) {
                prelm.deload(this);
                prelm = null;
            }
            if(presf!=null) {
                presf.deload(this);
                presf = null;
            }
        }
        /**
         * Each call asks for 25 more messages, and the larger numloaduntil makes the next
         * genLoadMessages issue a new request.
         */
        public final void loadMessages(Data.ChatHub fff, Runnable rFinish) {
            numloaduntil+=25;
            App.meteor.loadMessages(fff, rFinish);
        }
    }

    /**
     * A lazily created list of messages kept in created order. Sorting and change notices are
     * deferred and merged, so a burst of adds sorts once and sends one notice. tag is renewed with
     * each notice, so observers can tell that the list changed.
     */
    public static class Messages {
        private final static int SF_ITERATION = 1,
                        SF_APPLIER = 2,
                        SF_NEEDSORT = 4,
                        SF_NEEDNOTIFY = 8,
                        SF_ONSEND = 0x10;
        /**
         * stateflags holds the SF_* bits. tag starts as a fresh value from G.get().nextTag().
         */
        private int stateflags = 0, tag = G.get().nextTag();
        private ArrayList<ChatMessage> arr;
        public final int size() {return arr==null?0:arr.size();}
        /**
         * Sends a change notice only when something was actually dropped.
         */
        public final void clear() {
            if(!isEmpty()) {
                arr = null;
                changed();
            }
        }
        /**
         * Sorting while forEach runs would reorder the items under the loop, so that case throws
         * an Error instead.
         */
        private void sortIfNeed() {
            if((stateflags&SF_NEEDSORT)!=0) {
                if((stateflags&SF_ITERATION) != 0) throw new Error();
                Collections.sort(arr);
                stateflags&=~(SF_NEEDSORT);
            }
        }
        /**
         * Runs from the posted runnable. It sorts if needed, clears the pending bits, and only
         * when a notice is pending takes a new tag and summons event code 4194304 with this list.
         */
        private void apply() {
            sortIfNeed();
            boolean needupdate = (stateflags&SF_NEEDNOTIFY)!=0;
            stateflags&=~(SF_NEEDNOTIFY|SF_APPLIER);
            if(needupdate) {
                tag = G.get().nextTag();
                G.get().summon(4194304, this);
            }
        }
        /**
         * SF_APPLIER marks a runnable already posted. Further changes before it runs only set
         * bits, so any number of changes produce one apply.
         */
        public final void changed() {
            if((stateflags&SF_APPLIER)==0) {
                stateflags|=SF_NEEDNOTIFY|SF_APPLIER;
                Runnable apply = () -> {
                    // The bit is checked again because the pending work can be cleared before the
                    // runnable runs, and the notice then does nothing.
                    if((stateflags&SF_APPLIER)!=0)
                        apply();
                };
                CallProxy.post(apply);
            }
        }
        public final int getTag() {
            return tag;
        }
        public final boolean isEmpty() {
            if(arr==null) return true;
            return arr.isEmpty();
        }
        /**
         * Sorts first, so index i always refers to created order.
         */
        public final ChatMessage get(int i) {
            sortIfNeed();
            return arr.get(i);
        }
        public final ChatMessage last() {
            sortIfNeed();
            return arr.size()>0?arr.get(arr.size()-1):null;
        }
        /**
         * Adding during forEach is refused with an Error, because it would change the list being
         * iterated. Every add marks the list for sorting and schedules one notice.
         */
        public final void add(ChatMessage message, boolean sending) {
            if(arr==null) {
                arr = new ArrayList<>();
            } else {
                if((stateflags&SF_ITERATION)!=0) throw new Error();
            }
            arr.add(message);
            stateflags|=SF_NEEDSORT;
            if(sending)
                stateflags |= SF_ONSEND;
            changed();
        }
        /**
         * Reads and clears the flag in one step. The first caller after a sending add sees true,
         * and later callers see false.
         */
        public final boolean isOnSend() {
            if((stateflags&SF_ONSEND)!=0) {
                stateflags&=~SF_ONSEND;
                return true;
            }
            return false;
        }
        /**
         * Walks the sorted list with the handler. R_CONTINUE_CHANGED sends a change notice and
         * goes on. R_STOP ends the walk and returns true. R_REMOVE deletes the current message,
         * sends a notice and also ends the walk with true, so at most one message is removed per
         * call and len stays valid. Any other code continues. A null list or a full pass returns
         * false.
         */
        public final boolean forEach(MessageHandler mh) {
            if(arr==null) return false;
            sortIfNeed();
            if((stateflags&SF_ITERATION)!=0) throw new Error();
            stateflags|=SF_ITERATION;
            int len = arr.size();
            for(int i=0; i<len; ++i) {
                int rslt = mh.onMessage(arr.get(i));
                if(rslt==MessageHandler.R_CONTINUE_CHANGED) {
                    changed();
                    continue;
                }
                if(rslt==MessageHandler.R_REMOVE) {
                    arr.remove(i);
                    changed();
                } else if(rslt!=MessageHandler.R_STOP) {
                    continue;
                }
                stateflags&=~SF_ITERATION;
                return true;
            }
            stateflags&=~SF_ITERATION;
            return false;
        }
        /**
         * Sorts first, so the index matches get(i). Returns -1 when absent.
         */
        public final int findIndex(String docId) {
            sortIfNeed();
            int len = arr.size();
            for(int i=0; i<len; ++i) {
                if(docId.equals(arr.get(i).docid)) {
                    return i;
                }
            }
            return -1;
        }
        /**
         * Order does not matter for a lookup, so no sort is done. Returns null when the list was
         * never created.
         */
        public final ChatMessage find(String docId) {
            if(arr==null) return null;
            for(ChatMessage m : arr ) {
                if(docId.equals(m.docid)) return m;
            }
            return null;
        }
    }

    /**
     * A request for one page of history older than untilTime. With force set, it asks for the
     * newest 25 messages up to now. Otherwise it copies the conversation's current until-time and
     * numloaduntil. command is set by subclasses.
     */
    public static class LoadMessages {
        protected transient String command;
        public Map<String, Long> untilTime;
        public int limit;
        public int ver = 1;
        private transient int subscribeid = 0;
        private transient long messagetimeforuntil;
        public LoadMessages(Data.ChatHub msgs, boolean force) {
            Data.ChatHubCommon msgs4load = msgs.getCommon();
            untilTime = new HashMap<>();
            setUntilTime(force? System.currentTimeMillis(): msgs4load.messagetimeforuntil);
            this.limit = force? 25: msgs4load.numloaduntil;
        }
        /**
         * Keeps the server-side map and the local copy in step. ChatHubCommon.genLoadMessages
         * compares the local copy.
         */
        public final void setUntilTime(long millis) {
            this.untilTime.put("$date", millis);
            messagetimeforuntil = millis;
        }
        public final long getUntilTime() {
            return messagetimeforuntil;
        }
        /**
         * Drops this object's previous load before starting again, and passes 8192 and rfin
         * through to App.meteor.load.
         */
        public final void load(Runnable rfin) {
            if(subscribeid!=0) {
                App.meteor.unsubscribe(subscribeid);
                subscribeid = 0;
            }
            subscribeid = App.meteor.load(command, 8192, Data.LoadMessages.this, rfin);
        }
        /**
         * Same ignoreRemove guard as SubscribeFor.deload, so unloading the page does not delete
         * local messages.
         */
        public final void deload(Data.ChatHubCommon fff) {
            fff.ignoreRemove++;
            App.meteor.unsubscribe(subscribeid, ()-> {
                fff.ignoreRemove--;
            });
        }
    }

    /**
     * Friend history page. The ChatHub constructor is the one reflection uses, and it always
     * passes false for browse.
     */
    public static class LoadMessagesFriend extends LoadMessages {
        public String friendId;
        public String friendUserId;
        public LoadMessagesFriend(Data.ChatHub friend) {
            this((Friend)friend, false);
        }
        public LoadMessagesFriend(Data.Friend friend, boolean browse) {
            super(friend, browse);
            this.friendId = friend.fid;
            this.friendUserId = friend.friendUserId;
            command = "messagesUntil";
        }
    }

    /**
     * Story comment history page. Its reflective ChatHub constructor casts to Story.
     */
    public static class LoadMessagesStory extends Data.LoadMessages {
        public String storyId;
        public LoadMessagesStory(Data.ChatHub story) {
            this((Data.Story)story);
        }
        public LoadMessagesStory(Data.Story story) {
            super(story, false);
            storyId = story.id;
            command = "sMessagesUntil";
        }
    }

    /**
     * A quoted (replied-to) message as shown above a reply. giphid is set when the quoted text
     * starts with a GIF header, so the quote can show a GIF notice and picture instead of raw
     * text.
     */
    public static class FromMessage {
        String giphid = null;
        public String id;
        String name, message;
        FromMessage(String id, String name, String m) {
            this.id = id;
            this.name = name;
            // Newlines are flattened so the quote stays on one line under the name.
            this.message = m.replace('\n',' ');
            parsem();
        }
        FromMessage(JSONObject o) {
            id = o.optString("_id");
            name = o.optString("login");
            message = o.optString("sMsgText");
            parsem();
        }
        /**
         * An overload, not Object.equals. It compares all four fields with Bench.same, so two
         * nulls count as equal and a null argument is false.
         */
        public final boolean equals(FromMessage m) {
            if(m==null) return false;
            return Bench.same(id, m.id) && Bench.same(name, m.name) && Bench.same(message, m.message) && Bench.same(giphid, m.giphid);
        }
        /**
         * A header exists only when '|' appears after position 0. Only its GIF id is extracted;
         * message itself keeps the whole text.
         */
        private void parsem() {
            int i = message.indexOf('|');
            if(i>0) {
                giphid = ChatGiph.parse(message.substring(0,i));
            }
        }
        /**
         * Builds the quote bubble: the sender name in sender style, then the text or a GIF notice.
         * The view is measured and given a ReplyDrawable background, reused if one is already set.
         * A click summons code 65536 with this quote. A long press builds a MessageClick for the
         * parent row's ChatMessage.
         */
        public final void setup(TextView expr) {
            SpannableStringBuilder sb = new SpannableStringBuilder(name);
            senderInfoSpans(sb);
            if(Bench.isEmpty(giphid))
                sb.append("\n" + message);
            else
                sb.append("\n" + App.gets(R.string.notification_gif,true));
            expr.setText(sb);
            expr.setTextColor(App.getResColor(R.color.chat_text_message));
            expr.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Drawable back = expr.getBackground();
            if(back instanceof ReplyDrawable) {
                ((ReplyDrawable)back).setGiph(giphid);
            } else
                expr.setBackground(new ReplyDrawable(expr, giphid));
            expr.setOnClickListener((View trigger)-> {
                G.get().summon(65536, this);
            });
            expr.setOnTouchListener((View trigger, MotionEvent e) -> {
                return Utils.onTouchSet(trigger, e);
            });
            expr.setOnLongClickListener((View trigger) -> {
                // The row view stores its ChatMessage as its tag. A row without one ignores the
                // long press but still consumes it.
                View v = (View)trigger.getParent();
                ChatMessage m = (ChatMessage)v.getTag();
                if(m!=null) {
                    int[] pos = new int[2];
                    expr.getLocationOnScreen(pos);
                    pos[0]+=Utils.touchx;
                    pos[1]+=Utils.touchy;
                    MessageClick mc = new MessageClick(m);
                    mc.screenx = pos[0];
                    mc.screeny = pos[1];
                    G.get().summon(65536, mc);
                }
                return true;
            });
        }
    }
    /**
     * One chat message or comment. self() is true when sender is null. options packs the MF_*
     * bits. extra holds the optional media, quote, button and translation. sb caches the built
     * text until invalidateText. list_id1 identifies the row view, and a new value makes the list
     * rebuild the row.
     */
    public static class ChatMessage implements Comparable<ChatMessage> {
        /**
         * UPD_* bits say which parts of a message changed, so the save buffers know what to write.
         * UPD_ALL, -1, means everything.
         */
        public static final int UPD_DELIVERY  = 1,
                UPD_ATTACHMNTS = 2,
                UPD_BODY = 4,
                UPD_CRTIME = 8,
                UPD_FROM = 16,
                UPD_ALL = -1;

        /**
         * MGO_* flags steer appendMessage and Utils.prepareLinks: hiding links, dark-background
         * link colours, the spaces reserved for time and quote, the login line and GIF preview
         * mode.
         */
        public static final int MGO_HIDE_LINK = 0x1,
                MGO_LINK_DARK_BG = 2,
                MGO_APPEND_TIME_SPACE = 4,
                MGO_APPEND_FROM_SPACE = 8,
                MGO_LOGIN = 0x10,
                MGO_PREVIEW = 0x20,
                MGO_JUST_TEXT = 0x40;
        /**
         * MF_* bits live in options. The two private ones track row rebuilding and disabled
         * buttons.
         */
        private static final int MF_LIST_ID_CHANGED = 0x400;
        private static final int MF_DISABLE_BUTTONS = 0x200;
        public static final int MF_LINK_IN_TEXT = 0x20,
                MF_SHOW_SENDER_INFO = 0x40,
                MF_ERRORSEND = 4,
                MF_AUTOTR = 8,
                MF_SHOW_NAME = 0x80,
                MF_SHOW_DATE = 0x100,
                MF_PLAINTEXT = 0x10,
                MF_SYSTEM = 0x2;

        public static final int MT_TEXT = 0, MT_IMAGE = 1, MT_GIF = 2, MT_STICKER = 3, MT_VIDEO = 4, MT_AUDIO = 5;
        public final static int DBFLAG_SHOWTR = 1;

        /**
         * Prefers a message object still waiting in either save buffer, so the same docid never
         * has two live objects. Only when neither buffer has it is a new message parsed from the
         * JSON.
         */
        public static ChatMessage get(Data.Sender sender, String docid, JSONObject o) {
            ChatMessage m = null;
            {
                SaveMessage sm = (SaveMessage) App.tick1000.getTickable(SaveMessage.class);
                if(sm!=null) {
                    m = sm.find(docid);
                    if(m!=null) return m;
                }
            }
            {
                SaveComment sm = (SaveComment) App.tick1000.getTickable(SaveComment.class);
                if(sm!=null) {
                    m = sm.find(docid);
                    if(m!=null) return m;
                }
            }
            return new ChatMessage(sender, docid, o);
        }


        /**
         * deliverst defaults to 1. The private JSON constructor overwrites it, and the send
         * constructor sets -1.
         */
        public byte deliverst = 1;
        private int list_id1 = G.get().nextTag();
        public long dbid = -1, created;
        public String docid, timestr;
        public String message;
        private Data.Sender sender;
        public MessageExtra extra;
        private int options;
        private SpannableStringBuilder sb;
        public int yearmonthday;
        /**
         * A locally created outgoing message. The sender is null (self), deliverst -1 until the
         * server confirms, and created is now.
         */
        public ChatMessage(Data.MessageSendData details) {
            this.docid = details.messageId();
            this.message = details.message();
            deliverst = -1;
            updateDate(System.currentTimeMillis());
            ChatMedia m = details.media(this);
            if(m!=null) {
                extra = new MessageExtra();
                extra.media = m;
            }
            Data.ChatMessage mreply = details.replyTo();
            if(mreply!=null) {
                // A quoted message without a sender is our own, so the account's login names it.
                String sf = mreply.getSender()!=null?mreply.getSender().login() :App.settings.login;
                FromMessage f = new FromMessage(mreply.docid, sf, mreply.message);
                setFrom(f);
                ChatMedia media = mreply.getMedia();
                // For a quoted GIF, the quote text is rebuilt with a giphy header through unparse,
                // so the quote keeps the GIF when it is saved or sent.
                if(media instanceof ChatGiph) {
                    f.giphid = ((ChatGiph)media).giphid;
                    f.message = ChatGiph.unparse(f.giphid, f.message);
                }
            }
        }
        /**
         * A negative trid means the translation is shown, and zero means the original. Showing the
         * translation also requires the text.
         */
        public final boolean showTranslated() {
            return extra!=null && extra.trid<0 && extra.messagetr!=null;
        }
        public final boolean showOriginal() {
            return extra==null || extra.trid==0;
        }
        /**
         * messagetr holds a two-character language code followed by the text, so "deHallo" gives
         * "de" here and "Hallo" from trText.
         */
        public final String trLang() {
            return extra.messagetr.substring(0,2);
        }
        public final String trText() {
            return extra.messagetr.substring(2);
        }
        /**
         * Decrypts a stored translation. The secretbox under the key hash is tried first, then the
         * account secret key. The plain result must have at least two characters for the language
         * prefix. If the database flag says the translation was being shown, trid becomes -1 so it
         * shows again. Empty input, bad Base64 or input too short for the MAC all reset the
         * translation.
         */
        final void decodetr(String v) {
            if(v==null || v.isEmpty()) {
                resetTr();
            } else {
                try {
                    byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                    byte[] bb = Base64.decode(v, Base64.DEFAULT);
                    byte[] decb = new byte[bb.length-Sodium.crypto_secretbox_macbytes()];
                    if(Sodium.crypto_secretbox_open_easy(decb, bb, bb.length, nonce, App.acc.getSKHash())!=0) {
                        Sodium.crypto_secretbox_open_easy(decb, bb, bb.length, nonce, App.acc.getSK());
                    }
                    String vcc = new String(decb, StandardCharsets.UTF_8);
                    if(vcc.length()>=2) {
                        if(extra==null) extra = new MessageExtra();
                        extra.messagetr = vcc;
                        if(extra.trid>=0 && App.db().mflags(docid, DBFLAG_SHOWTR)) {
                            extra.trid = -1;
                        }
                    }
                }catch (Exception e) {
                    resetTr();
                }
            }
        }
        /**
         * When translation was the only thing in extra, the whole object is dropped. Otherwise
         * only the translation fields are cleared.
         */
        public final void resetTr() {
            if(extra!=null) {
                if(extra.media==null && extra.from==null && extra.button==null) {
                    extra = null;
                } else {
                    extra.trid = 0;
                    extra.messagetr = null;
                }
            }
        }
        public final void setMedia(ChatMedia media) {
            if(extra==null) extra = new MessageExtra();
            extra.media = media;
        }
        public final boolean hasMedia() {
            return extra!=null && extra.media!=null;
        }
        public final ChatMedia getMedia() {
            return extra!=null ? extra.media: null;
        }
        public final void setFrom(FromMessage from) {
            if(extra==null) extra = new MessageExtra();
            extra.from = from;
        }
        public final boolean hasFrom() {
            return extra!=null && extra.from !=null;
        }
        public final FromMessage getFrom() {
            return extra!=null ? extra.from: null;
        }
        /**
         * A fresh list id makes getView miss the old row, so the list builds a new one. The marker
         * bit is cleared by the next getListId.
         */
        public final void changeListId() {
            list_id1 = G.get().nextTag();
            options |= MF_LIST_ID_CHANGED;
        }
        /**
         * Asking for the id with forView while a change is pending calls Debug.BR. Both ways of
         * asking clear the marker.
         */
        public final int getListId(boolean forView) {
            if(forView && (options&MF_LIST_ID_CHANGED)!=0)
                Debug.BR();
            options&=~MF_LIST_ID_CHANGED;
            return list_id1;
        }
        public Data.Sender getSender() {
            return sender;
        }
        public final boolean withLinks() {
            return (options&MF_LINK_IN_TEXT)!=0;
        }
        /**
         * Own messages carry no sender object; the private constructor keeps a sender only when
         * isSelf is false.
         */
        public final boolean self() {
            return sender == null;
        }
        public final void setSelf() {
            sender = null;
        }
        public final boolean plain() {
            return (options&MF_PLAINTEXT)!=0;
        }
        public final void showSenderInfo() {
            options |= MF_SHOW_SENDER_INFO;
        }
        public final boolean showAvatar() {
            return (options&MF_SHOW_SENDER_INFO)!=0;
        }
        public final boolean system() {
            return (options&MF_SYSTEM)!=0;
        }
        public final void system(boolean vvv) {
            if(vvv) {
                this.options |= MF_SYSTEM;
            } else {
                this.options &= ~MF_SYSTEM;
            }
        }
        /**
         * The cached text is dropped only when a bit actually flipped, so repeated calls with the
         * same values cost nothing.
         */
        public final void setShowNameDate(boolean showName, boolean showDate) {
            int preset = options;
            if(showName) {
                options |= MF_SHOW_NAME;
            } else {
                options &= ~MF_SHOW_NAME;
            }
            if(showDate) {
                options |= MF_SHOW_DATE;
            } else {
                options &= ~MF_SHOW_DATE;
            }
            if(preset!=options) {
                invalidateText();
            }
        }
        public final boolean showName() {
            return (options&MF_SHOW_NAME)!=0;
        }
        public final boolean showDate() {
            return (options&MF_SHOW_DATE)!=0;
        }
        public final void markAutoTr() {
            options |= MF_AUTOTR;
        }
        public final void clearAutoTr() {
            options &= ~MF_AUTOTR;
        }
        public final boolean isAutoTr() {
            return (options&MF_AUTOTR)!=0;
        }
        public final void errorSend() {
            options |= MF_ERRORSEND;
        }
        public final boolean isErrorSend() {
            return  (options&MF_ERRORSEND)!=0;
        }
        public final boolean isDisabledButtons() {
            return (options&MF_DISABLE_BUTTONS)!=0;
        }
        /**
         * Returns true only when the state changed. Friend.update uses a false result to force a
         * row rebuild by other means.
         */
        public final boolean undisableButtons() {
            if(isDisabledButtons()) {
                options &= ~MF_DISABLE_BUTTONS;
                changeListId();
                return true;
            }
            return false;
        }
        public final void disableButtons() {
            if(!isDisabledButtons()) {
                options |= MF_DISABLE_BUTTONS;
                changeListId();
            }
        }
        public final ChatItemView getView(ChatView hostView) {
            return (ChatItemView)hostView.itemViewById(getListId(true));
        }
        /**
         * The next buildMessage rebuilds the text, and the new list id makes the row redraw.
         */
        public final void invalidateText() {
            sb = null;
            changeListId();
        }
        /**
         * Own messages that failed or are still unconfirmed (deliverst -1) are drawn as not fully
         * visible. Everything else is.
         */
        public final boolean fullyVisible() {
            if(self()) {
                if(isErrorSend())
                    return false;
                if(deliverst==-1)
                    return false;
            }
            return true;
        }
        /**
         * Own messages report their delivery status. A system message from someone who is neither
         * a friend nor finished reports SYSTEM_ACCEPT when it is the "friend_in" notice with
         * deliverst still OTHER, so the accept button shows, and SYSTEM otherwise. For example,
         * once that sender becomes a friend the same message reports SYSTEM. All other messages
         * report OTHER.
         */
        public final byte getState() {
            if(self()) return deliverst;
            if(system()) return sender==null || (!sender.isFriend() && !sender.isFinish())?
                        (isFriendIn()?(byte)(deliverst==MSG_STATE_OTHER?MSG_STATE_SYSTEM_ACCEPT:MSG_STATE_SYSTEM):
                                MSG_STATE_SYSTEM):MSG_STATE_SYSTEM;
            return MSG_STATE_OTHER;
        }
        public final boolean isFriendIn() {
            return system() && message.equals("friend_in");
        }
        /**
         * Expects a non-null sender, as messages from others have.
         */
        public final boolean isRequestIn() {
            return system() && message.equals("request_in") && getSender().isRequestIn();
        }
        /**
         * Runs after a message is added or updated. A translation into a language other than the
         * chat's current one is dropped. An own image still at fileStatus 1 is queued for upload.
         * The list then schedules a notice.
         */
        public final void onAdded(ChatHub ch) {
            if(showTranslated() && !ch.getMyLang().equals(trLang()))
                resetTr();
            ChatMedia m = getMedia();
            if(self() && m instanceof ChatImage && ((ChatImage)m).fileStatus==1) {
                App.tick1000.entick(Data.UploadMessage.class, ch, this);
            }
            ch.getCommon().changed();
        }
        /**
         * Orders by created. Collections.sort is stable, so messages with equal times keep their
         * insertion order.
         */
        @Override
        public int compareTo(Data.ChatMessage o) {
            return Long.compare(created, o.created);
        }
        /**
         * timestr caches HH:mm once. For own messages at delivery 1 or 2, three leading spaces are
         * replaced by a read or unread icon span, drawn white over media. Other own states keep
         * the three spaces without an icon, except on media, so the width stays the same. State 3
         * and messages from others get the bare time.
         */
        public final SpannableStringBuilder getTimeStr() {
            if(timestr==null) {
                timestr = new SimpleDateFormat("HH:mm").format(new Date(created));
            }
            if(self() && deliverst!=3) {
                SpannableStringBuilder ssb;
                int dcolor = hasMedia()?Color.WHITE: App.getResColor(R.color.chat_selftime_text);
                if(deliverst==1) {
                    ssb = new SpannableStringBuilder("   ");
                    ssb.append(timestr);
                    ssb.setSpan(new Utils.DrawableSpan(R.drawable.ic_unread, dcolor), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                }
                if(deliverst==2) {
                    ssb = new SpannableStringBuilder("   ");
                    ssb.append(timestr);
                    ssb.setSpan(new Utils.DrawableSpan(R.drawable.ic_read, dcolor), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                }
                if(hasMedia()) {
                    ssb = new SpannableStringBuilder(timestr);
                    return ssb;
                }

                ssb = new SpannableStringBuilder("   ");
                ssb.append(timestr);
                return ssb;
            } else {
                return new SpannableStringBuilder(timestr);
            }
        }
        /**
         * The text is built once and cached in sb. System messages hold a resource name, with
         * "_support" appended in support chats, and are shown translated; an unknown name is shown
         * raw. Normal messages get reserved space for the quote and time, plus the login line when
         * MF_SHOW_NAME is set.
         */
        public final SpannableStringBuilder buildMessage(ChatHub forFriend) {
            if(timestr==null) {
                timestr = new SimpleDateFormat("HH:mm").format(new Date(created));
            }
            if (sb == null) {
                sb = new SpannableStringBuilder();
                if(system()) {
                    boolean support = forFriend !=null && forFriend.isSupport();
                    int id = Utils.string2id(support ? message+"_support": message);
                    if(id!=0) {
                        sb.append(App.gets(id));
                    } else {
                        sb.append(message);
                    }
                } else {
                    int flags = MGO_APPEND_FROM_SPACE | MGO_APPEND_TIME_SPACE;
                    if((options&MF_SHOW_NAME)!=0)
                        flags|= MGO_LOGIN;
                    appendMessage(sb, flags);
                }
            }
            return sb;
        }
        /**
         * With MGO_LOGIN, the builder is cleared and starts with the styled login line. In preview
         * mode, GIF media become a notice. Otherwise two blank lines are reserved above a quote,
         * links are hidden unless the message is ours or from a friend, and the shown text is the
         * translation when one is active. When prepareLinks finds links, MF_LINK_IN_TEXT is set,
         * so Friend.update can rebuild the text when friendship changes.
         */
        public final SpannableStringBuilder appendMessage(SpannableStringBuilder sb, int flags) {
            if(sb==null) sb = new SpannableStringBuilder();
            if((flags&MGO_LOGIN)!=0) {
                sb.clear();
                sb.append(sender==null? App.settings.login: sender.login());
                senderInfoSpans(sb);
                sb.append("\n");
            }
            if((flags&MGO_PREVIEW)!=0 && getMedia() instanceof ChatGiph) {
                sb.append(App.gets(R.string.notification_gif, true));
            } else {
                if((flags&MGO_APPEND_FROM_SPACE)!=0 && hasFrom())
                    sb.append("\n\n");
                if (self() || getSender().isFriend()) {
                    flags&=~MGO_HIDE_LINK;
                } else {
                    flags|=MGO_HIDE_LINK;
                }
                sb.append(showTranslated()?trText():message);
                if (Utils.prepareLinks(sb, flags))
                    options |= MF_LINK_IN_TEXT;
                if ((flags & MGO_APPEND_TIME_SPACE) != 0) {
                    int mbg = sb.length();
                    sb.append(' ');
                    sb.append(timestr);
                    // transparent time text reserves room for the time label
                    sb.setSpan(new ForegroundColorSpan(0), mbg, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return sb;
        }

        /**
         * d==0 recomputes from the current created value. The day key packs YEAR<<16 | MONTH<<8 |
         * DAY_OF_MONTH, with Calendar's zero-based month, so month index 11 and day 31 give 0x0B1F
         * in the low 16 bits. Messages on the same calendar day therefore share one key.
         */
        public final void updateDate(long d) {
            boolean changed = yearmonthday==0;
            if(d!=0) {
                if(this.created!=d)
                    changed = true;
                this.created = d;
            } else changed = true;
            if(changed && this.created!=0) {
                GregorianCalendar cr = new GregorianCalendar();
                cr.setTimeInMillis(this.created);
                int day = cr.get(Calendar.YEAR)<<16|
                        cr.get(Calendar.MONTH)<<8|
                        cr.get(Calendar.DAY_OF_MONTH);
                yearmonthday = day;
            }
        }
        /**
         * Finds or creates the row's media view with the fixed id mediaView. An existing view is
         * replaced when it has the wrong class or orn asks for it. A new view summons code 65536
         * with the media on click and builds a MessageClick on long press. Width and height come
         * from params, and the margins leave room for the header and, on others' messages, the
         * avatar. A new view is inserted just before the time view. It returns null when there is
         * no row or construction fails.
         */
        protected <T extends View> T createMediaView(ChatItemView item, Data.MediaViewParams params, Class<T> clazz, NeedRecreate<T> orn) {
            if(item==null) return null;
            View v = item.findViewById(R.id.mediaView);
            boolean addtoview = false;
            if(v!=null) {
                if(!clazz.isInstance(v) || (orn!=null && orn.isneed((T)v))) {
                    item.killMediaView(false);
                    v = null;
                }
            }
            if(v==null) {
                try {
                    addtoview = true;
                    v = clazz.getConstructor(Context.class).newInstance(CoreApp.ca());
                    v.setId(R.id.mediaView);
                    v.setOnClickListener((View trigger) -> {
                        // Bit 1048576 is set on touch down and by a click, and cleared on touch up
                        // and by a long press. A click therefore acts once and ignores repeats
                        // until the next touch ends.
                        if(G.get().isBit(1048576))
                            return;
                        View item2 = (View) trigger.getParent();
                        ChatMessage m = (ChatMessage)item2.getTag();
                        if(m!=null) {
                            G.get().setBit(1048576);
                            G.get().summon(65536, m.getMedia());
                        }
                    });
                    v.setOnTouchListener((View trigger, MotionEvent e) -> {
                        if(e.getAction()==MotionEvent.ACTION_DOWN) {
                            G.get().setBit(1048576);
                            Utils.touchx = e.getX();
                            Utils.touchy = e.getY();
                        } else if(e.getAction()==MotionEvent.ACTION_UP) {
                            G.get().clrBit(1048576);
                        }
                        return false;
                    });
                    v.setOnLongClickListener((View trigger) -> {
                        G.get().clrBit(1048576);
                        ChatItemView item2 = (ChatItemView)trigger.getParent();
                        ChatMessage m = (ChatMessage)item2.getTag();
                        int[] pos = new int[2];
                        trigger.getLocationOnScreen(pos);
                        pos[0]+=Utils.touchx;
                        pos[1]+=Utils.touchy;
                        Data.MessageClick mc = new Data.MessageClick(m);
                        mc.screenx = pos[0];
                        mc.screeny = pos[1];
                        G.get().summon(65536, mc);
                        return true;
                    });
                } catch(Exception e) {
                    return null;
                }
            }
            int width = params.getWidth();
            int height = params.getHeight();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
            if(lp==null) {
                lp = new FrameLayout.LayoutParams(width, height);
            } else {
                lp.width = width;
                lp.height = height;
            }
            lp.topMargin = Consts.dp5;
            // When the text view has layout params, the media sits below the date line and the
            // header.
            if(item.text.getLayoutParams()!=null) {
                lp.topMargin = item.dateh + item.shapka;
            }
            lp.leftMargin = Consts.dp10;
            lp.rightMargin = Consts.dp10;
            if(!self() && showAvatar()) {
                lp.leftMargin+=Chat.AVASIZE;
            }
            if(addtoview)
                item.addView(v, item.indexOfChild(item.time), lp);
            else
                v.setLayoutParams(lp);
            params.prepareText(item.text);
            return (T)v;
        }
        public interface NeedRecreate<T extends View> {
            boolean isneed(T view);
        }

        /**
         * Applies a server update. A new delivery status resets the cached time text. Media report
         * their own UPD bits, and a translation present in the JSON is decoded. Any change gives
         * the row a new list id, and the UPD bits are returned for saving.
         */
        final int update(byte[] fpk, JSONObject o) {
            int saveflags = 0;
            {
                byte newdelivery = (byte) Data.mapdef(o, "deliveryStatus", deliverst);
                if (newdelivery != deliverst) {
                    deliverst = newdelivery;
                    timestr = null;
                    saveflags |= UPD_DELIVERY;
                }
            }
            {
                ChatMedia m = getMedia();
                if(m!=null) saveflags |= m.update(fpk, o);
            }
            {
                String trtext = o.optString("messageTextT", null);
                if(trtext!=null) {
                    decodetr(trtext);
                }
            }

            if(saveflags!=0)
                changeListId();
            return saveflags;
        }

        /**
         * Used when rows are read from the database. The text and media are filled in afterwards.
         */
        public ChatMessage(Data.Sender sender, long id, String docid) {
            this.sender = sender;
            this.dbid = id;
            this.docid = docid;
        }
        /**
         * Parses a server message. The sender copies the text, and a sender is kept only for
         * others' messages. System status comes from "service". Own messages take deliveryStatus,
         * default 0, and others get MSG_STATE_OTHER. created falls back to now. A positive
         * filesStatus creates an image whose attachments use the sender's key. The day key is
         * computed, and a "fromMessage" quote is attached.
         */
        private ChatMessage(Data.Sender fff, String docid, JSONObject o) {
            this.docid = docid;
            fff.readMessage(this, o);
            if(!fff.isSelf(o)) {
                this.sender = fff;
            }
            system(mapdef(o,"service",false));
            if(self()) {
                deliverst = (byte)mapdef(o, Data.PAR_DS, 0);
            } else {
                deliverst = MSG_STATE_OTHER;
            }
            created = Data.mapdate(o, created, Data.F_CREATEDAT, true);
            int m_in = Data.mapdef(o, "filesStatus", 0);
            if(m_in>0) {
                ChatImage im = new ChatImage(this, m_in, o);
                extra = new MessageExtra();
                extra.media = im;
                im.updateAttachments(fff.pk(), o.optJSONArray("attachments"));
            }
            updateDate(0);

            JSONObject jom = o.optJSONObject("fromMessage");
            if(jom!=null) {
                setFrom(new FromMessage(jom));
            }
        }
        /**
         * header is the JSON text before '|'. Its object, or the first object of an array, has
         * "t": "giphy" updates or creates GIF media, "bup" adds an update button only when
         * enabled, and "bwv" adds a link button. With no "t" at all, the whole header is tried as
         * an older GIF marker. A GIF update that returns null clears the media.
         */
        public final void parseHeader(String header, JSONObject jo) {
            Object part1m = Utils.parseJson(header);
            String t = null;
            JSONObject jom = null;
            if(part1m!=null) {
                if(part1m instanceof JSONObject)
                    jom = (JSONObject) part1m;
                else
                    jom = ((JSONArray)part1m).optJSONObject(0);
                t = jom.optString("t",null);
            }
            if(t!=null) {
                if("giphy".equals(t)) {
                    ChatMedia oldmedia = getMedia();
                    if(oldmedia instanceof ChatGiph) {
                        extra.media = ((ChatGiph)oldmedia).update(this, jom, jo);
                    } else {
                        setMedia(ChatGiph.parseAndBuild(this, jom, jo));
                    }
                }
                if("bup".equals(t)) {
                    MessageButtonUp up = new MessageButtonUp(jom);
                    if(up.isEnabled()) {
                        if(extra==null) extra = new MessageExtra();
                        extra.button = up;
                    }
                }
                if("bwv".equals(t)) {
                    if(extra==null) extra = new MessageExtra();
                    extra.button = new MessageButtonWV(jom);
                }
            } else {
                ChatMedia oldmedia = getMedia();
                if(oldmedia instanceof ChatGiph) {
                    extra.media = ((ChatGiph)oldmedia).update(this, header, jo);
                } else
                    setMedia(ChatGiph.parseAndBuild(this, header, jo));
            }
        }
        /**
         * Decrypts preview text without a ChatMessage. With a friend key, our own text is opened
         * as a secretbox (key hash, then secret key), and the friend's text as a crypto_box, but
         * only when longer than 16 bytes. A failed open keeps the input. Anything up to the first
         * '|' is then cut off. Without a key, only our own text is opened, and a failure returns
         * the input unchanged.
         */
        public static String decodeText(boolean my, String message, byte[] pk) {
            if(pk!=null) {
                try {
                    byte[] cypher = Base64.decode(message, Base64.DEFAULT);
                    byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                    if(my) {
                        byte[] buffer = new byte[cypher.length-Sodium.crypto_secretbox_macbytes()];
                        if(Sodium.crypto_secretbox_open_easy(buffer, cypher, cypher.length, nonce, App.acc.getSKHash())!=0) {
                            Sodium.crypto_secretbox_open_easy(buffer, cypher, cypher.length, nonce, App.acc.getSK());
                        }
                        message = new String(buffer, StandardCharsets.UTF_8);
                    } else if(cypher!=null) {
                        if(cypher.length>16) {
                            byte[] decb = new byte[cypher.length - Sodium.crypto_box_macbytes()];
                            if(Sodium.crypto_box_open_easy(decb, cypher, cypher.length, nonce, pk, App.acc.getSK())==0)
                                message = new String(decb, StandardCharsets.UTF_8);
                        }
                    }
                    int offset = message.indexOf('|');
                    if(offset>=0) {
                        message = message.substring(offset+1);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if(my) {
                    String ms;
                    try {
                        byte[] cypher = Base64.decode(message, Base64.DEFAULT);
                        byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                        byte[] buffer = new byte[cypher.length-Sodium.crypto_secretbox_macbytes()];
                        Sodium.crypto_secretbox_open_easy(buffer, cypher, cypher.length, nonce, App.acc.getSKHash());
                        ms = new String(buffer, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        return message;
                    }
                    try {
                        int offset = ms.indexOf('|');
                        if(offset>=0) {
                            ms = ms.substring(offset+1);
                        }
                    }catch (Exception e) {
                    }
                    return ms;
                }
            }
            return message;
        }
        /**
         * Decrypts into message. A null cipher gives empty text. Own messages use secretbox with
         * the key hash, falling back to the secret key. Others use crypto_box with the friend key
         * and keep the old text when the open fails. Input no longer than the MAC calls Debug.BR
         * instead.
         */
        final void uncrypt(byte[] fpk, byte[] cypher) {
            if(cypher==null) {
                message = "";
                return;
            }
            try {
                byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);

                if(self()) {
                    byte[] buffer = new byte[cypher.length-Sodium.crypto_secretbox_macbytes()];
                    if(Sodium.crypto_secretbox_open_easy(buffer, cypher, cypher.length, nonce, App.acc.getSKHash())!=0) {
                        Sodium.crypto_secretbox_open_easy(buffer, cypher, cypher.length, nonce, App.acc.getSK());
                    }
                    message = new String(buffer, StandardCharsets.UTF_8);
                } else  {
                    if(cypher.length-Sodium.crypto_box_macbytes()>0) {
                        byte[] buffer = new byte[cypher.length-Sodium.crypto_box_macbytes()];
                        if(Sodium.crypto_box_open_easy(buffer, cypher, cypher.length, nonce, fpk, App.acc.getSK())==0)
                            message = new String(buffer, StandardCharsets.UTF_8);
                    } else {
                        Debug.BR();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Two paths with the same header handling. With no friend key, empty text or a system
         * message, own non-plain text is opened as a secretbox and failures are ignored. Otherwise
         * the Base64 text is decrypted with the friend key unless it is plain. In both paths a '|'
         * header is parsed into media or buttons and cut off. rslt runs on this thread with the
         * bytes to save: the decoded cipher when there is one, and in the first path the UTF-8 of
         * the plain text otherwise.
         */
        public final void uncrypt(byte[] fpk, JSONObject o, Interfaces.DataResult rslt) {
            byte[] cypher = null;
            if(system() || Bench.isEmpty(message) || fpk==null) {
                if(message==null) message = "";
                if(self()) {
                    if((options&MF_PLAINTEXT)==0) {
                        try {
                            cypher = Base64.decode(message, Base64.DEFAULT);
                            byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                            byte[] buffer = new byte[cypher.length-Sodium.crypto_secretbox_macbytes()];
                            Sodium.crypto_secretbox_open_easy(buffer, cypher, cypher.length, nonce, App.acc.getSKHash());
                            message = new String(buffer, StandardCharsets.UTF_8);
                        }catch (Exception e) {
                        }
                    }
                }
                int offset = message.indexOf('|');
                if(offset>=0) {
                    parseHeader(message.substring(0, offset), o);
                    message = message.substring(offset+1);
                }
                if(cypher==null) {
                    try {
                        cypher = message.getBytes(StandardCharsets.UTF_8);
                    }catch (Exception e) {
                    }
                }
                rslt.rslt(cypher);
            } else {
                if(fpk!=null && (options&MF_PLAINTEXT)==0) {
                    try {
                        cypher = Base64.decode(message, Base64.DEFAULT);
                        uncrypt(fpk, cypher);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                int offset = message.indexOf('|');
                if(offset>=0) {
                    parseHeader(message.substring(0, offset), o);
                    message = message.substring(offset+1);
                }
                rslt.rslt(cypher);
            }
        }

        /**
         * If the open chat has the message and deletes it, nothing else happens; its delMessage
         * already removed the database row. Otherwise the row is removed, code 131072 is summoned
         * with the docid, and every friend is asked to drop it from its list.
         */
        public static void localDelete(String docid) {
            ChatHub current = Chat.getCurrent();
            if(current==null || !current.delMessage(docid)) {
                App.db().removeMessage(docid);
                G.get().summon(131072, docid);
                App.meteor.iterateFriends(friend -> friend.delMessage(docid));
            }
        }
    }
    /**
     * Optional parts of a message. trid and messagetr hold the translation state read by
     * showTranslated and showOriginal.
     */
    public static class MessageExtra {
        public MessageButton button;
        public ChatMedia media;
        public FromMessage from;
        public int trid = 0;
        public String messagetr;
    }
    /**
     * What a send needs. The defaults cover plain text messages: no reply, no box size, no media.
     * textToEncode passes message() through Utils.vch.
     */
    public static interface MessageSendData {
        String messageId();
        default String textToEncode() {return Utils.vch(message());}
        String message();
        default boolean isResend() {return false;}
        default ChatMessage replyTo() {return null;}
        default Point box() {return null;}
        int type();
        default ChatMedia media(ChatMessage m) {return null;}
    }
    /**
     * Size source for createMediaView. prepareText lets media adjust the row's text view.
     */
    public interface MediaViewParams {
        int getWidth();
        int getHeight();
        default void prepareText(ChatItemText to) {}
    }
    /**
     * Base for message media. bw and bh are the source pixel size. picw and pich are the display
     * size, which start as a square three fifths of the screen width until recalcsz runs.
     */
    public static class ChatMedia implements MediaViewParams {
        public int picw = 0, pich = 0;
        int bw, bh;
        public ChatMessage cm;
        ChatMedia(ChatMessage parent) {
            cm = parent;
            pich = picw = Consts.screenWidth()*3/5;
        }
        /**
         * Reads media written by a prepareSave. The first byte 'G' or 'I' chooses the class. An
         * unknown tag or a read error gives null.
         */
        public static ChatMedia load(ChatMessage m, DataInputStream dis) {
            try {
                byte mt = dis.readByte();
                if(mt == 'G') {
                    return new ChatGiph(m, dis);
                } else if(mt == 'I') {
                    return new ChatImage(m, dis);
                }
            }catch (Exception e){
            }
            return null;
        }

        /**
         * The disk cache keeps "w,h" under "sm"+docid, so "480,270" gives bw 480 and bh 270. A
         * parse failure zeroes both, and only a positive pair triggers recalcsz.
         */
        protected void loadbwbh() {
            try {
                SimpleDiskCache.StringEntry e = null;
                if((e=App.diskCache.getString("sm"+cm.docid))!=null) {
                    String ebody = e.getString();
                    int i = ebody.indexOf(',');
                    bw= Integer.parseInt(ebody.substring(0,i));
                    bh= Integer.parseInt(ebody.substring(i+1));
                    if(bw>0 && bh>0)
                        recalcsz();
                }
            }catch (Exception ex) {
                bh=bw=0;
            }
        }
        /**
         * Fits the source into the chat's image box. The height is first scaled for the maximum
         * width. If that is taller than the maximum height, the height is capped and the width
         * derived from it, and a width over 90% of the screen is capped again. For example, with a
         * 600 box width and 800 maximum height, a 400x800 source first gives pich 1200, which is
         * capped to 800 with picw 400.
         */
        protected void recalcsz() {
            if(bw==0 || bh==0) return;
            int maxw = Consts.screenWidth();
            int maxww = Chat.getMaxImageWidth();
            int maxwh = Chat.getMaxImageHeight();
            pich = maxww*bh/bw;
            if(pich>maxwh) {
                pich = maxwh;
                picw = maxwh*bw/bh;
                if(picw>maxw*9/10) {
                    picw = maxw*9/10;
                    pich = maxw*9/10*bh/bw;
                }
            }
        }

        /**
         * boxSize is text like "[640,480]", and "[640,480,9]" also works because bh is read
         * between the first two commas. A missing value gives "[0,0]", leaving both sizes 0 with
         * no recalculation. Any parse error zeroes both.
         */
        protected final void parseBoxSize(JSONObject o) {
            String s = mapdef(o, "boxSize","[0,0]");
            int end = 0, start = s.indexOf(',');
            if(start>0 && s.charAt(0)=='[' && s.charAt(s.length()-1)==']') {
                try {
                    bw = Integer.parseInt(s.substring(1, start));
                    ++start;
                    end = s.indexOf(',',start);
                    if(end>start) {
                        bh = Integer.parseInt(s.substring(start,end));
                    } else
                        bh = Integer.parseInt(s.substring(start, s.length()-1));
                    if(bw>0 && bh>0)
                        recalcsz();
                }catch (Exception e) {
                    bw = bh = 0;
                }
            }
        }
        protected final ChatItemView getView(ChatView chatView) {
            return cm.getView(chatView);
        }
        /**
         * Copies only positive sizes, so merging with a copy that lacks them keeps what is known.
         */
        public void absorb(ChatMedia nmd) {
            if(nmd.picw>0 && nmd.pich>0) {
                picw = nmd.picw;
                pich = nmd.pich;
            }
            if(nmd.bw>0 && nmd.bh>0) {
                bw = nmd.bw;
                bh = nmd.bh;
            }
        }
        @Override
        public int getWidth() {
            return  picw;
        }
        @Override
        public int getHeight() {
            return pich;
        }
        /**
         * Media rows show no message text unless a subclass overrides this.
         */
        @Override
        public void prepareText(ChatItemText to) {
            to.setText(null);
        }
        public boolean needPB(ChatItemView view) {
            return false;
        }
        public ImageViewer onClick(ChatItemView hostView) {
            return null;
        }
        public void prepareView(ChatItemView view) {

        }
        /**
         * The base has nothing to update or save. false from prepareSave means there are no bytes
         * to store.
         */
        public int update(byte[] pk, JSONObject newmessage) {return 0;}
        public boolean prepareSave(Interfaces.DataResult rslt) {return false;}
    }
    /**
     * Receives a decoded bitmap, its raw bytes, an optional thumbnail and the source size. Null
     * values mean failure.
     */
    interface BitmapLoaded {
        void onload(Bitmap bmp, byte[] direct, byte[] thumb, int originalWidth, int originalHeight);
    }
    /**
     * Loads a chat image in the background. With thumbMode 2, it decodes the given thumbnail bytes
     * and, if the same chat is still open, follows up with a full load. Modes 0 and 1 use the
     * given bytes, then the "mi"+docid cache, then a download of the first attachment. Mode 1 also
     * produces a 64-parameter JPEG thumb for saving. If there is no attachment yet, it waits one
     * second and retries while the same chat stays open and tries remain.
     */
    static class ChatImageLoader extends AsyncTask<ChatImage, Void, ChatImage> {
        Bitmap result;
        BitmapLoaded olb;
        ChatHub chatHub;
        byte[] bbb = null, thumb;
        boolean noresult = false, again = false;
        int trycount, accid, thumbMode;
        ChatImageLoader(byte[] b, BitmapLoaded ol, int tc, int thumbMode) {
            // The account id is captured here, and ChatAttach.load abandons the download if the
            // account changes meanwhile.
            accid = App.acc.getAccId();
            trycount = tc;
            olb = ol;
            bbb = b;
            chatHub = Chat.getCurrent();
            this.thumbMode = thumbMode;
            // The thumbnail pass gets one extra try, so its follow-up full load, which starts with
            // trycount-1, keeps the original budget: 3 becomes 4 and the follow-up starts at 3.
            if(thumbMode==2) ++trycount;
        }
        @Override
        protected ChatImage doInBackground(ChatImage... lst) {
            ChatImage mine = lst[0];
            if(thumbMode==2) {
                again = Chat.getCurrent() == chatHub;
                Bitmap bbmp = BitmapFactory.decodeByteArray(bbb, 0, bbb.length);
                // The thumbnail is scaled to the recorded source size only when that size is known
                // and the widths differ.
                if(bbmp.getWidth()!=mine.bw && mine.bw>0) {
                    result = Bitmap.createScaledBitmap(bbmp, mine.bw, mine.bh, true);
                } else {
                    result = bbmp;
                }
                // Clearing the bytes routes onPostExecute into the thumbnail branch, which shows
                // the image and starts the full load.
                bbb = null;
                return lst[0];
            }
            if(bbb==null)
                bbb = App.cacheData("mi"+mine.cm.docid, CHAT_IMAGES);
            if(bbb==null) {
                if(mine.hasAttach()) {
                    String key1 = "mi" + mine.cm.docid;
                    String key2 = "sm"+mine.cm.docid;
                    ChatAttach ca;
                    // updateAttachments replaces attachs under the same lock, so the first element
                    // is read in a stable state.
                    synchronized (mine) {
                        ca = mine.attachs[0];
                    }
                    // ChatAttach.load runs synchronously on this background thread. Its callback
                    // caches the bytes and the "w,h" size, and fills result, bbb and thumb before
                    // doInBackground returns.
                    ca.load(accid, (bmp, bbb, thumb, bw, bh)-> {
                        App.cacheData(key1, CHAT_IMAGES, bbb);
                        if(bmp!=null) {
                            try {
                                App.diskCache.put(key2, bw + "," + bh);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        this.result = bmp;
                        this.bbb = bbb;
                        if(thumbMode==1) {
                            if(this.thumb==null) {
                                this.thumb = ImageProc.genJPG(bmp, 64);
                            }
                        }
                    });
                } else {
                    // No attachment is known yet. When the same chat is still open, it sleeps a
                    // second so the retry in onPostExecute does not spin.
                    noresult = true;
                    again = Chat.getCurrent() == chatHub;
                    if(again) {
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e) {
                        }
                    }
                }
            } else {
                result = BitmapFactory.decodeByteArray(bbb, 0, bbb.length);
                if(thumbMode==1) {
                    if(this.thumb==null) {
                        this.thumb = ImageProc.genJPG(result, 64);
                    }
                }
            }
            return lst[0];
        }
        @Override
        protected void onPostExecute(ChatImage mine) {
            super.onPostExecute(mine);

            // Only the thumbnail pass reaches this branch. The thumbnail is shown, and a full load
            // in mode 0 follows while the same chat stays open.
            if(bbb==null && result!=null) {
                if(again) {
                    olb.onload(result, null, null, result.getWidth(), result.getHeight());
                    mine.loader = new ChatImageLoader(bbb, olb, trycount - 1, 0);
                    mine.loader.execute(mine);
                }
            } else {
                // Reports the result or a failure unless there was nothing to load. It retries
                // while the chat stays open and tries remain. When retries run out with nothing
                // loaded, the failure is reported once.
                if(!noresult) {
                    if (result != null)
                        olb.onload(result, bbb, thumb, result.getWidth(), result.getHeight());
                    else
                        olb.onload(null, null, null, 0, 0);
                }
                if (again && Chat.getCurrent() != null && trycount>0) {
                    mine.loader = new ChatImageLoader(bbb, olb, trycount - 1, thumbMode);
                    mine.loader.execute(mine);
                } else if (noresult) {
                    olb.onload(null, null, null, 0, 0);
                }
            }
            // References are dropped after delivery, so this finished task does not hold the image
            // memory.
            bbb = null;
            result = null;
            olb = null;
            thumb = null;
        }
    }
    /**
     * One server-side file of a message. fpk is the sender's public key. self picks between the
     * secretbox decrypt used for own uploads and the crypto_box decrypt used for the friend's.
     */
    public static class ChatAttach {
        byte[] fpk;
        String id, t;
        int bw, bh;
        boolean encoded, self;
        ChatAttach(byte[] fpk, boolean self, JSONObject jo) {
            this.id = jo.optString("id");
            this.t = jo.optString("type");
            this.encoded = jo.optBoolean("encoded");
            JSONArray a = jo.optJSONArray("size");
            if(a!=null) {
                bw = a.optInt(0);
                bh = a.optInt(1);
            }
            this.self = self;
            this.fpk = fpk;
        }
        /**
         * Downloads synchronously with OkHttp, so it must run off the main thread, as
         * ChatImageLoader does. A 404, or an account change since aid was taken, reports nulls
         * with the recorded size. Encoded data is decrypted before decoding: own uploads with the
         * key hash, then the secret key, and others with crypto_box. When any step throws, the
         * exception is printed and the callback is not invoked.
         */
        public final void load(int aid, BitmapLoaded bl) {
            OkHttpClient http = new OkHttpClient();
            Request.Builder rb;
            try {
                String rurl = App.meteor.getFileServer()+"/raw/"+id+"/"+App.acc.getUserId();

                rb = new Request.Builder().url(rurl);
                rb.addHeader("id",id);
                rb.addHeader("userId",App.acc.getUserId());
                rb.addHeader("secret",App.settings.token);
                rb.get();
                Response resp = http.newCall(rb.build()).execute();
                if(resp.code()==404 || aid != App.acc.getAccId())  {
                    resp.close();
                    bl.onload(null, null,null,bw, bh);
                    return;
                }
                byte[] ncrpt = resp.body().bytes();
                if(encoded) {
                    byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                    if(self) {
                        byte[] buffer = new byte[ncrpt.length - Sodium.crypto_secretbox_macbytes()];
                        if (Sodium.crypto_secretbox_open_easy(buffer, ncrpt, ncrpt.length, nonce, App.acc.getSKHash()) != 0) {
                            Sodium.crypto_secretbox_open_easy(buffer, ncrpt, ncrpt.length, nonce, App.acc.getSK());
                        }
                        ncrpt = buffer;
                    } else {
                        byte[] cypher = new byte[ncrpt.length - Sodium.crypto_box_macbytes()];
                        Sodium.crypto_box_open_easy(cypher, ncrpt, ncrpt.length, nonce, fpk, App.acc.getSK());
                        ncrpt = cypher;
                    }
                }
                resp.close();
                bl.onload(BitmapFactory.decodeByteArray(ncrpt, 0, ncrpt.length), ncrpt, null, bw, bh);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * A GIF referenced by id in the message header. The size comes from boxSize, from the "sm"
     * disk cache, or from the Giphy SDK response, which is then cached.
     */
    public static class ChatGiph extends ChatMedia {
        private String giphid;
        private Media giphmedia;
        /**
         * Builds the header form that parse and parseHeader read: id "abc" with text "hi" gives
         * {"t":"giphy","i":"abc"}|hi.
         */
        public static String unparse(String giphyId, String message) {
            return "{\"t\":\"giphy\",\"i\":\""+giphyId+"\"}|"+message;
        }
        public static String giphyid(JSONObject p1) {
            return p1.optString("i");
        }
        /**
         * Accepts {"giphy":id}, {"t":"giphy","i":id}, or an array whose first element is one of
         * these. Text that is not JSON but contains "giphy" falls back to the part after the first
         * ':' at index 5 or later, with quotes and slashes removed, so giphy:"x1" gives x1.
         * Anything else gives null.
         */
        public static String parse(String msgbody) {
            Object p1 = Utils.parseJson(msgbody);
            if(p1!=null) {
                JSONObject part1 = null;
                if(p1 instanceof JSONObject)
                    part1 = (JSONObject) p1;
                else
                    part1 = ((JSONArray)p1).optJSONObject(0);
                if(part1!=null) {
                    String giphid = mapdef(part1, "giphy", null);
                    if(giphid!=null)
                        return giphid;
                    String t = mapdef(part1, "t", null);
                    if("giphy".equals(t)) {
                        giphid = giphyid(part1);
                        return giphid;
                    }
                }
            }
            int key = msgbody.contains("giphy")?msgbody.indexOf(':',5):-1;
            if(key>=5) {
                return msgbody.substring(key+1).replace("\"","").replace("/","");
            }
            return null;
        }
        public static ChatGiph parseAndBuild(ChatMessage m, String msgbody, JSONObject jo) {
            String id = parse(msgbody);
            return id==null? null: new ChatGiph(m, id, jo);
        }
        public static ChatGiph parseAndBuild(ChatMessage m, JSONObject part1, JSONObject jo) {
            String id = giphyid(part1);
            return id==null? null: new ChatGiph(m, id, jo);
        }
        /**
         * The same id only refreshes the box size and keeps this object, with its loaded media. A
         * different id builds new media. An unreadable header returns null, which parseHeader
         * stores, removing the media.
         */
        public final ChatGiph update(ChatMessage m, String msgbody, JSONObject jo) {
            String id = parse(msgbody);
            if(giphid.equals(id)) {
                parseBoxSize(jo);
                return this;
            } else if(id!=null) {
                return new ChatGiph(m, id, jo);
            }
            return null;
        }
        public final ChatGiph update(ChatMessage m, JSONObject part1, JSONObject jo) {
            String id = giphyid(part1);
            if(giphid.equals(id)) {
                parseBoxSize(jo);
                return this;
            } else if(id!=null) {
                return new ChatGiph(m, id, jo);
            }
            return null;
        }
        /**
         * A known size is applied at once; otherwise the size cached on disk from an earlier load
         * is used.
         */
        public ChatGiph(ChatMessage m, String giphid, Point sz) {
            super(m);
            this.giphid = giphid;
            if(sz!=null) {
                bw = sz.x;
                bh = sz.y;
                recalcsz();
            } else
                loadbwbh();
        }
        /**
         * Falls back to the disk cache only when boxSize gave no usable size.
         */
        ChatGiph(ChatMessage m, String giphid, JSONObject jo) {
            super(m);
            this.giphid = giphid;
            if(jo!=null) parseBoxSize(jo);
            if(bh==0 || bw==0)
                loadbwbh();
        }
        /**
         * Reads fields in the order prepareSave writes them, after the 'G' tag that load consumed,
         * and restores the message text too.
         */
        public ChatGiph(ChatMessage m, DataInputStream dis) throws IOException {
            super(m);
            bw = dis.readInt();
            bh = dis.readInt();
            giphid = dis.readUTF();
            m.message = dis.readUTF();
            recalcsz();
        }
        /**
         * The record is 'G', width, height, GIF id and the message text. It returns true because
         * the bytes are handed over immediately.
         */
        @Override
        public boolean prepareSave(Interfaces.DataResult rslt) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream(256);
            try {
                DataOutputStream dos = new DataOutputStream(bao);
                dos.write('G');
                dos.writeInt(bw);
                dos.writeInt(bh);
                dos.writeUTF(giphid);
                dos.writeUTF(cm.message);
            }catch (Exception e) {}
            rslt.rslt(bao.toByteArray());
            return true;
        }
        /**
         * Reuses a loaded animation from GiphView's cache when one exists. Without media or size,
         * the text is hidden unless a quote is shown, and the GIF is requested by id. The callback
         * stores the size, caching it on disk when it changed, builds the view and refreshes the
         * blur. Meanwhile the view is built with whatever is already known.
         */
        @Override
        public void prepareView(ChatItemView view) {
            super.prepareView(view);
            GiphView.UniqAnimation u = GiphView.findAnimation(giphid);
            if(u!=null) {
                giphmedia = u.media;
            }
            Media mm = giphmedia;
            if(mm==null || bw==0 || bh==0) {
                if(view!=null && !cm.hasFrom()) {
                    view.text.setVisibility(View.INVISIBLE);
                }
                GPHCore.INSTANCE.gifById(giphid, (mr, tr) -> {
                    if(mr==null) return null;
                    int oldbw = bw, oldbh = bh;
                    Media data = mr.getData();
                    giphmedia = data;
                    Image img = data.getImages().getOriginal();
                    bw = img.getWidth();
                    bh = img.getHeight();
                    recalcsz();
                    if(oldbw!=bw || oldbh!=bh) {
                        try {App.diskCache.put("sm" + cm.docid, bw + "," + bh);} catch (Exception e) {}
                    }
                    giphisate(view, data, null);
                    MainActivity.inst().blurRefresh();
                    return null;
                });
            }
            recalcsz();
            if(view!=null) {
                view.tick(0);
            }

            giphisate(view, mm, u);
        }
        /**
         * A loaded cached animation is attached directly. Otherwise a view is made only once a
         * display height exists. It is recreated when its current media has a different id, and
         * the reply quote is laid out again.
         */
        private void giphisate(ChatItemView cmview, Media mm, GiphView.UniqAnimation u) {
            if(u!=null && u.isLoaded()) {
                GiphView giph = cm.createMediaView(cmview, this, GiphView.class, null);
                giph.setAnimation(u);
            } else {
                if(pich>0) {
                    GiphView giph = cm.createMediaView(cmview, this, GiphView.class, (v) -> {
                        Media mv = v.getMedia();
                        return mv!=null && mm!=null && !Bench.same(mv.getId(), mm.getId());
                    });
                    if(giph!=null) {
                        giph.setMedia(mm);
                    }
                    if(cm.hasFrom() && cmview!=null)
                        cmview.prepareReply(cm);
                }
            }
        }
        /**
         * The spinner stays until there is a GiphView with media, a known size and a finished
         * load.
         */
        @Override
        public boolean needPB(ChatItemView view) {
            if(view==null) return false;
            View v = view.findViewById(R.id.mediaView);
            GiphView giph = v instanceof GiphView ? (GiphView) v: null;
            return !(giph!=null && giphmedia!=null) || bw==0 || bh== 0 || !giph.isLoaded();
        }
        /**
         * Opens the full-screen viewer only for a GIF that has finished loading; otherwise it
         * returns null.
         */
        @Override
        public ImageViewer onClick(ChatItemView hostView) {
            if(hostView==null) return null;
            View v = hostView.findViewById(R.id.mediaView);
            GiphView giph = v instanceof GiphView ? (GiphView) v: null;
            if(giph!=null && giphmedia!=null) {
                if(!giph.isLoaded())
                    return null;
                GiphTransitionView mImagePreview = new GiphTransitionView(giph);
                ImageViewer mw = new ImageViewer(mImagePreview, 0,0, v);
                return mw;
            }
            return null;
        }

        /**
         * GIF media keep their own state, so merging and server updates change nothing.
         */
        @Override
        public void absorb(ChatMedia nmd) {}
        @Override
        public int update(byte[] pk, JSONObject newmessage) {return 0;}
    }
    /**
     * An image attachment. fileStatus 1 marks an own image still to be uploaded, as set for new
     * local images, and a restored record sets 2. The bitmap and its bytes are held by soft
     * references, so memory pressure can drop them and checkLoaded then reloads. thumb is a small
     * JPEG kept for the saved record, and saver is a pending save callback. uip and usuccess track
     * one upload at a time.
     */
    public static class ChatImage extends ChatMedia {
        public int fileStatus;
        private String fmid;
        SoftReference<Bitmap> lbmp;
        SoftReference<byte[]> bitmap;
        byte[] thumb;
        ChatImageLoader loader;
        ChatAttach[] attachs;
        Interfaces.DataResult saver;
        boolean usuccess, uip;
        boolean error = false;
        /**
         * fmid is the server's id for the friend's copy of the message, and uploads need it.
         */
        ChatImage(ChatMessage m, int fStatus, JSONObject o) {
            super(m);
            this.fileStatus = fStatus;
            fmid = mapdef(o, "friendMessageId", null);
            parseBoxSize(o);
            if(bw==0 || bh==0) loadbwbh();
        }
        /**
         * Reads the record after the 'I' tag. A thumbnail length of 0 means none was saved.
         */
        public ChatImage(ChatMessage m, DataInputStream dis) throws IOException {
            super(m);
            fmid = null;
            fileStatus = 2;
            bw = dis.readInt();
            bh = dis.readInt();
            recalcsz();
            int thl = dis.readInt();
            if(thl>0) {
                thumb = new byte[thl];
                dis.readFully(thumb);
            }
        }
        /**
         * A freshly picked image. Its bitmap and JPEG bytes are already in memory, and fileStatus
         * 1 queues the upload.
         */
        ChatImage(ChatMessage m, String fmid, Bitmap src, byte[] bitmap) {
            super(m);
            fileStatus = 1;
            this.fmid = fmid;
            bw = src.getWidth();
            bh = src.getHeight();
            recalcsz();
            this.lbmp = new SoftReference<Bitmap>(src);
            this.bitmap = new SoftReference<byte[]>(bitmap);
        }

        /**
         * Only an image that failed is reset. Clearing both references lets the next prepareView
         * start a new load.
         */
        public final void resetToLoadAgain() {
            if(error) {
                lbmp = null; bitmap = null;
                error = false;
            }
        }

        /**
         * Writes 'I', the size and the length-prefixed thumbnail, with 0 for none, to the pending
         * saver. It then drops the thumb and saver, so each save request is answered once.
         */
        private void actualSave() {
            if(saver==null) return;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            DataOutputStream dos;
            try {
                dos = new DataOutputStream(bos);
                dos.write('I');
                dos.writeInt(bw);
                dos.writeInt(bh);
                if(thumb!=null) {
                    dos.writeInt(thumb.length);
                    dos.write(thumb);
                } else
                    dos.writeInt(0);
            }catch (Exception e) {}
            saver.rslt(bos.toByteArray());
            thumb = null;
            saver = null;
        }

        /**
         * true means the record was delivered now. false with attachments means it will be
         * delivered later from onload once the image and thumbnail exist. false without
         * attachments means nothing is saved.
         */
        @Override
        public boolean prepareSave(Interfaces.DataResult rslt) {
            this.saver = rslt;
            if(thumb!=null) {
                actualSave();
                return true;
            } else if(hasAttach()) {
                checkLoaded(this::onload);
                return false;
            } else
                return false;
        }
        /**
         * Takes the bytes and size from a BitmapKeep, as filled by Friend.prepareUnsentImageSend,
         * and records the message id as fmid.
         */
        public final void uploadImage(Data.Friend friend, String messageid, String uploadid, BitmapKeep bk) {
            fmid = messageid;
            uploadImage(friend, uploadid, bk.bmpdata, bk.bmp.getWidth(), bk.bmp.getHeight());
        }
        /**
         * Runs only when no upload is running, none has succeeded yet and fmid is known. The bytes
         * are encrypted twice: a crypto_box for the friend and a secretbox for ourselves. The
         * Uploader callback clears uip and records success, so a failed upload may be tried again.
         */
        public final void uploadImage(Data.Friend friend, String uploadid, byte[] bbb, int bw, int bh) {
            if(!uip && !usuccess && fmid!=null) {
                try {
                    byte[] cypher = new byte[bbb.length + Sodium.crypto_box_macbytes()];
                    byte[] scypher = new byte[bbb.length + Sodium.crypto_secretbox_macbytes()];
                    byte[] nonce = NONCE_STRING.getBytes(StandardCharsets.UTF_8);
                    Sodium.crypto_box_easy(cypher, bbb, bbb.length, nonce, friend.pk, App.acc.getSK());
                    Sodium.crypto_secretbox_easy(scypher, bbb, bbb.length, nonce, App.acc.getSKHash());
                    uip = true;
                    Uploader.chatimage(bw,bh,scypher, cypher, friend,uploadid,fmid,  (success) -> {
                        uip = false;
                        usuccess = success;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        final boolean hasAttach() {
            synchronized (this) {
                return attachs!=null && attachs.length>0;
            }
        }

        /**
         * A changed filesStatus or a changed attachment list both report UPD_ATTACHMNTS.
         */
        @Override
        public int update(byte[] fpk, JSONObject o) {
            int flags = 0;
            byte fStatus = (byte) mapdef(o, "filesStatus", fileStatus);
            if(fStatus!=fileStatus) {
                fileStatus = fStatus;
                flags |= Data.ChatMessage.UPD_ATTACHMNTS;
            }
            if(updateAttachments(fpk, o.optJSONArray("attachments")))
                flags|=Data.ChatMessage.UPD_ATTACHMNTS;
            return flags;
        }

        /**
         * The attachment list is rebuilt only when the count differs, and loading starts right
         * away. Same-length arrays are left as they are.
         */
        public final boolean updateAttachments(byte[] fpk, JSONArray ja) {
            if(ja!=null) synchronized (this) {
                int len = arl(attachs);
                if (len != ja.length()) {
                    attachs = new ChatAttach[ja.length()];
                    for (int i = 0; i < ja.length(); ++i) {
                        attachs[i] = new ChatAttach(fpk, cm.self(), ja.optJSONObject(i));
                    }
                    checkLoaded(ChatImage.this::onload);
                    return true;
                }
            }
            return false;
        }
        private static int arl(ChatAttach[] a) {
            return a==null?0:a.length;
        }
        /**
         * Merges another copy of the same image. A known fmid is kept, the higher fileStatus wins,
         * the longer attachment list wins, and Bench.overcopy combines the soft references.
         */
        @Override
        public final void absorb(ChatMedia n) {
            if(!(n instanceof ChatImage)) return;
            ChatImage ni = (ChatImage)n;
            if(fmid==null || fmid.isEmpty())
                fmid = ni.fmid;
            if(ni.fileStatus>fileStatus)
                fileStatus = ni.fileStatus;
            super.absorb(n);
            synchronized (this) {
                if (arl(ni.attachs) > arl(attachs)) {
                    attachs = ni.attachs;
                }
            }
            lbmp = Bench.<Bitmap>overcopy(lbmp, ni.lbmp);
            bitmap = Bench.<byte[]>overcopy(bitmap, ni.bitmap);
        }
        /**
         * The viewer needs the bitmap in memory and the row's media view; otherwise it returns
         * null.
         */
        @Override
        public ImageViewer onClick(ChatItemView hostView) {
            SoftReference<Bitmap> lb = lbmp;
            if(lb!=null && lb.get()!=null) {
                JustView v = hostView!=null ? (JustView) hostView.findViewById(R.id.mediaView) : null;
                if(v==null) return null;
                PictureTransitionView mImagePreview = new PictureTransitionView(getBitmap());
                ImageViewer mw = new ImageViewer(mImagePreview, 0,0, v);
                return mw;
            }
            return null;
        }

        public final Bitmap getBitmap() {
            return lbmp!=null?lbmp.get():null;
        }
        /**
         * Does nothing while a loader runs or when there are no attachments. A bitmap and bytes
         * still in memory are delivered at once. Otherwise, a message not yet in the database
         * (dbid below 0) loads in mode 1 to make a thumbnail for saving, and a stored one with a
         * saved thumbnail starts from it in mode 2. The loader gets 3 tries.
         */
        private void checkLoaded(BitmapLoaded olb) {
            if(loader==null && hasAttach()) {
                byte[] bbb = bitmap!=null?bitmap.get():null;
                Bitmap b = lbmp!=null?lbmp.get():null;
                int state = 0;
                if(b==null || bbb==null) {
                    if(cm.dbid<0) {
                        state = 1;
                    } else {
                        if(bbb==null && thumb!=null) {
                            bbb = thumb;
                            state = 2;
                        }
                    }
                } else {
                    olb.onload(b, bbb, thumb, bw, bh);
                    return;
                }
                loader = new ChatImageLoader(bbb, olb, 3, state);
                loader.execute(this);
            }
        }
        /**
         * Clearing loader lets a later checkLoaded start again. Without a bitmap, the display
         * falls back to a square of the maximum width, or the known aspect ratio, and an error
         * image is drawn. The view is then updated and any pending save delivered.
         */
        final void onload(Bitmap b, byte[] bbb, byte[] thumb, int bw, int bh) {
            loader = null;
            this.thumb = thumb;
            if(b!=null)
                this.lbmp = new SoftReference<Bitmap>(b);
            if(bbb!=null)
                this.bitmap = new SoftReference<byte[]>(bbb);
            if(bw>0 && bh>0)
            {
                this.bw = bw; this.bh = bh;
            }
            Bitmap bmp = this.lbmp!=null?this.lbmp.get():null;
            if(bmp==null) {
                picw = Chat.getMaxImageWidth();
                pich = picw;
                if(this.bw>0 && this.bh>0) {
                    recalcsz();
                }
                bmp = prepareErrorImage();
            } else {
                if(this.bw>0 && this.bh>0) {
                    recalcsz();
                }
            }

            updateImage(null, bmp);
            actualSave();
        }

        /**
         * Works only while a Chat fragment exists. Without a given row it looks up the current row
         * by list id, and it reuses the view's ImageDrawable background.
         */
        final void updateImage(ChatItemView cmview, Bitmap bmp) {
            Chat chat = G.get().find(Chat.class);
            if(chat==null) return;
            if(cmview==null) {
                ChatView chatView = chat.getChatView();
                cmview = cm.getView(chatView);
            }
            JustView mediaView = cm.createMediaView(cmview, this, JustView.class, null);
            if(mediaView!=null) {
                Graphics.ImageDrawable drawable = (Graphics.ImageDrawable) mediaView.getBackground();
                if(drawable==null) {
                    drawable = new Graphics.ImageDrawable();
                    mediaView.setBackground(drawable);
                }
                drawable.setBitmap(bmp, ChatView.roundCorners);
            }
        }

        /**
         * An own image still at fileStatus 1 is queued for upload again. When the bitmap was
         * dropped, a reload starts. The view shows what is available now, possibly nothing, until
         * onload updates it.
         */
        @Override
        public void prepareView(ChatItemView view) {
            if(cm.self() && fileStatus==1) {
                App.tick1000.entick(Data.UploadMessage.class, Chat.getCurrent(), cm);
            }

            super.prepareView(view);
            Bitmap bbb = lbmp !=null? lbmp.get()  : null;
            if(bbb==null) checkLoaded(ChatImage.this::onload);
            updateImage(view, bbb);
            if(view!=null)
                view.tick(0);
        }

        /**
         * No spinner after an error. A spinner while the upload is pending. No spinner once a
         * bitmap is in memory, unless it is our own message not yet confirmed.
         */
        @Override
        public boolean needPB(ChatItemView view) {
            if(error) return false;
            if(fileStatus==1) return true;
            if(lbmp !=null && lbmp.get()!=null && (!cm.self() || cm.deliverst!=-1) ) {
                return false;
            }
            return true;
        }
        /**
         * Missing source sizes are taken from the display size. A fixed translucent fill with
         * white, centred "Loading error" text is drawn. The result becomes the bitmap, and error
         * is set so needPB hides the spinner and resetToLoadAgain can clear it. With no usable
         * size it returns null.
         */
        private Bitmap prepareErrorImage() {
            Bitmap image = null;
            if(bw==0) bw = picw;
            if(bh==0) bh = pich;
            if(bw!=0 && bh!=0) {
                image = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(image);
                canvas.drawColor(0xAAFF9999);
                TextPaint mTextPaint = new TextPaint();
                mTextPaint.setTextSize(50);
                mTextPaint.setColor(Color.WHITE);
                StaticLayout mTextLayout = new StaticLayout("Loading error", mTextPaint, bw, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                canvas.save();
                canvas.translate(0, bh/2-25);
                mTextLayout.draw(canvas);
                canvas.restore();
                lbmp = new SoftReference<>(image);
                recalcsz();
                error = true;
            }
            return image;
        }
    }

    /**
     * One upload attempt on the ticker. The params are [chat hub, cast to Friend, and message],
     * and is() matches that pair so the same upload is not queued twice. tick returns false after
     * its one attempt.
     */
    private static class UploadMessage implements Ticker.Tickable {
        Friend f; ChatMessage m;
        public UploadMessage(Object[] params) {
            this.f = (Friend)params[0];
            m = (ChatMessage)params[1];
        }
        public boolean tick(int millisgone) {
            ChatMedia cmb = m.getMedia();
            if(cmb instanceof ChatImage) {
                ChatImage cms = (ChatImage)cmb;
                // The upload starts only once the JPEG bytes are available. The same bytes then
                // update the media as if loaded.
                cms.checkLoaded((b,c,t,w,h)->{
                    if(c!=null) {
                        cms.uploadImage(f,m.docid, c, w, h);
                        cms.onload(b, c, t, w, h);
                    }
                });
            }
            return false;
        }
        public boolean is(Object ... params) {
            return f==params[0] && m==params[1];
        }
    }

    /**
     * A story post, which also serves as the chat hub for its comments. Comments are plain text
     * with no translation or images. STATE_* values are the status codes from "sStatus". emojic
     * holds the counts for the nine reactions read in update. senders caches one
     * StoryCommentSender per user id.
     */
    public static class Story implements ChatHub {
        public static final int STATE_PUB = 0;
        public static final int STATE_HIDDEN = 1;
        public static final int STATE_DRAFT = 2;
        public static final int STATE_BLOCK = 3;

        ChatHubCommon common = new ChatHubCommon();
        public String fid, id, userId, userLogin;
        public StoryCat cat;
        public StoryTag[] tags;
        public Avas.Ava userAva;
        public boolean favor, anon = false;
        public int notify = 0, msgCount = 0, myVote = -1;
        public int views = 0;
        public long crtime = 0, hideat = 0;
        public int state = STATE_PUB;
        int[] emojic = new int[9];
        String title, text;
        int userGender = 0, userAge0 = 0, userAge1 = 0;

        public final int getState() { return state; }
        /**
         * A story can be published when Bench.inLimits accepts a title within 5 to 200 and a text
         * within 20 to 5000, and its category is not the all-categories entry. cat must be set.
         */
        public final boolean publicable() {
            return Bench.inLimits(getTitle(), 5, 200) &&
                    Bench.inLimits(getText(), 20, 5000) &&
                    !cat.allcats;
        }
        public Story(StoryCat cat, String title, String text) {
            this.id = Utils.randomMeteorId();
            this.cat = cat;
            this.title = title;
            this.text = text;
        }
        /**
         * The category is resolved through RuntimeStorage. A story that is not anonymous and has
         * no avatar gets the 404 avatar. "f" maps to gender 2 and "m" to 1. Ages are read only
         * from an empty or a two-element array. update then fills every field it shares with later
         * updates.
         */
        public Story(JSONObject jo) {
            id = jo.optString("_id");
            cat = RuntimeStorage.findStoryCat(jo.optString("sCat"), true);
            userLogin = jo.optString("sLogin");
            anon = jo.optBoolean("sAnon");
            views = jo.optInt("sView", views);
            JSONObject jAvatar = jo.optJSONObject("sAvatar");
            if(jAvatar!=null) {
                String avaid = jAvatar.optString("_id", null);
                if(avaid!=null) {
                    userAva = RuntimeStorage.avas.load(avaid, jAvatar, null);
                }
            }
            if(userAva==null && !anon) {
                userAva = RuntimeStorage.avas.ava404();
            }
            String sex = jo.optString("sGender");
            if(sex!=null) {
                if(sex.equals("f")) {
                    userGender = 2;
                } else if(sex.equals("m")) {
                    userGender = 1;
                } else {
                    userGender = 0;
                }
            }
            JSONArray ages = jo.optJSONArray("sAge");
            if(ages!=null) {
                if(ages.length()==0) {
                    userAge0 = 0;
                    userAge1 = 0;
                } else if(ages.length()==2) {
                    userAge0 = ages.optInt(0);
                    userAge1 = ages.optInt(1);
                }
            }
            update(jo);
        }
        /**
         * The hue comes from the last two bytes of the MD5 of the story id, so one story always
         * gets the same colour. For example, bytes 0x80 and 0x00 give 32768/65535, about 0.5,
         * which is a hue near 180 degrees. The square is clipped to a circle and the anonymous
         * icon is drawn over it.
         */
        public final Bitmap buildAnonAva(int size) {
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            float light = .5f;
            try {
                byte[] abbb = Bench.md5(this.id);
                int n = (int)abbb[14] & 0xFF;
                n <<= 8;
                int a = (int)abbb[15] & 0xFF;
                int b = a+n;
                light = b/65535f;
            } catch (Exception e) {
            }
            int col = Color.HSVToColor(new float[]{
                    360f*light, .3835f, .5216f
            });
            col |= 0xFF000000;
            Path path = new Path();
            path.addRoundRect(new RectF(0, 0, size, size), size/2, size/2, Path.Direction.CW);
            c.clipPath(path);
            Paint paint = new Paint();
            paint.setColor(col);
            c.drawRect(new Rect(0,0,size, size), paint);
            Drawable user = App.getResDrawable(R.drawable.ic_anonava);
            user.setBounds(new Rect(0,0,size, size));
            user.draw(c);
            return bmp;
        }

        /**
         * Shares the senders cache with getSender, so database rows and live messages map to the
         * same sender object.
         */
        final Sender senderBy(String userId, String login, String avastring) {
            if(senders==null) senders = new HashMap<>();
            Sender s = senders.get(userId);
            if(s==null) {
                s = new StoryCommentSender(userId, login, avastring);
                senders.put(userId, s);
            }
            return s;
        }

        public final boolean isMine() { return App.acc.getUserId().equals(userId); }
        public final boolean isNotOff() {return notify==0;}
        public final boolean isTemporary() {return hideat!=0;}
        public final int getGender() {return userGender;}
        public final int getUserAge0() {return userAge0;}
        public final int getUserAge1() {return userAge1;}
        public final boolean isEmpty() {
            if(Bench.isEmpty(text) && Bench.isEmpty(title) && (tags==null || tags.length==0) && (cat==null || cat.allcats)) return true;
            return false;
        }

        /**
         * Missing keys keep their current values. The time is read from "pubAt", falling back to
         * "createdAt". notify becomes 2 for all comments, 1 for replies only and 0 for none, with
         * all implying replies. For example, notifyMeReplies true with notifyMeAll false gives 1.
         * myVote is the index whose field name "e_<name>" equals "emoji".
         */
        public final void update(JSONObject jo) {
            fid = jo.optString("friendId", fid);
            userId = jo.optString("userId", userId);
            String ssemo = jo.optString("emoji", null);
            crtime = Data.mapdate(jo, crtime, "pubAt", "createdAt", false);
            hideat = Data.mapdate(jo, hideat, "hideAt", null, false);
            boolean notifyAll = jo.optBoolean("notifyMeAll", notify==2);
            boolean notifyReplies = notifyAll || jo.optBoolean("notifyMeReplies", notify>=1);
            notify = notifyAll?2:notifyReplies?1:0;
            msgCount = jo.optInt("sMsgCount",msgCount);
            state = jo.optInt("sStatus",state);
            for(int i=0; i<9; ++i) {
                String en = Res.nameByIndex("emo_", i);
                if(en==null) continue;
                String fn = "e_"+en;
                emojic[i] = jo.optInt(fn,emojic[i]);
                if(fn.equals(ssemo))
                    myVote = i;
            }
            favor = jo.optBoolean("favorite", favor);
            title = jo.optString("sTitle", title);
            text = jo.optString("sText", text);
            JSONArray ja = jo.optJSONArray("sTags");
            if(ja!=null) {
                tags = RuntimeStorage.findStoryTags(ja);
                if(tags==null)
                    tags = new StoryTag[0];
                else
                    tags = fixTags(tags);
            }
        }
        /**
         * A new array is built only when a null is found, keeping only the tags that resolved.
         */
        static StoryTag[] fixTags(StoryTag[] tags) {
            for(StoryTag st : tags) if(st==null) {
                ArrayList<StoryTag> sts = new ArrayList<>();
                for(StoryTag t : tags) if(t!=null) sts.add(t);
                tags = new StoryTag[sts.size()];
                sts.toArray(tags);
                break;
            }
            return tags;
        }
        /**
         * The tags are replaced only when the catalogue callback runs. A name not in the catalogue
         * leaves a null in its slot.
         */
        public final void setTags(String[] tt) {
            App.meteor.getStoriesTagsAndCats((cats)->{
                tags = new StoryTag[tt.length];
                for(int i=0; i<tt.length; ++i) {
                    String s = tt[i];
                    for(StoryTag sc : cats.tags) {
                        if(sc.getTag().equals(s)) {
                            tags[i] = sc;
                            break;
                        }
                    }
                }
            });
        }

        public final String getTitle() {
            return title;
        }
        public final CharSequence getTitleNotEmpty() {
            if(!Bench.isEmpty(title))
                return Bench.compactize(title);
            else {
                SpannableString s = new SpannableString(App.gets(R.string.stories_no_title));
                s.setSpan(new ForegroundColorSpan(App.getResColor(R.color.notitle)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return s;
            }
        }
        public final void setTitle(String title) {
            this.title = title.trim();
        }
        public final String getText() {
            return text;
        }
        public final void setText(String text) {
            this.text = text.trim();
        }

        public final int getEmojCount(int i) {
            return emojic[i];
        }
        public final String[] getTags() {
            String[] tagst = new String[tags!=null?tags.length:0];
            for(int i=0; i<tagst.length; ++i) {
                tagst[i] = tags[i].getTag();
            }
            return tagst;
        }
        HashMap<String, Sender> senders;
        /**
         * One sender per user id. A message without userId is stored under the null key.
         */
        private Sender getSender(JSONObject jo) {
            String userId = jo.optString("userId",null);
            if(senders==null)
                senders = new HashMap<>();
            Sender sender = senders.get(userId);
            if(sender==null) {
                sender = new StoryCommentSender(userId, jo);
                senders.put(userId, sender);
            }
            return sender;
        }
        /**
         * For a known comment, it marks it delivered (3), updates the time and quote, re-reads and
         * "decrypts" the plain text, flags body or media changes, rebuilds the row and saves when
         * it is new to the database or changed. For a new comment, it reuses a buffered object if
         * any, shows sender info for others, queues a full save and adds it to the list.
         */
        public final void addMessage(String docid, JSONObject jo) {
            Data.ChatMessage cm = getCommon().find(docid);
            if(cm!=null) {
                int flags = 0;
                if (cm.deliverst != 3) {
                    cm.deliverst = 3;
                    flags |= Data.ChatMessage.UPD_DELIVERY;
                }
                long newtime = Data.mapdate(jo, 0, Data.F_CREATEDAT, true);
                if(cm.created!=newtime) {
                    cm.created = newtime;
                    cm.timestr = null;
                    flags|= Data.ChatMessage.UPD_CRTIME;
                }
                JSONObject jem = jo.optJSONObject("fromMessage");
                if(jem!=null) {
                    Data.FromMessage fm = new Data.FromMessage(jem);
                    if(!fm.equals(cm.getFrom())) {
                        cm.setFrom(fm);
                        cm.sb = null;
                        flags|=Data.ChatMessage.UPD_FROM;
                    }
                }
                String smt = cm.message;
                boolean media = cm.hasMedia();
                Data.Sender sender = getSender(jo);
                sender.readMessage(cm, jo);
                // Story senders have no key, so uncrypt takes its plain path and only splits off a
                // header.
                cm.uncrypt(sender.pk(), jo, (coded)->{
                });
                if(!Bench.same(smt, cm.message) || (media!=cm.hasMedia())) {
                    flags|=Data.ChatMessage.UPD_BODY;
                }
                cm.changeListId();
                cm.onAdded(Data.Story.this);
                if(cm.dbid<0 || flags != 0) {
                    App.tick1000.entick(Data.SaveComment.class, id, cm, flags);
                }
            } else {
                Data.ChatMessage ncm = Data.ChatMessage.get(getSender(jo), docid, jo);
                if(!ncm.self())
                    ncm.showSenderInfo();
                ncm.uncrypt(null, jo, (coded) -> {
                    App.tick1000.entick(Data.SaveComment.class, id, ncm, -1);
                });
                this.common.keeplist = null;
                getCommon().add(ncm, false);
                ncm.onAdded(Data.Story.this);
            }
        }

        /**
         * The "s" prefix keeps story ids apart from friend ids, which use "f".
         */
        @Override
        public String getUniqueID() {
            return "s"+id;
        }

        @Override
        public void readFromDb(long maxdb, int limit) {
            App.db().readComments(this, maxdb, limit);
        }

        /**
         * Story comments cannot be translated, carry no images and have no per-chat language, so
         * these methods do nothing or return false or null.
         */
        @Override
        public boolean allowTranslate(ChatMessage cm) {
            return false;
        }

        @Override
        public boolean allowImages() {
            return false;
        }

        @Override
        public void setLang(String s, boolean save) {

        }

        @Override
        public boolean allowMessaging() {
            return true;
        }

        @Override
        public String getLang() {
            return null;
        }

        @Override
        public String getMyLang() {
            return null;
        }

        @Override
        public void setTranslated(ChatMessage cm, String trtext) {

        }

        public final boolean isText() {return true;}

        @Override
        public void clearHistory() {

        }

        @Override
        public void makeAllRead() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void sendImage(Bitmap bitmap) {
        }

        @Override
        public void sendTranslation(ChatMessage t, String oldlang) {
        }

        @Override
        public ChatHubCommon getCommon() {
            return common;
        }

        @Override
        public boolean allowOptions() {
            return true;
        }
        @Override
        public boolean allowReply() {
            return true;
        }

        @Override
        public boolean isOptionAutoTr() {
            return false;
        }

        @Override
        public boolean isSupport() {
            return false;
        }

        @Override
        public void typing() {

        }

        @Override
        public String getNoMessagesInfo() {
            return App.gets(R.string.no_msg);
        }

        @Override
        public String getHeaderText() {
            return getTitle();
        }

        @Override
        public Avas.Ava getAva() {
            return null;
        }

        @Override
        public Drawable getAvaSign() {
            return null;
        }

        @Override
        public LoadMessages genLoadMessages() {
            return common.genLoadMessages(this, Data.LoadMessagesStory.class);
        }

        @Override
        public SubscribeFor genSubsFor() {
            return common.genSubsFor(this, Data.SubscribeForStory.class);
        }

        /**
         * Comments are sent unencrypted, so the length is just the character count.
         */
        @Override
        public int calcMessageLen(String x) {
            return x.length();
        }

        /**
         * A resend skips creating another local copy. Comment text goes to the server in the
         * clear, with the quoted docid when replying.
         */
        @Override
        public void sendMessage(MessageSendData details) {
            if(!details.isResend()) {
                ChatMessage cm = new ChatMessage(details);
                getCommon().add(cm, true);
                App.tick1000.entick(Data.SaveComment.class, id, cm, -1);
            }
            String replyTo = null;
            {
                Data.ChatMessage cm = details.replyTo();
                if(cm!=null) replyTo = cm.docid;
            }
            App.meteor.sendMessage(this, details.messageId(), details.textToEncode(), details.box(), details.type(), replyTo);
        }

        public boolean updateMessage(String docid, JSONObject o) {
            return false;
        }
        /**
         * When the menu closes, a pending notification choice is sent and a StoryView.UpdateStory
         * event is summoned. For example, notify 0 and a pick of 2 store 0x220. On close,
         * (0x220>>4)&0xF gives 2.
         */
        public BMenu buildOptions(Chat chat) {
            BMenu moptions = BMenu.build((option)->{
                // bit 0x200 marks a pending change, the new value is kept in bits 4..7
                if((notify&0x200)!=0) {
                    notify = notify>>4&0xF;
                    App.meteor.storyNotifyOption(id, notify);
                    G.get().summon(4194304, new StoryView.UpdateStory(this));
                }
            });

            I.radioGroup(moptions, notify&0xF, R.layout.notification_menu, (nv)->{
                // Picking the current value again drops any pending choice. Another value is
                // stored in bits 4 to 7, with the current value kept in the low bits so the radio
                // group still shows it.
                if((notify&0xF)==nv)
                    notify = nv;
                else
                    notify = nv<<4|notify&0xF|0x200;
            });
            moptions.addItem(App.gets(R.string.stories_goto_button), App.getResColor(R.color.commonbutton), ()-> {
                // Goes back if the previous screen is the story view, so views do not stack.
                if(CoreApp.ca().isPrevFrag(StoryView.class)) {
                    CoreApp.ca().back();
                } else
                    CoreApp.ca().toFrag(StoryView.class, StoryView.StoriesList.one(this));
            });
            return moptions;
        }
    }

    /**
     * A conversation partner: the stored row, the message sender and the chat hub in one object.
     * update merges server JSON, sets the CHANGED_* bits for the friend list and writes to the
     * database when needed. flags packs the friendship state in its low two bits plus the F_*
     * status bits. finish holds a reason such as "leave" once the chat has ended.
     */
    public static class Friend extends Data.FriendDB implements Data.Sender, Data.ChatHub {
        public static final int CHANGED_AVATAR = 1,
                CHANGED_LOGIN = 2,
                CHANGED_LASTMESSAGE = 4,
                CHANGED_STATUS = 8,
                CHANGED_UNREAD = 0x10,
                CHANGED_FLAG = 0x20,
                CHANGED_TEXT = 0x40,
                CHANGED_LEVEL = 0x80,
                CHANGED_MESSAGELIST = 0x100,
                CHANGED_HAVESTORIES = 0x200,
                CHANGED_GENDER = 0x400,
                CHANGED_AGE = 0x800,
                CHANGED_COUNTRY = 0x1000,
                CHANGED_KARMA = 0x2000,
                CHANGED_INTERESTS = 0x4000,
                CHANGED_ABOUT = 0x8000,
                CHANGED_PK = 0x10000,
                CHANGED_NOT4FRIENDLIST = CHANGED_MESSAGELIST | CHANGED_TEXT;
        public static final String FINISH_KICK = "kick";
        public static final String FINISH_LEAVE = "leave";
        public static final String FINISH_GONE = "gone";
        public static final String FINISH_UNFRENDED = "unfrended";
        public static final String FINISH_DELETED = "deleted";
        public static final String FINISH_REQUEST_IN = "request_in";
        public static final int F_FRIENDSHIP_MASK = 3;
        public static final int F_TYPING = 4;
        public static final int F_ONLINE = 8;
        public static final int F_HAVE_STORIES = 16;
        public static final int F_HAVE_U_STORIES = 32;
        public static final int F_NEWNEW = 64;
        public static final int F_DENYLIKE = 256;

        private Data.ChatHubCommon common;
        public FriendOptions options;
        public int flags = 0;
        public String friendIamId, friendUserId;

        /**
         * Empty constructor, used when rows are loaded from the database.
         */
        public Friend() {
            common = new Data.ChatHubCommon();
        }
        /**
         * The public key arrives as Base64 and an empty value leaves pk null. Saved translation
         * options are read from the database after the update.
         */
        public Friend(String fid, JSONObject friendJs) {
            this.common = new Data.ChatHubCommon();
            this.fid = fid;
            String key = friendJs.optString("friendPublicKey", "");
            pk = key.isEmpty()?null: Base64.decode(key, 0);
            update(friendJs);
            options = App.db().opts(fid);
        }

        public final boolean haveUnreadStories() {return (flags&F_HAVE_U_STORIES)!=0;}
        public final boolean haveStories() {return (flags&F_HAVE_STORIES)!=0;}
        public final boolean newnew() {return (flags&F_NEWNEW)!=0;}
        @Override
        public Avas.Ava getAva() {
            return ava!=null?ava: RuntimeStorage.avas.ava404();
        }
        /**
         * The official badge takes precedence over the level badges; level 1 and level 2 have
         * their own icons.
         */
        @Override
        public Drawable getAvaSign() {
            if(official) {
                return App.getResDrawable(R.drawable.ic_official);
            } else if(level==1) {
                return App.getResDrawable(R.drawable.ic_verified);
            } else if(level==2) {
                return App.getResDrawable(R.drawable.ic_vip);
            }
            return null;
        }
        /**
         * For a contact from another country, the first four characters of the country text are
         * put before the login.
         */
        @Override
        public String getHeaderText() {
            String vs = Utils.findCountry(country);
            return vs!=null?(country!=App.settings.country? vs.substring(0, 4)+login: login): login;
        }
        @Override
        public String getNoMessagesInfo() {
            // A finished chat shows the resource named by finish, or the raw reason when no
            // resource exists.
            if(isFinish()) {
                int rid = Utils.string2id(finish);
                return rid!=0?App.gets(rid):finish;
            } else
                return App.gets(R.string.no_msg);
        }

        @Override
        public LoadMessages genLoadMessages() {
            return common.genLoadMessages((ChatHub)this, Data.LoadMessagesFriend.class);
        }
        @Override
        public SubscribeFor genSubsFor() {
            return common.genSubsFor((ChatHub)this, Data.SubscribeForFriend.class);
        }

        private boolean arf() {
            return Chat.collapsed || Chat.getCurrent()==null ? true :
                    (Chat.getCurrent() instanceof Friend &&
                        !((Friend)Chat.getCurrent()).fid.equals(fid));
        }
        /**
         * Sets the preview and returns the keeper string that LastMessage.fromS later reads back.
         * An older message without msgType counts as an image when flagged isImage, and as a GIF
         * if its text contains "giphy". System or ended chats use the "status_" resource: finish
         * "leave" with empty text gives keeper "fleave". Images give "i", GIFs "g", the friend's
         * plain text "p"+text, and encrypted text "e1" or "e2" plus the cipher. The return is null
         * when no status resource matches.
         */
        public final String loadLastMessage(JSONObject jmessage) {
            String clm = jmessage.optString("messageText","");
            boolean my = jmessage.optBoolean("my",false);
            boolean sysm = mapdef(jmessage, "service", false);
            lastmsgdate = Data.mapdate(jmessage, lastmsgdate, "createdAt", false);

            int msgtype = mapdef(jmessage, "msgType", -1);
            if(msgtype<0) {
                msgtype =mapdef(jmessage, "isImage", false)?1:0;
                if(msgtype==1 && clm.contains("giphy"))
                    msgtype = 2;
            }
            String keeper = null;
            if(sysm || (isFinish() && clm.isEmpty())) {
                clm = isFinish() ? finish : clm;
                String statusId = "status_" + clm;
                int rid = Utils.string2id(statusId);
                if(rid!=0) {
                    lastMessage = LastMessage.genf(rid);
                    keeper = "f"+clm;
                }
                if("request_out".equals(clm)) {
                    // An outgoing friend request summons code 33554432 with this friend on a later
                    // loop pass.
                    CallProxy.post(()->{
                        G.get().summon(33554432, Data.Friend.this);
                    });
                }
            } else if(1 == msgtype) {
                lastMessage = new SpannableString(App.gets(R.string.notification_image,true));
                keeper = "i";
            } else if(2 == msgtype) {
                lastMessage = new SpannableString(App.gets(R.string.notification_gif,true));
                keeper = "g";
            } else {
                boolean plain = jmessage.optBoolean("plain", false);
                if(!my && (plain || clm.isEmpty() || pk==null)) {
                    lastMessage = new SpannableString(clm);
                    keeper = "p"+clm;
                } else {
                    lastMessage = new SpannableStringBuilder(ChatMessage.decodeText(my, clm, pk));
                    int flags = ChatMessage.MGO_LINK_DARK_BG;
                    if (!my && !isFriend())
                        flags |= ChatMessage.MGO_HIDE_LINK;
                    Utils.prepareLinks((SpannableStringBuilder) lastMessage, flags);
                    keeper = ""+(my?"e1":"e2")+clm;
                }
            }
            return keeper;
        }
        /**
         * Merges a server record. diff collects the CHANGED_* bits for the friend list, and dirty
         * decides whether the database row is rewritten. Profile, friendship, like and karma
         * changes are also sent as one AlienProfile.UpdateAlienDude event.
         */
        public final void update(JSONObject o) {
            boolean dirty = false;
            // The public key is taken only while none is known; once set, later values are not
            // read.
            if(pk==null) {
                String key = o.optString("friendPublicKey", "");
                pk = key.isEmpty()?null: Base64.decode(key, 0);
                if(pk!=null) dirty = true;
            }
            // A login change counts only when a login was already known, so the first load is not
            // reported as a change.
            String nvalue = mapdef(o, "friendLogin", login);
            int diff = 0;
            if(login!=null && !login.equals(nvalue)) {
                diff |= CHANGED_LOGIN;
                dirty = true;
            }
            login = nvalue;

            // Any avatar object with an id counts as a change, even if it is the same avatar.
            JSONObject jAvatar = o.optJSONObject("avatar");
            if(jAvatar!=null) {
                String av = jAvatar.optString("_id", null);
                if(av != null) {
                    ava = RuntimeStorage.avas.load(av, jAvatar, null);
                    diff |= CHANGED_AVATAR;
                    dirty = true;
                }
            }
            // Each decoder returns bits for the profile fields it changed. Any nonzero result
            // triggers the profile event and a database write.
            int prof = CommCore.PV_gender.decode(o, Data.Friend.this);
            prof |= CommCore.PV_age.decode(o, Data.Friend.this);
            prof |= CommCore.PV_country.decode(o, Data.Friend.this);
            prof |= CommCore.PV_about.decode(o, Data.Friend.this);
            prof |= CommCore.PV_interests.decode(o, Data.Friend.this);
            prof |= CommCore.PV_language.decode(o, this);

            String fsid = mapdef(o, "friendIamId", null);
            if(fsid!=null) friendIamId = fsid;
            fsid = mapdef(o, "friendUserId", null);
            if(fsid!=null) friendUserId = fsid;

            AlienProfile.UpdateAlienDude ud = null;
            if(prof!=0) {
                ud = new AlienProfile.UpdateAlienDude(this);
                ud.dirtypv = prof;
                dirty = true;
            }
            // flags is rebuilt on each call, with every bit defaulting to its previous state. For
            // example, a previous F_ONLINE with no "online" key stays set, while "online": false
            // clears it.
            int preset = flags;
            flags = 0;
            if(mapdef(o, "unreadStoriesExist", (preset&F_HAVE_U_STORIES)!=0)) {
                flags |= F_HAVE_U_STORIES;
            }
            if(mapdef(o, "storiesExist", (preset&F_HAVE_STORIES)!=0)) {
                flags |= F_HAVE_STORIES;
            }
            if(((flags^preset) & (F_HAVE_STORIES | F_HAVE_U_STORIES)) !=0) {
                diff|=CHANGED_HAVESTORIES;
            }

            int pcounter = common.unreadcount;
            common.unreadcount = mapdef(o, "newMessageCounter", common.unreadcount);
            if(mapdef(o, "typing", (preset&F_TYPING)!=0)) flags|= F_TYPING;
            if(mapdef(o, "online", (preset&F_ONLINE)!=0)) flags|= F_ONLINE;
            if(mapdef(o, "new", (preset& F_NEWNEW)!=0)) flags|= F_NEWNEW;

            // The server's friendship value is masked to the two F_FRIENDSHIP_MASK bits.
            flags |= mapdef(o, "friendship", preset&F_FRIENDSHIP_MASK)&F_FRIENDSHIP_MASK;
            if(mapdef(o, "denyLike", (preset&F_DENYLIKE)!=0)) flags |= F_DENYLIKE;

            boolean fff = isFriend;
            isFriend = mapdef(o, "friend", isFriend);
            boolean finishis = isFinish();
            String ofn = this.finish;
            finish = mapdef(o, "finish", finish);
            // A JSON null comes back from optString as the text "null"; it is treated as no finish
            // reason.
            if(finish!=null && finish.equals("null")) finish = "";
            support = mapdef(o, "support", support);
            official = mapdef(o, "official", official);
            {
                boolean lb = liked;
                liked = mapdef(o, "likeByMe", liked);
                if(lb!=liked) {
                    if(ud==null)
                        ud = new AlienProfile.UpdateAlienDude(this);
                    ud.liked = liked;
                    dirty = true;
                }
            }
            {
                int oldkarma = karma;
                karma = mapdef(o, "activeKarma", karma);
                if(karma!=oldkarma) {
                    if(ud==null)
                        ud = new AlienProfile.UpdateAlienDude(this);
                    ud.karma = karma;
                    dirty = true;
                }
            }
            // All profile changes collected above go out as a single event, code 268435456.
            if(ud!=null)
                G.get().summon(268435456, ud);

            {
                int oldlvl = level;
                // A missing "level" key reaches parseLevel as null, so the old level is kept.
                level = parseLevel(level, mapdef(o, "level", (String)null));
                if(level!=oldlvl) {
                    diff|=CHANGED_LEVEL;
                    dirty = true;
                }
            }

            // Links in others' messages are hidden unless the sender is a friend, so a friendship
            // change rebuilds every message that contains links.
            if(fff!=isFriend) {
                common.forEach((cm)->{
                    if(cm.withLinks()) {
                        cm.invalidateText();
                        return MessageHandler.R_CONTINUE_CHANGED;
                    }
                    return MessageHandler.R_CONTINUE;
                });
                diff|=CHANGED_TEXT;
                dirty = true;
            }
            if(finishis!=isFinish()) {
                diff|=CHANGED_STATUS;
                dirty = true;
            }

            // When the chat enters or leaves the incoming-request state, the first request_in
            // system message gets its buttons enabled again and its row rebuilt.
            if(!Bench.same(finish, ofn) && (FINISH_REQUEST_IN.equals(finish) || FINISH_REQUEST_IN.equals(ofn))) {
                common.forEach((cm)->{
                    if(cm.system() && cm.message.equals(Data.Friend.FINISH_REQUEST_IN)) {
                        if(!cm.undisableButtons())
                            cm.changeListId();
                        common.changed();
                        return MessageHandler.R_STOP;
                    }
                    return MessageHandler.R_CONTINUE;
                });
            }

            // Typing or online changes only refresh the list entry; they do not rewrite the
            // database row.
            if(((flags^preset)&(F_TYPING|F_ONLINE))!=0) {
                diff|= CHANGED_STATUS;
            }

            // lastActivity is read as {"date":{"$date":millis}} by the one-argument mapdate.
            JSONObject lastactj = o.optJSONObject("lastActivity");
            if(lastactj!=null) {
                long lav = Data.mapdate(lastactj);
                if(lastact!=lav) {
                    lastact = lav;
                    dirty = true;
                    diff|= Data.Friend.CHANGED_STATUS;
                }
            }

            if(pcounter!=common.unreadcount) {
                diff|=CHANGED_UNREAD;
            }
            String lmkeeper = null;
            JSONObject jmessage = o.optJSONObject("lastMessage");
            if(jmessage!=null) {
                long olduntiltime = lastmsgdate;
                lmkeeper = loadLastMessage(jmessage);
                if(lmkeeper!=null)
                    diff|=CHANGED_LASTMESSAGE;
                if(lastmsgdate!=olduntiltime)
                    dirty = true;
            }
            if(((flags^preset)&F_FRIENDSHIP_MASK)!=0) {
                diff|=CHANGED_FLAG;
            }
            // The refresh event is sent on every update, even when diff is 0.
            G.get().summon(2097152, new Friends.RefreshParams(this, diff));
            if(pcounter != common.unreadcount || ((flags^preset) & F_NEWNEW) != 0) {
                BaseTab.refreshFriendsTN();
            }

            // When the F_NEWNEW state flips while the main screen shows tab 1, the chat is
            // activated 100 ms later.
            if(((flags^preset) & F_NEWNEW) != 0 && Frag.isActive(Main.class) && Main.curtab==1) {
                CallProxy.post(100, () -> {
                    App.meteor.activateChatFor(this, 1);
                });
            }
            if(common.unreadcount!=pcounter && Frag.isActive(Chat.class)) {
                ChatHub current = Chat.getCurrent();
                if(current instanceof Friend) {
                    if(((Friend)current).fid.equals(fid)) {
                        Chat.updateUnread();
                    }
                }
            }

            // The row is written when something stored changed or it was never saved. The
            // last-message keeper is written after the friend row.
            if(dirty || dbid<0) {
                App.db().updateFriend(this);
            }
            if(lmkeeper!=null)
                App.db().updateFriendLastMessage(dbid, lmkeeper);

            if(diff!=0) {
                RuntimeStorage.invalidateUser(friendUserId);
            }
        }
        /**
         * Restores an unsent image from the "mi"+id cache so it can be uploaded again; it returns
         * null when the cache has lost it. Missing messages are recreated and added without the
         * sending mark. Existing ones get their bitmap references and size refreshed. bk receives
         * the bitmap and bytes for ChatImage.uploadImage.
         */
        public final ChatImage prepareUnsentImageSend(String id, BitmapKeep bk) {
            byte[] d = App.cacheData("mi"+id, CHAT_IMAGES);
            if(d==null) return null;
            Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
            bk.bmp =b;
            bk.bmpdata = d;

            ChatMessage m = getCommon().find(id);
            if(m==null) {
                m = new ChatMessage(new MessageSendData() {
                    @Override
                    public String messageId() {
                        return id;
                    }
                    @Override
                    public ChatMedia media(ChatMessage m) {
                        return new ChatImage(m, null, b, d);
                    }
                    @Override
                    public String message() {
                        return "";
                    }
                    @Override
                    public int type() {
                        return ChatMessage.MT_IMAGE;
                    }
                });
                getCommon().add(m, false);
            } else {
                ChatMedia cmb = m.getMedia();
                if(cmb instanceof ChatImage) {
                    ChatImage cms = (ChatImage)cmb;
                    cms.lbmp = new SoftReference<>(b);
                    cms.bitmap = new SoftReference<byte[]>(d);
                    cms.bw = b.getWidth();
                    cms.bh = b.getHeight();
                    cms.recalcsz();
                }
            }
            return (ChatImage)m.getMedia();
        }
        /**
         * Compresses to JPEG at quality 90 and caches the bytes under "mi"+id and the size under
         * "sm"+id, the keys the loaders read. The message is added as sending. When the server
         * returns the docid and the friend's message id, the encrypted upload starts. Any
         * exception is printed, possibly after the local message was created.
         */
        @Override
        public final void sendImage(Bitmap b) {
            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                bao.close();
                byte[] bbb = bao.toByteArray();
                final String id = Utils.randomMeteorId();
                App.cacheData("mi"+id, CHAT_IMAGES, bbb);
                App.diskCache.put("sm"+id, b.getWidth()+","+b.getHeight());

                ChatMessage m = new ChatMessage(new MessageSendData() {
                    @Override
                    public String messageId() {
                        return id;
                    }
                    @Override
                    public ChatMedia media(ChatMessage m) {
                        return new ChatImage(m, null, b, bbb);
                    }
                    @Override
                    public String message() {
                        return "";
                    }
                    @Override
                    public int type() {
                        return ChatMessage.MT_IMAGE;
                    }
                });
                getCommon().add(m, true);
                App.meteor.sendImageMessage(this, id, (docid, fmid)-> {
                    ChatImage cm = (ChatImage)m.getMedia();
                    cm.fmid = fmid;
                    cm.uploadImage(Friend.this, docid, bbb, b.getWidth(), b.getHeight());
                }, b.getWidth(), b.getHeight());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Does nothing without a translation, or when the translated text equals the original.
         * Otherwise the whole "<lang><text>" value is encrypted for ourselves, sent and flagged
         * locally. The first translation also sets the chat language, unless it equals our own
         * language, and saves the options.
         */
        @Override
        public final void sendTranslation(Data.ChatMessage cm, String lng) {
            if(cm.extra==null || cm.extra.messagetr==null) return;
            String oldlang = cm.extra.messagetr.substring(2);
            if(oldlang.equals(cm.message)) return;
            String vcc = encodeself(cm.extra.messagetr);
            App.meteor.sendTranslation(cm, vcc);
            setTranslated(cm, vcc);
            if(getLang()==null && lng!=null) {
                String mylang = this.getMyLang();
                if(!mylang.equals(lng))
                    setLang(lng, false);
                App.db().saveOptions(this);
            }
        }
        @Override
        public final void setTranslated(ChatMessage cm, String trtext) {
            App.db().mflags_trt(fid, cm.docid, ChatMessage.DBFLAG_SHOWTR, trtext!=null, trtext);
        }
        @Override
        public final void onResume() {
            if(NotificationHandlerService.removeByFriend(this)) {
                NotificationHandlerService.updateNotification(false);
            }
        }

        /**
         * Estimates the Base64 length of the encrypted text: (UTF-8 bytes + crypto_box_macbytes) ×
         * 4 / 3. For example, "hi" gives (2 + 16) × 4 / 3 = 24.
         */
        @Override
        public int calcMessageLen(String m) {
            byte[] utf8m = m.getBytes(StandardCharsets.UTF_8);
            utf8m = new byte[utf8m.length + Sodium.crypto_box_macbytes()];
            return utf8m.length*4/3;
        }

        /**
         * Nothing is added or sent unless both encrypted forms exist. The local copy is saved with
         * the self-readable cipher bytes, and the server gets both forms.
         */
        @Override
        public final void sendMessage(MessageSendData details) {
            encode(details.textToEncode(), (ms, mm, chypher)-> {
                if (ms != null && mm != null) {
                    if(!details.isResend()) {
                        Data.ChatMessage cm = new Data.ChatMessage(details);
                        getCommon().add(cm, true);
                        App.tick1000.entick(Data.SaveMessage.class, fid, cm, chypher, ChatMessage.UPD_BODY);
                    }
                    App.meteor.sendMessage(this, details.messageId(), ms, mm, details.box(), details.type());
                }
            });
        }

        @Override
        public final boolean isFinish() {return finish != null ? !finish.isEmpty() : false;}
        public final boolean isDeleted() {
            return FINISH_DELETED.equals(finish);
        }
        public final boolean isLikable() {
            return (flags&F_DENYLIKE)==0;
        }
        /**
         * A request is allowed only with no friendship state and a chat that is open, left or
         * kicked.
         */
        public final boolean allowFriendshipRequest() {
            return (flags&F_FRIENDSHIP_MASK)==0 && (finish==null || finish.isEmpty() ? true :
                    finish.equals(FINISH_LEAVE) || finish.equals(FINISH_KICK));
        }

        /**
         * For a known message, the delivery status only moves forward: 2 followed by 1 keeps 2. It
         * also updates the time, attachments and fmid, and returns false. A change in delivery
         * alone updates only the row's transparency; any other case rebuilds the row. For a new
         * message, it decrypts, queues the save with the cipher bytes, adds it and returns true.
         */
        public final boolean addMessage(String docid, JSONObject msg, boolean autoTr) {
            Data.ChatMessage cm = getCommon().find(docid);
            if(cm!=null) {
                int flags = 0;
                byte v = (byte)mapdef(msg, Data.PAR_DS, cm.deliverst);
                if(v>cm.deliverst) {
                    cm.deliverst = v;
                    flags |= Data.ChatMessage.UPD_DELIVERY;
                }
                long newtime = Data.mapdate(msg, 0, Data.F_CREATEDAT, true);
                if(cm.created!=newtime) {
                    cm.created = newtime;
                    cm.timestr = null;
                }
                {
                    Data.ChatMedia cmedia = cm.getMedia();
                    if(cmedia instanceof Data.ChatImage) {
                        int fStatus = mapdef(msg, "filesStatus", 0);
                        if(fStatus>0 && ((Data.ChatImage) cmedia).updateAttachments(pk, msg.optJSONArray("attachments")))
                            flags|=Data.ChatMessage.UPD_ATTACHMNTS;
                        Data.ChatImage mi = (Data.ChatImage)cmedia;
                        if(mi.fmid==null) {
                            mi.fmid = mapdef(msg, "friendMessageId", null);
                        }
                    }
                }

                if(autoTr) cm.markAutoTr();

                if(flags==Data.ChatMessage.UPD_DELIVERY)
                    ChatView.updateTransparencyOf(cm);
                else
                    cm.changeListId();
                cm.onAdded(Friend.this);
                if(flags!=0) {
                    App.tick1000.entick(Data.SaveMessage.class, fid, cm, null, flags);
                }
                return false;
            } else {
                Data.ChatMessage ncm = Data.ChatMessage.get(Data.Friend.this, docid, msg);
                if (autoTr) ncm.markAutoTr();
                ncm.uncrypt(pk, msg, (coded) -> {
                    App.tick1000.entick(Data.SaveMessage.class, fid, ncm, coded, ChatMessage.UPD_BODY);
                });
                this.common.keeplist = null;
                getCommon().add(ncm, false);
                ncm.onAdded(Friend.this);
                // A new incoming request replaces older ones: 100 ms later every other request_in
                // message is removed from the list and the database, one per forEach pass, and
                // code 268435456 is summoned with the new one.
                if(ncm.isRequestIn()) CallProxy.post(100,()->{
                    getCommon().forEach((m)->{
                        if (m!=ncm && m.isRequestIn()) {
                            App.db().removeMessage(m.docid);
                            return MessageHandler.R_REMOVE;
                        }
                        return MessageHandler.R_CONTINUE;
                    });
                    G.get().summon(268435456, ncm);
                });
                return true;
            }
        }

        /**
         * Without a last-message time, the last activity time is used, so the list still sorts.
         */
        public final long lastMessageDate() { return lastmsgdate==0?lastact:lastmsgdate; }
        public final Spannable lastMessage() { return lastMessage==null || lastMessage.length()==0?
                    new SpannableString("..."): lastMessage; }

        private void online(SpannableStringBuilder ssb) {
            if((flags&F_TYPING)!=0)
                ssb.append(App.gets(R.string.friend_typing));
            else {
                int from = ssb.length();
                ssb.append(App.gets(R.string.friend_online));
                ssb.setSpan(new ForegroundColorSpan(App.getResColor(R.color.newbadgeback)),
                        from, ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        /**
         * When Utils.maketimewas returns null, the less-than-a-minute wording is used instead.
         * lastact is then reset to now, and rAdjust, if given, runs again after 5000 ms.
         */
        private String maketimewas(Runnable rAdjust) {
            String txt = Utils.maketimewas(lastact, rAdjust, R.string.friend_was);
            if(txt==null) {
                this.lastact = System.currentTimeMillis();
                txt = Utils.replacer(R.string.friend_was, R.string.friend_was_less_min);
                if(rAdjust!=null)
                    CallProxy.post(5000, rAdjust);
            }
            return txt;
        }
        /**
         * Official accounts always show online, and deleted ones always show last-seen. While bit
         * 16 is set, becolon callers see "connecting" and keep the connection alive. Otherwise the
         * online flag counts only while bit 16 is clear.
         */
        public final void getStateOrTimeWas(SpannableStringBuilder ssb, boolean becolon, Runnable rAdjust) {
            if(official) {
                online(ssb);
            } else if(isDeleted()){
                ssb.append(maketimewas(rAdjust));
            } else if(G.get().isBit(16) && becolon) {
                ssb.append(App.gets(R.string.connecting));
                App.meteor.keepConnected(true);
            } else
                if(((flags&F_ONLINE)!=0 && !G.get().isBit(16))) {
                    online(ssb);
                } else {
                    ssb.append(maketimewas(rAdjust));
                }
        }

        /**
         * Forgets the previous requests, so genLoadMessages and genSubsFor build fresh ones after
         * reconnecting, and cancels translations in progress.
         */
        public final void onDisconnect() {
            common.prelm = null;
            common.presf = null;
            cancelAllTranslations();
        }
        /**
         * Compares the login with a fixed name, ignoring case. That account gets no options menu.
         */
        public final boolean isNotificator() {
            return "Inside.Me".equalsIgnoreCase(login);
        }

        /**
         * Translations in progress (positive trid) go back to the original, and every
         * auto-translate mark is cleared.
         */
        public final void cancelAllTranslations() {
            getCommon().forEach((m)->{
                if(m.extra!=null && m.extra.trid>0) {
                    m.extra.trid = 0;
                }
                m.clearAutoTr();
                return MessageHandler.R_CONTINUE;
            });
        }

        /**
         * Auto-translation needs both option bits and a target language.
         */
        @Override
        public final boolean isOptionAutoTr() {
            if(options==null) return false;
            return isOption(FriendOptions.O_AUTOTRANSLATOR) && isOption(FriendOptions.O_TRANSLATOR) && getLang()!=null;
        }
        public final boolean isOption(long option) {
            return options!=null && (option&options.options)!=0;
        }
        public final void setOption(long option, boolean set) {
            if(options==null) options = new FriendOptions();
            if(set) {
                options.options |= option;
            } else {
                options.options &= ~option;
            }
        }
        @Override
        public final  String getLang() {
            return options==null?null: options.lng;
        }
        @Override
        public final  String getMyLang() {
            return options==null? App.tr.syslng: options.mylng;
        }

        /**
         * Clearing the target language also switches auto-translation off.
         */
        @Override
        public void setLang(String lang, boolean save) {
            if(options==null) options = new FriendOptions();
            options.lng = lang;
            if(options.lng==null) setOption(FriendOptions.O_AUTOTRANSLATOR, false);
            if(save)
                App.db().saveOptions(this);
        }
        /**
         * A null language falls back to the system language, so mylng is never null after this
         * call.
         */
        public final void setMyLang(String mylang) {
            if(options==null) options = new FriendOptions();
            options.mylng = mylang;
            if(options.mylng==null) {
                options.mylng = App.tr.syslng;
            }
        }

        @Override
        public boolean updateMessage(String docid, JSONObject o) {
            ChatMessage cm = getCommon().find(docid);
            if(cm!=null) {
                if(cm.update(pk, o)!=0)
                    getCommon().changed();
                return true;
            }
            return false;
        }

        @Override
        public boolean isSupport() {
            return support;
        }

        @Override
        public boolean allowOptions() {
            return !isNotificator();
        }

        /**
         * Translation settings appear unless the contact is deleted. For non-friends there are
         * accept or request actions and an abuse report. Delete is always shown. Leave appears
         * only for an open chat with a non-friend, and clearing appears unless deleted.
         */
        @Override
        public BMenu buildOptions(Chat chat) {
            BMenu apmenu = BMenu.build((vv)->{});
            if(!isDeleted())
                apmenu.addItem(App.gets(R.string.friend_dialog_trans_button), R.drawable.ic_selftr, App.getResColor(R.color.commonbutton), ()-> {
                    CoreApp.ca().toFrag(TranslationSettings.class, Data.Friend.this);
                });
            if(!isFriend && !isDeleted()) {
                // Friendship state 2 offers the accept action; otherwise a request is offered when
                // allowed.
                if(2 == (flags&F_FRIENDSHIP_MASK))
                    apmenu.addItem(App.gets(R.string.friend_dialog_accept_friend), App.getResColor(R.color.commonbutton), ()->{
                        App.meteor.friendship(Friend.this.fid, null, ()->{
                            chat.getChatView().refresh();
                        });
                    });
                else if(allowFriendshipRequest()) {
                    apmenu.addItem(App.gets(R.string.friend_dialog_send_friend), App.getResColor(R.color.commonbutton), ()->{
                        App.meteor.friendship(Friend.this.fid, App.gets(R.string.friend_out));
                    });
                }
                apmenu.addItem(App.gets(R.string.friend_dialog_abuse), App.getResColor(R.color.commonbutton), ()-> {
                    I.showDislikeMenu(Friend.this.fid, ()->{chat.stop();}, null);
                });
            }
            apmenu.addItem(App.gets(R.string.friend_dialog_delete), App.getResColor(R.color.commonbutton), ()-> {
                I.doDelete(Friend.this, ()->{chat.stop();});
            });
            if(!isFriend && !isDeleted() && !isFinish()) {
                apmenu.addItem(App.gets(R.string.friend_dialog_leave), App.getResColor(R.color.commonbutton), ()-> {
                    App.meteor.leave(fid, false);
                    chat.stopMessaging();
                });
            }
            if(!isDeleted())
                apmenu.addItem(App.gets(R.string.friend_dialog_clear_dialog), App.getResColor(R.color.commonbutton), ()-> {
                    clearHistory();
                });
            return apmenu;
        }

        @Override
        public ChatHubCommon getCommon() {
            return common;
        }

        @Override
        public boolean allowMessaging() {
            return !isFinish();
        }

        /**
         * A null message asks only whether translation is switched on. Media, system and own
         * messages never qualify. Others qualify when a translation already exists or the option
         * is on.
         */
        @Override
        public boolean allowTranslate(ChatMessage cm) {
            if(cm==null) return isOption(FriendOptions.O_TRANSLATOR);
            if(cm.hasMedia()) return false;
            if(cm.system() || cm.self()) return false;
            return (cm.extra!=null && cm.extra.messagetr!=null) || isOption(FriendOptions.O_TRANSLATOR);
        }

        @Override
        public boolean isFriend() {
            return isFriend;
        }

        @Override
        public boolean isRequestIn() {
            return FINISH_REQUEST_IN.equals(finish);
        }

        /**
         * The plain mark is only ever set here, never cleared. A translation is decoded only when
         * the message has none yet.
         */
        @Override
        public void readMessage(ChatMessage cm, JSONObject jo) {
            cm.message = jo.optString("messageText",cm.message);
            if(jo.optBoolean("plain", (cm.options&ChatMessage.MF_PLAINTEXT)!=0))
                cm.options|=ChatMessage.MF_PLAINTEXT;
            if(cm.extra==null || cm.extra.messagetr==null)
                cm.decodetr(jo.optString("messageTextT", null));
        }

        @Override
        public boolean isSelf(JSONObject o) {
            return o.optBoolean("my",false);
        }

        @Override
        public boolean allowImages() {
            return true;
        }

        @Override
        public final String userId() { return friendUserId; }
        @Override
        public final byte[] pk() { return pk; }

        @Override
        public String login() {
            return login;
        }
        @Override
        public String saveAva() {
            return null;
        }
        @Override
        public String getUniqueID() { return "f"+fid; }
        /**
         * ignoreRemove stays raised for the whole server call, so removal events do not touch the
         * list. Afterwards the list and stored messages are cleared, paging goes back to 25, the
         * friend list is refreshed and the chat subscribes again.
         */
        @Override
        public void clearHistory() {
            common.ignoreRemove++;
            common.resetLoadMessages();

            App.meteor.clearHistory(fid, (v)->{
                common.ignoreRemove--;
                getCommon().clear();
                G.get().summon(2097152, new Friends.RefreshParams(Friend.this, -1));
                common.numloaduntil = 25;
                App.db().removeMessages(fid);
                App.meteor.subscribe(Friend.this);
            });
        }

        /**
         * Skips when nothing is unread, or when this is the open chat but it is not visible
         * (inactive, collapsed or locked). The count is stored negated, so the check above skips
         * repeat calls until the server sends a new count.
         */
        @Override
        public void makeAllRead() {
            if(common.unreadcount<=0) return;
            if(Chat.getCurrent()==this && (!Frag.isActive(Chat.class) || Chat.collapsed || App.isLocked()))
                return;
            common.unreadcount = -common.unreadcount;
            App.meteor.makeRead(fid, friendIamId);
        }


        @Override
        public void readFromDb(long maxdb, int limit) {
            App.db().readMessages(Friend.this, maxdb, limit);
        }

        @Override
        public final void typing() {
            App.meteor.sendTyping(friendIamId);
        }
    }
    /**
     * A subscription product from Google Play Billing. id is the matching entry of prods and stays
     * null for an unknown product. The price is taken from the first offer's first pricing phase
     * that is not free, which skips a free trial. cursign is the one currency symbol found in the
     * formatted price, and csstart says whether it comes first.
     */
    public static class Product {
        String id;
        public String price;
        public long microprice;
        public ProductDetails pd;
        public Purchase active;
        public int offerIndex = 0;
        private char cursign = ' ';
        boolean csstart = false;
        public Product(ProductDetails details) {
            String pid = details.getProductId();
            for(String p : prods) {
                if(p.equals(pid)) {
                    id = p;
                    break;
                }
            }
            ProductDetails.PricingPhase pricingPhase = null;
            {
                Iterator<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails().iterator();
                if (offers.hasNext()) {
                    for (ProductDetails.PricingPhase pp : offers.next().getPricingPhases().getPricingPhaseList()) {
                        if (pp.getPriceAmountMicros() == 0)
                            continue;
                        pricingPhase = pp;
                        break;
                    }
                }
            }
            price = pricingPhase.getFormattedPrice();
            microprice = pricingPhase.getPriceAmountMicros();
            pd = details;
            StringBuilder nums = new StringBuilder();
            for(int i=0; i<price.length(); ++i) {
                char c = price.charAt(i);
                // Digits and the listed punctuation, spaces and no-break spaces are skipped.
                // "$4.99" leaves "$", so cursign is '$' and csstart is true. A multi-character
                // symbol leaves more than one character, and cursign stays a space.
                if(!Character.isDigit(c) && ".,;:?&*#@-=/<>~[]{}%() \u00A0".indexOf(c)<0)
                    nums.append(c);
            }
            if(nums.length()==1) {
                cursign = nums.charAt(0);
                csstart = price.indexOf(cursign)==0;
            }
        }
        /**
         * The sale text is placed next to the symbol on its proper side: "5" with cents gives
         * "$5,00" when the sign comes first, and "5,00 €" when it comes last.
         */
        public final String makePriceString(String sale, boolean cents) {
            if(cents)
                return csstart ? (cursign + sale + ",00") : (sale + ",00" + " " + cursign);
            else
                return csstart ? (cursign + sale) : (sale + " " + cursign);
        }
        public final String desc() {
            if(id.equals(VIP_1)) return App.gets(R.string.vip_1_week);
            if(id.equals(VIP_2)) return App.gets(R.string.vip_1_month);
            if(id.equals(VIP_3)) return App.gets(R.string.vip_3_months);
            if(id.equals(VIP_4)) return App.gets(R.string.vip_6_months);
            if(id.equals(VIP_5)) return App.gets(R.string.vip_12_months);
            return "?";
        }
        /**
         * Comparing with a String matches the product id, so a product can be searched for by id
         * in a collection.
         */
        @Override
        public boolean equals(Object s) {
            if(s instanceof String)
                return id.equals(s);
            return super.equals(s);
        }
    }
    /**
     * An entry in the top-users list. id is a unique tag from G.get().nextTag(). gender holds a
     * drawable id, and getGender maps it back to 1 or 2.
     */
    public static class Top100Item {
        public int id;
        public String userid, username;
        int gender = 0, age0, age1, karma, level, countryid;
        Avas.Ava ava;
        public Top100Item(String username) {
            id = G.get().nextTag();
            this.username = username;
        }
        /**
         * Fields missing from the JSON keep their values. The gender drawable changes only for "f"
         * or "m". level comes from optString, which gives "" when the key is missing, so
         * parseLevel returns 0 in that case.
         */
        public final void update(JSONObject o) {
            userid = o.optString("_id");
            JSONObject jAva = o.optJSONObject("avatar");
            if(jAva!=null) {
                String av = jAva.optString("_id", null);
                ava = av!=null? RuntimeStorage.avas.load(av, jAva, null): null;
            }
            String sex = o.optString("gender", null);
            if(!Bench.isEmpty(sex)) {
                if(sex.equals("f")) gender = R.drawable.ic_sign_female;
                if(sex.equals("m")) gender = R.drawable.ic_sign_male;
            }
            JSONArray ages = o.optJSONArray("age");
            if(ages!=null) {
                age0 = ages.optInt(0, age0);
                age1 = ages.optInt(1, age1);
            }
            karma = o.optInt("activeKarma",karma);

            {
                String country = o.optString("country");
                if(country!=null)
                    countryid = Utils.countryId(country);
            }

            level = parseLevel(level, o.optString("level"));
        }

        public final int getAge0() {
            return age0;
        }

        public final int getKarma() {
            return karma;
        }

        /**
         * Equal bounds are shown as a single age.
         */
        public final String getAgeYears() {
            if(age0==age1) {
                return Utils.makeYears(age0);
            }
            return Utils.makeYears(age0, age1);
        }

        public final int getLevel() {
            return level;
        }

        public final Avas.Ava getAva() {
            return ava;
        }

        public final int  getGenderDrawable() {
            return gender;
        }

        public final int getGender() {
            if(gender==R.drawable.ic_sign_male) return 1;
            if(gender==R.drawable.ic_sign_female) return 2;
            return 0;
        }
    }
    /**
     * One like or rating entry. update keeps old values for missing keys, and created is formatted
     * as a medium date only when a creation time exists.
     */
    public static class LikeItem {
        public String comment;
        public String created;
        public String login;
        public String reason;
        public int value;
        public long ctime = 0, dtime = 0;
        public int tag = 0;
        public boolean active = false;
        public String docid;
        public LikeItem(String docid, JSONObject o) {
            this.docid = docid;
            update(o);
        }
        public final void update(JSONObject o) {
            login = o.optString("login", login);
            value = o.optInt("value", value);
            comment = o.optString("description", comment);
            reason = o.optString("reason", reason);
            if((ctime = Data.mapdate(o, ctime, "createdAt", false))!=0) {
                created = DateFormat.getMediumDateFormat(App.ctx()).format(new Date(ctime));
            }
            dtime = Data.mapdate(o, dtime, "deadTime", false);
            active = o.optBoolean("active", active);
        }
    }
    /**
     * Per-friend translation settings. options holds O_TRANSLATOR and O_AUTOTRANSLATOR bits. A
     * null lng is stored as "" by getCV and read back as null by the four-argument constructor. A
     * new object starts with the system language as mylng.
     */
    public static class FriendOptions {
        public static final int O_TRANSLATOR = 1;
        public static final int O_AUTOTRANSLATOR = 2;
        long options;
        String lng, mylng;
        public long dbid = -1;
        public final boolean sameMyLang(FriendOptions o) {
            return mylng.equals(o.mylng);
        }
        public FriendOptions() {
            mylng = App.tr.syslng;
        }
        public FriendOptions(long dbid, long options, String lang, String mylang) {
            this.dbid = dbid;
            this.options = options;
            this.lng = lang;
            this.mylng = mylang;
            if(lng!=null && lng.isEmpty()) lng = null;
        }
        public final ContentValues getCV(String fid) {
            ContentValues cv = new ContentValues();
            cv.put("fid", fid);
            cv.put("opts", options);
            cv.put("lng", lng==null?"":lng);
            cv.put("mylng", mylng);
            return cv;
        }
        @Override
        public Object clone() {
            return new FriendOptions(dbid,options,lng, mylng);
        }
        /**
         * Compares the option bits and both languages. The argument is cast to FriendOptions.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj==null) return false;
            FriendOptions t = (FriendOptions)obj;
            if(options!=t.options) return false;
            if(!Bench.same(lng, t.lng)) return false;
            return Bench.same(mylng, t.mylng);
        }
    }

    /**
     * Output holder filled by Friend.prepareUnsentImageSend for ChatImage.uploadImage.
     */
    public static class BitmapKeep {
        Bitmap bmp;
        byte[] bmpdata;
    }

    public static final String DEFAULT_AVA_PATH = "file:///android_asset/ava.jpg";
    /**
     * JSON key names shared by the parsers above.
     */
    public static final String F_CREATEDAT = "createdAt";
    public static final String PAR_DS = "deliveryStatus";
    /**
     * Its UTF-8 bytes are the fixed nonce used by every encrypt and decrypt call in this class.
     */
    static final String NONCE_STRING = "odigo.chat-it's amazing!";
    /**
     * Cache bucket for chat image bytes stored under "mi"+id keys.
     */
    static final String CHAT_IMAGES = "chat_images";
    public static final String ABUSE_PORNO = "abuse_porno";
    public static final String ABUSE_VIOLENCE = "abuse_violence";
    public static final String ABUSE_COPYRIGHT = "abuse_copyright";
    public static final String ABUSE_SPAM = "abuse_spam";
    public static final String ABUSE_INSULT = "abuse_insult";
    public static final String ABUSE_OTHER = "abuse_other";
    public static final String BR_JERK = "jerk";
    public static final String BR_OLD = "old";
    public static final String BR_SPAM = "spam";
    public static final String BR_CRUD = "crud";
    /**
     * Product ids for the subscriptions. prods is the list Product matches against, and desc maps
     * each id to its label.
     */
    public static final String VIP_1 = "vip_1_week";
    public static final String VIP_2 = "vip_1_month";
    public static final String VIP_3 = "vip_3_months";
    public static final String VIP_4 = "vip_6_months";
    public static final String VIP_5 = "vip_12_months";
    public static final String[] prods = new String[] {
            VIP_1, VIP_2, VIP_3, VIP_4, VIP_5
    };
}
