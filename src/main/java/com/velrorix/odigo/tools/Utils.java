package com.velrorix.odigo.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.IMScrollView;
import com.velrorix.odigo.frags.HTMLViewer;
import com.velrorix.odigo.net.Uploader;
import com.velrorix.odigo.tabs.BaseTab;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {

    // TEXT AND RESOURCES

    public static int string2id(String name) {
        return App.ctx().getResources().getIdentifier(name, "string", App.ctx().getPackageName());
    }

    public static int string2drwid(String name) {
        return App.ctx().getResources().getIdentifier(name, "drawable", App.ctx().getPackageName());
    }

    /**
     * Puts v in place of "{1}" (and v2 in place of "{2}"), e.g. "from {1} to {2}" gives "from 18 to 25".
     */
    public static String replacer(String fmt, String v) {
        return fmt.replace("{1}", v);
    }

    public static String replacer(String fmt, String v, String v2) {
        return replacer(fmt, v).replace("{2}", v2);
    }

    public static String replacer(int res, String v) {
        return replacer(App.gets(res, true), v);
    }

    public static String replacer(int res, int vres) {
        return replacer(res, App.gets(vres, true));
    }

    /**
     * The value is asked for only when key is in s.
     */
    public static String lazyReplace(String s, String key, Interfaces.StringReturn value) {
        return s.contains(key) ? s.replace(key, value.action()) : s;
    }

    //resource texts carry [br] and [code=N]
    public static String decres(String s) {
        return Bench.decodeCode(s);
    }

    /**
     * The sent text is "header|text", the header being JSON or empty, so a text without a JSON
     * header gets an empty one.
     */
    public static String vch(String m) {
        int i = m.indexOf('|');
        return i > 0 && parseJson(m.substring(0, i)) != null ? m : "|" + m;
    }

    //the title bold and larger, an empty line, then the text
    public static CharSequence makeAlertText(int titleRes, int textRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder(App.gets(titleRes, true));
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(1.2f), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb.append("\n\n").append(App.gets(textRes, true));
    }

    public static CharSequence concatText(int res1, int res2) {
        return App.gets(res1, true) + "\n" + App.gets(res2, true);
    }

    /**
     * Appends src[from, to) (to -1: the end) read as HTML, its line breaks kept. A link's href is a
     * URL or the key of a help text. Returns whether there is a link.
     */
    public static boolean simpleHtml(SpannableStringBuilder sb, String src, int from, int to) {
        int at = sb.length();
        sb.append(Html.fromHtml(src.substring(from, to < 0 ? src.length() : to).replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
        URLSpan[] us = sb.getSpans(at, sb.length(), URLSpan.class);
        for (URLSpan u : us) {
            String url = u.getURL();
            int a = sb.getSpanStart(u), b = sb.getSpanEnd(u);
            sb.removeSpan(u);
            sb.setSpan(url.contains(":") ? new LinkSpan(url, -1) : new LinkSpan(() -> I.showHelp(url), -1),
                    a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return us.length > 0;
    }

    /**
     * Makes the web addresses in a message links. A hidden link (not a friend's) shows why instead
     * of opening.
     */
    public static boolean prepareLinks(SpannableStringBuilder sb, int flags) {
        Matcher m = Patterns.WEB_URL.matcher(sb);
        int color = (flags & Data.ChatMessage.MGO_LINK_DARK_BG) != 0 ? App.getResColor(R.color.yellowbutton) : -1;
        boolean any = false;
        while (m.find()) {
            String url = m.group().contains("://") ? m.group() : "http://" + m.group();
            sb.setSpan((flags & Data.ChatMessage.MGO_HIDE_LINK) != 0
                    ? new LinkSpan(() -> I.askAlert(R.string.dialog_hidden_link_alert), color)
                    : new LinkSpan(url, color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            any = true;
        }
        return any;
    }

    static final String AGREEMENT_URL = "https://app.example/agreement";

    //the text of tv becomes a link to the user agreement; suffix follows it as plain text
    public static void setupAgreeLink(TextView tv, String suffix) {
        SpannableStringBuilder sb = new SpannableStringBuilder(tv.getText());
        sb.setSpan(new LinkSpan(() -> CoreApp.ca().toFrag(HTMLViewer.class, new HTMLViewer.Link(AGREEMENT_URL)), -1),
                0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (suffix != null)
            sb.append(suffix);
        tv.setText(sb);
        tv.setOnTouchListener(Utils::onTouch);
    }

    // TIME AND AGE, in the system language

    private static String measure(int n, MeasureUnit unit) {
        return MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.WIDE).format(new Measure(n, unit));
    }

    public static String makeYears(int years) {
        return measure(years, MeasureUnit.YEAR);
    }

    public static String makeYears(int from, int to) {
        return from + "-" + makeYears(to);
    }

    public static String makeDays(int days) {
        return measure(days, MeasureUnit.DAY);
    }

    public static String makeHours(int hours) {
        return measure(hours, MeasureUnit.HOUR);
    }

    //the string res with the time left as h:mm:ss
    public static String makeNiceTime(int res, int secs) {
        return replacer(res, DateUtils.formatElapsedTime(secs));
    }

    /**
     * The string res with how long ago time (ms) was, e.g. "5 minutes ago"; null for a time still
     * to come. onRefresh is posted for when the text changes, within the first day.
     */
    public static String maketimewas(long time, Runnable onRefresh, int res) {
        long now = System.currentTimeMillis(), ago = now - time;
        if (ago < 0)
            return null;
        if (onRefresh != null && ago < DateUtils.DAY_IN_MILLIS) {
            long step = ago < DateUtils.HOUR_IN_MILLIS ? DateUtils.MINUTE_IN_MILLIS : DateUtils.HOUR_IN_MILLIS;
            CallProxy.post((int)(step - ago % step), onRefresh);
        }
        return replacer(res, DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString());
    }

    // TOUCH

    //where the last touch was, in the touched view
    public static float touchx, touchy;

    public static boolean onTouchSet(View v, MotionEvent e) {
        touchx = e.getX();
        touchy = e.getY();
        return false;
    }

    /**
     * Keeps the touch point, and clicks a ClickableSpan under the finger of a TextView; a touch
     * elsewhere is left to the view's own listeners.
     */
    public static boolean onTouch(View v, MotionEvent e) {
        onTouchSet(v, e);
        if (!(v instanceof TextView))
            return false;
        TextView tv = (TextView)v;
        Layout l = tv.getLayout();
        if (l == null || !(tv.getText() instanceof Spanned))
            return false;
        int x = (int)e.getX() - tv.getTotalPaddingLeft() + tv.getScrollX();
        int y = (int)e.getY() - tv.getTotalPaddingTop() + tv.getScrollY();
        int off = l.getOffsetForHorizontal(l.getLineForVertical(y), x);
        ClickableSpan[] cs = ((Spanned)tv.getText()).getSpans(off, off, ClickableSpan.class);
        if (cs.length == 0)
            return false;
        if (e.getAction() == MotionEvent.ACTION_UP)
            cs[0].onClick(tv);
        return true;
    }

    /**
     * While the EditText editId has the focus, a relayout of sv (the keyboard coming up) scrolls
     * till into view.
     */
    public static void autoScrollOnEdit(int editId, IMScrollView sv, View till) {
        sv.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            View f = sv.findFocus();
            if (f == null || f.getId() != editId)
                return;
            Rect rc = new Rect(0, 0, till.getWidth(), till.getHeight());
            sv.offsetDescendantRectToMyCoords(till, rc);
            int y = rc.bottom - sv.getHeight();
            if (y > sv.getScrollY())
                CallProxy.post(() -> sv.smoothScrollTo(0, y));
        });
    }

    public static boolean isSoftButtonsVisible() {
        Display d = CoreApp.ca().getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics(), app = new DisplayMetrics();
        d.getRealMetrics(real);
        d.getMetrics(app);
        return real.heightPixels > app.heightPixels || real.widthPixels > app.widthPixels;
    }

    // DATA

    private static String[] countries;

    //R.array.countries decoded; each entry is a four-character code (a flag) and the name
    private static String[] countries() {
        if (countries == null) {
            String[] a = App.ctx().getResources().getStringArray(R.array.countries);
            for (int i = 0; i < a.length; i++)
                a[i] = decres(a[i]);
            countries = a;
        }
        return countries;
    }

    /**
     * The id of the country whose code starts s (an entry or just its code): its place in the list
     * counted from 1. 0 is no country (also for null).
     */
    public static int countryId(String s) {
        String[] a = countries();
        for (int i = 0; s != null && i < a.length; i++)
            if (a[i].regionMatches(0, s, 0, 4))
                return i + 1;
        return 0;
    }

    public static String findCountry(int id) {
        String[] a = countries();
        return id > 0 && id <= a.length ? a[id - 1] : null;
    }

    private static final String UNMISTAKABLE = "23456789ABCDEFGHJKLMNPQRSTWXYZabcdefghijkmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    //17 characters, like Meteor's Random.id()
    public static String randomMeteorId() {
        char[] c = new char[17];
        for (int i = 0; i < c.length; i++)
            c[i] = UNMISTAKABLE.charAt(random.nextInt(UNMISTAKABLE.length()));
        return new String(c);
    }

    public static String hash(String s) {
        return hash(s.getBytes(StandardCharsets.UTF_8));
    }

    //SHA-256 as uppercase hex
    public static String hash(byte[] data) {
        try {
            return Bench.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError();
        }
    }

    //a JSONObject or JSONArray, else null
    public static Object parseJson(String s) {
        try {
            Object o = new JSONTokener(s).nextValue();
            return o instanceof JSONObject || o instanceof JSONArray ? o : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean cmpa(Integer[] a, Integer[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean cmpa(String[] a, ArrayList<String> b) {
        return a != null && Arrays.asList(a).equals(b);
    }

    //avatar side for a scale in 1/100000 of the screen width
    public static int avasize(int scale) {
        return (int)((long)Consts.screenWidth() * scale / 100000);
    }

    public static boolean isdig(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isdigs(String s) {
        return Bench.isAllDigits(s);
    }

    //s contains sa, case ignored
    public static boolean match(String s, String sa) {
        return s.toLowerCase().contains(sa.toLowerCase());
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Uploads bmp as a JPEG avatar (one: the header "one") and leaves the screen; the new avatar
     * becomes the main one and its id goes to rslt.
     */
    public static void uploadBitmapAsAvatar(Bitmap bmp, boolean one, Interfaces.StringResult rslt) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
        Uploader.avatar(bao.toByteArray(), id -> {
            App.meteor.setCustomAvatar(id, bmp);
            rslt.rslt(id);
        }, one);
        CoreApp.ca().back();
    }

    // NESTED TYPES

    /**
     * A blurred snapshot at 1/8 of the size: of the activity's window, or of a view.
     */
    public static class Blurer {

        public Bitmap blur() {
            return blur(CoreApp.ca().getWindow().getDecorView());
        }

        public Bitmap blur(View v) {
            int w = Math.max(1, v.getWidth() / 8), h = Math.max(1, v.getHeight() / 8);
            Bitmap f = Bitmap.createBitmap(w * 8, h * 8, Bitmap.Config.ARGB_8888);
            // a pending layout may hold views never laid out, which can't draw yet: the picture stays clear
            if (!v.isLayoutRequested())
                v.draw(new Canvas(f));
            Bitmap b = Bitmap.createScaledBitmap(f, w, h, true);
            int[] p = new int[w * h];
            b.getPixels(p, 0, w, 0, 0, w, h);
            for (int k = 0; k < 4; k++)
                boxPass(p, w, h, (k & 1) == 0);
            b.setPixels(p, 0, w, 0, 0, w, h);
            return b;
        }

        //averages each pixel with two neighbours each side, along rows or columns
        private static void boxPass(int[] p, int w, int h, boolean rows) {
            int[] o = p.clone();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int a = 0, r = 0, g = 0, bl = 0, n = 0;
                    for (int d = -2; d <= 2; d++) {
                        int xx = rows ? x + d : x, yy = rows ? y : y + d;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h)
                            continue;
                        int c = o[yy * w + xx];
                        a += c >>> 24; r += (c >> 16) & 255; g += (c >> 8) & 255; bl += c & 255; n++;
                    }
                    p[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | bl / n;
                }
        }
    }

    /**
     * A search thread: run() checks tag against its owner's current search and stops when they
     * differ; stopSearch makes them differ.
     */
    public abstract static class Filtrator extends Thread {
        public volatile int tag;
        public final String sa;

        public Filtrator(String sa) {
            this.sa = sa;
        }

        public void stopSearch() {
            tag = -1;
        }
    }

    //marks every place of a text, case ignored
    public static class Highliter {
        final String sa;

        public Highliter(String sa) {
            this.sa = sa.toLowerCase();
        }

        public void highlite(SpannableStringBuilder sb, int color) {
            String s = sb.toString().toLowerCase();
            for (int i = sa.isEmpty() ? -1 : s.indexOf(sa); i >= 0; i = s.indexOf(sa, i + sa.length()))
                sb.setSpan(new BackgroundColorSpan(color), i, i + sa.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * An underlined link that runs an action or opens a URL; color -1 keeps the text color. Its
     * TextView needs Utils.onTouch as touch listener.
     */
    public static class LinkSpan extends ClickableSpan {
        final Runnable action;
        final int color;

        public LinkSpan(Runnable action, int color) {
            this.action = action;
            this.color = color;
        }

        public LinkSpan(String url, int color) {
            this(() -> Helpers.summonActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))), color);
        }

        @Override
        public void onClick(View widget) {
            action.run();
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            if (color != -1)
                tp.setColor(color);
            tp.setUnderlineText(true);
        }
    }

    //a drawable in the given color in place of the text
    public static class DrawableSpan extends Graphics.DrawableSpan2 {
        public DrawableSpan(int res, int color) {
            super(res, 0, Math.round(Consts.SpToPix(14)), false);
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * The search tab's icon; it pulses while a search runs, redrawn through BaseTab.refreshSearchFace.
     */
    public static class SearchAnimationSpan extends Graphics.DrawableSpan2 {
        static boolean posted;

        public SearchAnimationSpan(int res) {
            super(res);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            if (App.meteor.isAnyActivePickup()) {
                float s = 1 + 0.15f * (float)Math.sin(SystemClock.uptimeMillis() / 150.0);
                Rect r = d.getBounds();
                canvas.scale(s, s, x + r.width() / 2f, bottom - r.height() / 2f);
                if (!posted) {
                    posted = true;
                    CallProxy.post(50, () -> {
                        posted = false;
                        BaseTab.refreshSearchFace();
                    });
                }
            }
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            canvas.restore();
        }
    }
}
