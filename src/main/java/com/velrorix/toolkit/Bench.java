/*
 * Static helpers used across the app: string and array checks, pipe-separated token lists, a small
 * bracket markup decoder, hashing and hex conversion, a growable circular queue, MediaStore
 * picture I/O, clipboard reading, background QR rendering and a ViewPager2 indicator animation.
 * The database helpers work as a set. sqlCreateTableString, genColumns, genContentValues and
 * loadFromDB all walk a class's public fields, skip the @Primary one and treat an "id" column as
 * first, so a row written by one is read back by column position by the others. The only shared
 * static state is hexArray, and the picture and clipboard helpers reach the system through
 * CoreApp.
 */
package com.velrorix.toolkit;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class Bench {
    /**
     * Strips one pair of enclosing square brackets, so "[abc]" becomes "abc". A string that only
     * starts or only ends with a bracket comes back unchanged, and the length check keeps an empty
     * string out of charAt.
     */
    public static String desqbr(String s) {
        if(s.length() > 0 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']')
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Groups digits in threes from the right with spaces: for 1234567 the loop inserts at 4 and
     * then at 1, giving "1 234 567". For negatives the bound is 1, so no space lands right after
     * the minus sign: -123 stays "-123" and -1234 becomes "-1 234".
     */
    public static String numWithSpaces(int n) {
        StringBuilder sb = new StringBuilder(Integer.toString(n));
        for (int i = sb.length() - 3; i > (n < 0 ? 1 : 0); i -= 3)
            sb.insert(i, ' ');
        return sb.toString();
    }

    /**
     * Null-aware equality: two nulls are equal, and a null never equals a non-null string.
     */
    public static boolean same(String a, String b) {
        if(a == b)
            return true;

        if(a == null)
            return false;

        return a.equals(b);
    }

    /**
     * A null array counts as empty, so null and a zero-length array compare equal. Otherwise the
     * elements are compared in order with equals.
     */
    public static boolean same(String a[], String b[]) {
        if(a == b)
            return true;

        int na = a != null ? a.length : 0;
        int nb = b != null ? b.length : 0;

        if(na != nb)
            return false;

        for(int i = 0; i < na; i++) {
            if(!a[i].equals(b[i]))
                return false;
        }

        return true;
    }

    /**
     * Compares element by element. Two nulls are equal, and a null never equals a non-null array,
     * even an empty one.
     */
    public static boolean same(byte[] a, byte[] b) {
        if(a == b) return true;
        if(a == null && b != null) return false;
        if(a != null && b == null) return false;
        if(a.length != b.length) return false;

        int n = a.length;

        for(int i = 0; i < n; i++) {
            if(a[i] != b[i])
                return false;
        }

        return true;
    }

    public static <T> boolean validIndex(ArrayList<T> arr, int i) {
        return arr != null && i >= 0 && i < arr.size();
    }

    /**
     * Returns null both for an out-of-range index and for a stored null element, so callers cannot
     * tell the two apart.
     */
    public static <T> T getItemSafe(ArrayList<T> arr, int i) {
        return arr != null && i >= 0 && i < arr.size() ? arr.get(i) : null;
    }

    public static <T> boolean isEmpty(ArrayList<T> arr) {
        return arr == null || arr.size() == 0;
    }

    /**
     * Besides null and zero length, a sequence made only of '\0' characters also counts as empty;
     * the first other character ends the scan with false.
     */
    public static boolean isEmpty(CharSequence str) {
        if(str == null || str.length() == 0)
            return true;

        int n = str.length();
        for (int i = 0; i < n; i++) {
            if (str.charAt(i) != 0)
                return false;
        }

        return true;
    }

    /**
     * Null or empty gives false. Character.isDigit accepts any Unicode decimal digit, not only
     * ASCII 0 to 9.
     */
    public static boolean isAllDigits(CharSequence str) {
        if(str == null || str.length() == 0)
            return false;

        int n = str.length();
        for (int i = 0; i < n; i++) {
            if(!Character.isDigit(str.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Adds a trailing separator so a file name can be appended. dir must be non-empty because its
     * last character is read.
     */
    public static String path(String dir) {
        return dir.charAt(dir.length() - 1) == File.separatorChar ? dir : dir + File.separator;
    }

    /**
     * Only null or an object equal to the empty string counts. For a CharSequence argument, the
     * CharSequence overload above is chosen at compile time instead.
     */
    public static boolean isEmpty(Object o) {
        return o == null || o.equals("");
    }

    /**
     * Length bounds are inclusive: inLimits("abc", 3, 5) is true, and null is always false.
     */
    public static boolean inLimits(String s, int a, int b) {
        return s != null && s.length() >= a && s.length() <= b;
    }

    /**
     * Turns an empty string into null, the reverse of notNull below.
     */
    public static String emptyNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Math.random() is in [0, 1), so the scaled index runs from 0 to length - 1. The array must
     * not be empty.
     */
    public static String random(String variants[]) {
        return variants[(int)(Math.random() * variants.length)];
    }

    /**
     * Removes in constant time by moving the last element into slot i, so order is not kept:
     * removing index 1 from [a, b, c, d] gives [a, d, c]. When i is the last index only the
     * removal happens. i must be a valid index.
     */
    public static <T> void removeFast(ArrayList<T> arr, int i) {
        int n = arr.size() - 1;
        if(i < n)
            arr.set(i, arr.get(n));

        arr.remove(n);
    }

    /**
     * Removes the first element equal to el, if there is one, using the same swap with the last
     * element.
     */
    public static <T> void removeFast(ArrayList<T> arr, T el) {
        int idx = arr.indexOf(el);
        if(idx < 0)
            return;

        removeFast(arr, idx);
    }

    /**
     * Scans the list with equals and returns whether el was added.
     */
    public static <T> boolean addIfNotPresent(ArrayList<T> arr, T el) {
        for(T n : arr) {
            if(n.equals(el))
                return false;
        }

        arr.add(el);
        return true;
    }

    /**
     * Keeps dest while it still holds a referent. Otherwise it wraps src's current referent in a
     * new SoftReference. If src is null or cleared, the old dest is returned as it is, possibly
     * null or cleared.
     */
    public static <T> SoftReference<T> overcopy(SoftReference<T> dest, SoftReference<T> src) {
        if(dest == null || dest.get() == null) {
            if(src != null) {
                T s = src.get();
                if(s != null)
                    dest = new SoftReference<T>(s);
            }
        }

        return dest;
    }

    /**
     * Tokens are stored as "|a|b". Padding both sides with '|' lets the first and last tokens
     * match as whole tokens, so "b" is found in "|a|b" while "a" is not found inside "|ab|c".
     */
    public static boolean isTokenPresent(String orig, String t) {
        if(orig == null)
            return false;

        return ("|" + orig + "|").indexOf("|" + t + "|") >= 0;
    }

    /**
     * Rebuilds the list without empty tokens, dropping t when removing and appending it when
     * adding. Adding "c" to "|a|b" gives "|a|b|c", removing "a" gives "|b", and removing the only
     * token gives "". If nothing changes, orig itself is returned, and a null list with add
     * becomes "|t".
     */
    public static String setToken(String orig, String t, boolean add) {
        if(orig == null) {
            if(add)
                return "|" + t;

            return null;
        }

        StringBuilder str = new StringBuilder();
        StringTokenizer toks = new StringTokenizer(orig, "|");
        boolean changed = false;

        while(toks.hasMoreTokens()) {
            String h = toks.nextToken();
            if(h.equals(t)) {
                // t is already present, so adding changes nothing and orig is returned at once.
                if(add)
                    return orig;

                changed = true;
                continue;
            }

            str.append('|');
            str.append(h);
        }

        if(add) {
            str.append('|');
            str.append(t);
            changed = true;
        }

        return changed ? str.toString() : orig;
    }

    /**
     * Tells whether tag occurs in s starting at i. The length check first keeps charAt from
     * running past the end.
     */
    private static boolean istag(String s, int i, String tag) {
        if(tag.length() + i > s.length())
            return false;
        for(int n = tag.length(), j = 0; j < n; j++) {
            if(s.charAt(i) != tag.charAt(j))
                return false;
            i++;
        }
        return true;
    }

    /**
     * Replaces "[br]" with a newline and "[code=N]" with the character whose code point is decimal
     * N, so "a[br]b[code=65]" becomes "a\nbA". The builder is created only at the first tag, so
     * text without tags comes back as the same string, and any other '[' is stepped over and stays
     * in the copied text. A "[code=" must be closed by ']' and hold a decimal number, or substring
     * or parseInt throws.
     */
    public static String decodeCode(String s) {
        int i = 0;
        // end of the text already copied into sb
        int copied = 0;
        StringBuilder sb = null;
        for(;;) {
            int ob = s.indexOf('[', i);
            if(ob < 0) {
                // No brackets are left, so the tail after the last tag is flushed.
                if(sb != null) {
                    if(copied < s.length())
                        sb.append(s, copied, s.length());
                }
                return sb != null ? sb.toString() : s;
            }
            i = ob + 1;
            if(istag(s, i, "br]")) {
                if(sb == null)
                    sb = new StringBuilder();
                sb.append(s, copied, ob);
                sb.append("\n");
                // Skips the four characters of "[br]".
                i = ob + 4;
                copied = i;
            } else if(istag(s, i, "code=")) {
                if(sb == null)
                    sb = new StringBuilder();
                sb.append(s, copied, ob);
                int cb = s.indexOf(']', i);
                int code = Integer.parseInt(s.substring(i + 5, cb));
                sb.appendCodePoint(code);
                // Resumes after the closing bracket of the code tag.
                i = cb + 1;
                copied = i;
            }
        }
    }

    /**
     * Sets the same value as both the minimum and the maximum tab width. If either field is not
     * found, the exception is printed and the remaining assignments are skipped.
     */
    public static void setTabWidth(TabLayout tabs, int width) {
        // TabLayout has no public setter for these, so they are set by reflection
        try {
            Field minWidth = TabLayout.class.getDeclaredField("requestedTabMinWidth");
            minWidth.setAccessible(true);
            minWidth.set(tabs, width);
            Field maxWidth = TabLayout.class.getDeclaredField("requestedTabMaxWidth");
            maxWidth.setAccessible(true);
            maxWidth.set(tabs, width);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the field that receives the row id. The database helpers skip it when writing and when
     * defining columns, and loadFromDB fills it from column 0.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Primary {
    }

    /**
     * Gives the separator character for a String[] field. genContentValues and loadFromDB read it
     * for each such field, so every String[] field needs it.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Delim {
        char value();
    }

    /**
     * autoconvert public fields to database values
     * supported types: int, boolean, long, String, byte[], Integer[], String[] (with @Delim) and @Custom fields
     */
    public static ContentValues genContentValues(Object object, Class cls) {
        // Columns are named after the fields. The @Primary field is left out so the database
        // assigns the id. Any exception stops the loop, and the values gathered so far are
        // returned.
        ContentValues vals = new ContentValues();

        try {
            for (Field field : cls.getFields()) {
                if (field.getAnnotation(Primary.class) != null)
                    continue;

                // Booleans are stored as 1 or 0. Null strings and null byte arrays are stored as
                // "", and byte arrays as Base64 without line breaks.
                if (field.getType() == int.class)
                    vals.put(field.getName(), field.getInt(object));
                else if (field.getType() == boolean.class)
                    vals.put(field.getName(), field.getBoolean(object) ? 1 : 0);
                else if (field.getType() == String.class) {

                    String s = (String)field.get(object);
                    vals.put(field.getName(), s != null ? s : "");
                } else if (field.getType() == byte[].class) {
                    byte ar[] = (byte[]) field.get(object);
                    if (ar == null)
                        vals.put(field.getName(), "");
                    else
                        vals.put(field.getName(), Base64.encodeToString(ar, Base64.NO_WRAP));
                } else if (field.getType() == long.class)
                    vals.put(field.getName(), field.getLong(object));
                else if (field.getType() == Integer[].class) {
                    // Integers are joined with commas, so {1, 2, 3} gives "1,2,3". The trailing
                    // comma is deleted, and a null or empty array gives "".
                    Integer ar[] = (Integer[]) field.get(object);
                    StringBuilder str = new StringBuilder();
                    if (ar != null && ar.length > 0) {
                        for(int v : ar) {
                            str.append(v);
                            str.append(',');
                        }
                        str.deleteCharAt(str.length() - 1);
                    }
                    vals.put(field.getName(), str.toString());
                } else if (field.getType() == String[].class) {
                    String ar[] = (String[]) field.get(object);
                    StringBuilder str = new StringBuilder();
                    if (ar != null && ar.length > 0) {
                        // Elements are joined with the field's @Delim character. An element that
                        // contains that character is split apart again on load.
                        char delim = field.getAnnotation(Delim.class).value();
                        for(String v : ar) {
                            str.append(v);
                            str.append(delim);
                        }
                        str.deleteCharAt(str.length() - 1);
                    }
                    vals.put(field.getName(), str.toString());
                } else {
                    // Any other type needs @Custom. A new converter instance is created from the
                    // annotated class, and a null from toS leaves the column out of the values.
                    Custom cannot = field.getAnnotation(Custom.class);
                    if (cannot != null) {
                        String converted = ((CustomCvt) cannot.value().newInstance()).toS(field.get(object));
                        if(converted != null)
                            vals.put(field.getName(), converted);
                    } else
                        Log.d("genContentValues", "unknown type");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vals;
    }

    public static String[] genColumns(Class cls) {
        ArrayList<String> cols = new ArrayList<String>();

        try {
            cols.add("id");
            for(Field field : cls.getFields()) {
                if(field.getAnnotation(Primary.class) != null)
                    continue;

                cols.add(field.getName());
            }

            String ar[] = new String[cols.size()];
            cols.toArray(ar);
            return ar;
        } catch(Exception e) {}
        return null;
    }

    private static class customloaditem {
        Field field;
        String data;
        CustomCvt converter;

        final void load(Object object) throws Exception {
            Object val = converter.fromS(data, object);
            field.set(object, val);
        }
    }

    public static void loadFromDB(Object object, Class cls, Cursor cursor) {
        try {
            // The id is read as an int and widened to long. Field.set cannot narrow a boxed Long,
            // so the @Primary field must be a long.
            long id = cursor.getInt(0);
            int col = 1;
            ArrayList<customloaditem> custom = null;
            for(Field field : cls.getFields()) {
                if(field.getAnnotation(Primary.class) != null) {
                    field.set(object, id);
                    continue;
                }

                if (field.getType() == int.class)
                    field.set(object, cursor.getInt(col));
                else if (field.getType() == boolean.class)
                    field.set(object, cursor.getInt(col) != 0);
                else if (field.getType() == String.class)
                    field.set(object, cursor.getString(col));
                else if (field.getType() == long.class)
                    field.set(object, cursor.getLong(col));
                else if (field.getType() == byte[].class) {
                    // An empty string, which genContentValues writes for null, becomes null again;
                    // anything else is decoded from Base64.
                    String s = cursor.getString(col);

                    field.set(object, s.isEmpty() ? null : Base64.decode(s, Base64.DEFAULT));
                } else if (field.getType() == Integer[].class) {
                    String s = cursor.getString(col);
                    // StringTokenizer skips empty tokens, so "" gives an empty array, not null.
                    // Consecutive delimiters produce no empty elements.
                    StringTokenizer tok = new StringTokenizer(s, ",");
                    ArrayList<Integer> ar = new ArrayList<Integer>();

                    while (tok.hasMoreTokens()) {
                        String t = tok.nextToken();
                        ar.add(Integer.parseInt(t));
                    }

                    Integer ar2[] = new Integer[ar.size()];
                    ar.toArray(ar2);
                    field.set(object, ar2);
                } else if (field.getType() == String[].class) {
                    char delim = field.getAnnotation(Delim.class).value();
                    String s = cursor.getString(col);
                    // Splits on the same @Delim character used when writing, with the same
                    // skipping of empty tokens.
                    StringTokenizer tok = new StringTokenizer(s, delim + "");
                    ArrayList<String> ar = new ArrayList<String>();

                    while (tok.hasMoreTokens()) {
                        String t = tok.nextToken();
                        ar.add(t);
                    }

                    String ar2[] = new String[ar.size()];
                    ar.toArray(ar2);
                    field.set(object, ar2);
                } else {
                    // Custom conversions are only recorded here and applied after the loop.
                    Custom cannot = field.getAnnotation(Custom.class);
                    if (cannot != null) {
                        if(custom == null)
                            custom = new ArrayList<customloaditem>();

                        customloaditem ci = new customloaditem();
                        ci.field = field;
                        ci.data = cursor.getString(col);
                        ci.converter = (CustomCvt) cannot.value().newInstance();
                        custom.add(ci);
                    } else
                        Log.d("loadFromDB", "unknown type");
                }

                // Each non-primary field uses up one column, whether or not its type is known,
                // which keeps the index aligned with genColumns.
                col++;
            }

            // Custom fields are converted last, after every plain field is set.
            if(custom != null) {
                for(customloaditem ci : custom) {
                    ci.load(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String sqlCreateTableString(String name, Class cls) {
        StringBuilder str = new StringBuilder("create table ");

        str.append(name);
        str.append(" (id integer primary key autoincrement");

        try {
            for(Field field : cls.getFields()) {
                if(field.getAnnotation(Primary.class) != null)
                    continue;

                str.append(", ");
                str.append(field.getName());
                str.append(' ');
                if (field.getType() == int.class ||
                   field.getType() == boolean.class)
                    str.append("integer");
                else
                    str.append("text");

                if(field.getAnnotation(Custom.class) == null)
                    str.append(" not null");
            }
        } catch(Exception e) {}

        str.append(");");

        return str.toString();
    }

    /**
     * Returns the raw 16-byte MD5 of the UTF-8 bytes. Every Java platform must provide MD5, so a
     * missing algorithm is treated as impossible.
     */
    public static byte[] md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (Exception e) {
            throw new AssertionError();
        }
    }

    /**
     * Writes lower-case hex, two digits per byte. b & 255 maps negative bytes into 0..255, so -1
     * gives "ff" and 10 gives "0a" after padding.
     */
    public static String toHexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String s = Integer.toHexString(b & 255);

            while (s.length() < 2)
                s = "0" + s;

            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Returns the MD5 of the bytes as 32 lower-case hex characters.
     */
    public static String md5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);

            return toHexStr(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError();
        }
    }

    /**
     * Hashes a, then b and c when present, as one stream. c is encoded with the platform default
     * charset, unlike md5(String), which uses UTF-8.
     */
    public static String md5(byte[] a, byte[] b, String c) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(a);
            if (b != null)
                md.update(b);

            if (c != null)
                md.update(c.getBytes());

            return toHexStr(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError();
        }
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes upper-case hex, two table characters per byte: 0xAF gives "AF". This differs in case
     * from toHexStr.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads pairs of hex digits in either case back into bytes, so "0AFF" gives {10, -1}. The
     * length is expected to be even.
     */
    public static byte[] stringToBytes(String ba) {
        if (ba == null)
            return null;

        int len = ba.length();
        byte[] ret = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            ret[i / 2] = (byte) ((Character.digit(ba.charAt(i), 16) << 4)
                                 + Character.digit(ba.charAt(i + 1), 16));
        }
        return ret;
    }

    /**
     * A FIFO queue kept in a circular ArrayList. first is the next slot to pop and last is the
     * next slot to fill. At least one slot always stays free, so first == last means empty, and
     * push grows the list instead of overwriting.
     */
    public static class Que<T> {
        ArrayList<T> arr;
        int first, last;

        public Que() {
            arr = new ArrayList<T>();
            first = last = 0;
            // Starts with one null slot so push has somewhere to write.
            arr.add(null);
        }

        public final boolean empty() {
            return first == last;
        }

        /**
         * Writes at last and advances it. Reaching the end grows the list when first is 0 and
         * wraps last to 0 otherwise. If last then catches up with first, a null slot is inserted
         * at first and first moves up with the shifted elements, keeping the free slot. For
         * example, with first 1, last 0 and size 3, a push writes slot 0 and last becomes 1; the
         * insert then makes the size 4 and first 2.
         */
        public final void push(T el) {
            arr.set(last++, el);
            if (last == arr.size()) {
                if (first == 0)
                    arr.add(null);
                else
                    last = 0;
            }
            if (last == first) {
                arr.add(first, null);
                first++;
            }
        }

        /**
         * Counts across the wrap. With first 3, last 1 and 5 slots, the elements sit at 3, 4 and
         * 0, giving 5 - 3 + 1 = 3.
         */
        public final int size() {
            if (last > first)
                return last - first;
            if (first > last)
                return arr.size() - first + last;
            return 0;
        }

        /**
         * Drains the queue in FIFO order into a new list. Null elements are dropped, and both
         * indexes are reset to 0.
         */
        public final ArrayList<T> popAll() {
            ArrayList<T> a = new ArrayList<T>(size());
            while (first != last) {
                T el = arr.get(first);
                if (el != null)
                    a.add(el);
                arr.set(first, null);
                first++;
                if (first == arr.size())
                    first = 0;
            }

            first = last = 0;
            return a;
        }

        /**
         * Returns null when the queue is empty, so a pushed null cannot be told apart from an
         * empty queue. Popped slots are set to null, and the indexes reset to 0 once the queue
         * drains.
         */
        public final T pop() {
            if (first == last)
                return null;

            T el = arr.get(first);
            arr.set(first, null);
            first++;
            if (first == arr.size())
                first = 0;
            if (first == last)
                first = last = 0;

            return el;
        }
    }
    /**
     * Turns newlines into spaces, drops leading spaces and collapses each run of spaces into one,
     * so "  a\n\nb" becomes "a b". A single trailing space stays. When nothing was dropped or
     * replaced, s itself is returned.
     */
    public static String compactize(String s) {
        StringBuilder s1 = new StringBuilder();
        char lastch = 0;
        boolean b = true;
        int n = s.length();
        boolean comp = false;
        for(int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if(c == '\n') {
                c = ' ';
                comp = true;
            }
            // b is true until the first kept character, which is why leading spaces are skipped.
            if(c == ' ' && (lastch == ' ' || b)) {
                comp = true;
                continue;
            }

            b = false;
            lastch = c;
            s1.append(c);
        }

        return comp ? s1.toString() : s;
    }

    /**
     * Returns the raw offset in whole hours, without daylight saving. Integer division truncates,
     * so +5:30 gives 5.
     */
    public static int timeZoneOffset() {
        return new GregorianCalendar().getTimeZone().getRawOffset() / (60 * 60 * 1000);
    }

    /**
     * Copies the display name and MIME type of the source uri into values for a new MediaStore
     * image, then adds a relative path taken from path. On any failure the values gathered so far
     * are returned.
     */
    public static ContentValues getContentValuesURI(Uri uri, File path) {
        ContentValues cv = new ContentValues();
        try {
            String projection[] = {
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE
            };

            Cursor cursor = CoreApp.ca().getContentResolver().query(uri, projection, null, null, null);
            String displayName;
            try {
                cursor.moveToFirst();

                displayName = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                cv.put(MediaStore.Images.Media.MIME_TYPE,
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            } finally {
                cursor.close();
            }
            // displayName must be the last part of path, because getRelativePath cuts the path at
            // that name.
            addContentValuespath(cv, displayName, path);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cv;
    }

    /**
     * Returns the display name from the first row, or null when the query or the read fails.
     */
    public static String getFileNameFromURI(Uri uri) {
        try {
            String projection[] = {MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = CoreApp.ca().getContentResolver().query(uri, projection, null, null, null);
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                cursor.moveToFirst();
                String res = cursor.getString(columnIndex);
                return res;
            } finally {
                cursor.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets RELATIVE_PATH, the folder under which MediaStore files the image.
     */
    public static void addContentValuespath(ContentValues cv, String displayName, File selectedFile) {
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, getRelativePath(selectedFile, displayName));
    }

    /**
     * Opens a stream for writing an image at selectedFile. From Android Q on, it goes through
     * MediaStore: an existing image with the same display name and folder is reused, and otherwise
     * a new entry is inserted with contentType. Below Q the file is written directly. Returns null
     * on failure, and the caller closes the stream.
     */
    public static OutputStream createPictureFile(File selectedFile, String contentType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String displayName = selectedFile.getName();
                ContentResolver resolver = CoreApp.ca().getContentResolver();

                Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Images.Media.DISPLAY_NAME + " = ?",
                        new String[]{displayName}, null);

                try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);

                    // reuse an existing entry with the same name and folder
                    do {
                        String path = cursor.getString(pathColumn);
                        // Both sides go through path(), so a stored folder matches with or without
                        // a trailing separator.
                        if(path(path).equals(path(getRelativePath(selectedFile, displayName)))) {
                            int id = cursor.getInt(nameColumn);
                            return resolver.openOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id));
                        }
                    } while(cursor.moveToNext());
                }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.MIME_TYPE, contentType);
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                addContentValuespath(cv, displayName, selectedFile);
                return resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv));
            } else {
                return new FileOutputStream(selectedFile);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the content at input to output. From Android Q on, the copy into a new MediaStore
     * entry runs inside the callback given to permExtStorWrite. Below Q, output is written
     * directly.
     */
    public static void copyPictureFile(Uri input, File output) {
        try {
            ContentResolver resolver = CoreApp.ca().getContentResolver();
            InputStream inStream = resolver.openInputStream(input);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CoreApp.ca().permExtStorWrite(() -> {
                    try {
                        ContentValues cv = getContentValuesURI(input, output);

                        OutputStream outStream = resolver.openOutputStream(
                                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv));
                        IOUtils.copy(inStream, outStream);
                        outStream.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                FileOutputStream outStream = new FileOutputStream(output);
                IOUtils.copy(inStream, outStream);
                outStream.close();
            }
            inStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the absolute path from just after the separator before the pictures directory to just
     * before the separator before displayName. For "/storage/emulated/0/Pictures/App/x.png" and
     * "x.png" this gives "Pictures/App". The path must contain both parts.
     */
    public static String getRelativePath(File selectedFile, String displayName) {
        String fn = selectedFile.getAbsolutePath();
        return fn.substring(
                fn.indexOf(File.separator + Environment.DIRECTORY_PICTURES) + 1,
                fn.indexOf(File.separator + displayName));
    }

    /**
     * Reads the first item of the primary clip only when the clip declares text/plain. If the item
     * has no plain text, it is coerced to text. Returns null otherwise.
     */
    public static CharSequence readClipboardText() {
        CharSequence text = null;

        ClipboardManager manager = (ClipboardManager) CoreApp.ctx().getSystemService(Context.CLIPBOARD_SERVICE);

        if (manager.getPrimaryClip() != null
                && manager.getPrimaryClip().getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = manager.getPrimaryClip().getItemAt(0);
            if (item != null) {
                text = item.getText();
                if (text == null) {
                    text = item.coerceToText(CoreApp.ctx());
                }
            }
        }

        return text;
    }

    /**
     * Runs r once on an AsyncTask background thread, with no result and no callback.
     */
    public static void runBG(Runnable r) {
        new SimpleBGTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                r.run();
                return null;
            }
        }.execute();
    }

    public static interface CustomCvt {
        Object fromS(String s, Object object);

        String toS(Object object);
    }

    /**
     * Names the CustomCvt class for a field. The helpers create it with newInstance, so it needs
     * an accessible no-argument constructor.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Custom {
        Class value();
    }

    /**
     * Trims and lower-cases the text before matching Patterns.EMAIL_ADDRESS. Returns that
     * normalised form, or null if the input is empty or does not match.
     */
    public static final String getValidEmail(CharSequence emailstr) {
        if (isEmpty(emailstr))
            return null;

        String em = emailstr.toString().trim().toLowerCase();
        return Patterns.EMAIL_ADDRESS.matcher(em).matches() ? em : null;
    }

    /**
     * Returns day, month and four-digit year with no separators, eight characters in all.
     */
    public static String makeCurDate() {
        return DateFormat.format("ddMMyyyy", new Date()).toString();
    }

    /**
     * Page-indicator animation in which pimps[0] is the opaque marker and the other views are
     * faint dots. tx keeps each view's starting X, so the marker moves onto dot positions and a
     * dot it passes takes the slot left free.
     */
    public static class Pimper implements ViewPager2.PageTransformer {
        View[] pimps;
        float[] tx;

        /**
         * Records each view's starting X offset and gives each view a white rounded background, at
         * alpha 40 of 255 for every view except the first.
         */
        public Pimper(View... pims) {
            pimps = new View[pims.length];
            tx = new float[pims.length];

            for(int i = 0; i < pims.length; i++) {
                pimps[i] = pims[i];
                tx[i] = pims[i].getTranslationX();
                GradientDrawable circle = new GradientDrawable();
                circle.setCornerRadius(Consts.dp5);
                circle.setColor(0xFFFFFFFF);
                if(i > 0)
                    circle.setAlpha(40);
                pimps[i].setBackground(circle);
            }
        }

        /**
         * When settled at position 0, the marker sits at tx[curpage], and each dot up to curpage
         * is moved to the previous slot, tx[i - 1], taking the place the marker left. During a
         * swipe, the marker and dot nextpage swap places along an arc.
         */
        @Override
        public void transformPage(View view, float position) {
            int curpage = SimpleViewPager.getTransformingPage(view);
            if(curpage < 0)
                return;
            if(position == 0) {
                pimps[0].setTranslationX(tx[curpage]);
                for(int i = 1; i < pimps.length; i++) {
                    if(i <= curpage)
                        pimps[i].setTranslationX(tx[i - 1]);
                    else
                        pimps[i].setTranslationX(tx[i]);
                }
            }
            // Only the page leaving toward negative positions, with position in [-1, 0), drives
            // the motion, and only when a next slot exists.
            if(position >= 0 || position < -1 || curpage >= pimps.length || curpage + 1 >= tx.length)
                return;

            // Cosine easing: position 0 gives x = 0 and position -1 gives x = 1, with slow starts
            // and ends. At -0.5, x is 0.5, so with tx values 0 and 20 both views are at 10. The
            // marker is then offset by y = 10 and the dot by -10.
            final double scale = Math.PI * (position + 1);
            final float x = (float) (0.5f * (1.0f + Math.cos(scale)));

            final int nextpage = curpage + 1;
            pimps[0].setTranslationX(lerpFloat(tx[curpage], tx[nextpage], x));

            pimps[nextpage].setTranslationX(lerpFloat(tx[nextpage],  tx[curpage], x));

            float y = (float)(0.5f * Math.abs(tx[curpage] - tx[nextpage]) * Math.sin(scale));
            pimps[0].setTranslationY(y);
            pimps[nextpage].setTranslationY(-y);
        }
    }

    /**
     * t = 0 gives a, and t = 1 gives b.
     */
    public static float lerpFloat(float a, float b, float t) {
        return a * (1.0f - t) + b * t;
    }

    public static String notNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Encodes str off the main thread. onres receives the bitmap, or null if encoding failed, from
     * onPostExecute on the main thread.
     */
    public static void generateQR(int size, String str, Interfaces.BitmapResult onres) {
        new MakeQR(size, str, onres).execute();
    }

    private static class MakeQR extends AsyncTask<Void, Void, Bitmap> {
        int size;
        String str;
        Interfaces.BitmapResult onres;

        MakeQR(int size1, String str1, Interfaces.BitmapResult onres1) {
            size = size1;
            str = str1;
            onres = onres1;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return encodeAsBitmap(size, str);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onres.rslt(bitmap);
        }
    }

    /**
     * Encodes a QR code of the requested size with a zero margin into black and white ARGB pixels,
     * row by row. The bitmap takes the matrix's own width and height. Returns null if encoding
     * throws.
     */
    private static Bitmap encodeAsBitmap(int size, String str) {
        BitMatrix result;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);

            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, size, size, hints);
        } catch (Exception e) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Returns the drawable's own bitmap for a BitmapDrawable. Otherwise it draws into a new bitmap
     * sized by the current bounds, or by the intrinsic size when the bounds are empty. The
     * drawable's bounds are left set to the bitmap's size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        int w = !drawable.getBounds().isEmpty() ? drawable.getBounds().width() : drawable.getIntrinsicWidth();
        int h = !drawable.getBounds().isEmpty() ? drawable.getBounds().height() : drawable.getIntrinsicHeight();
        // at least 1x1 when the drawable has no size
        Bitmap bitmap = Bitmap.createBitmap(w > 0 ? w : 1, h > 0 ? h : 1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Base type for runBG's anonymous task, fixing all three AsyncTask types to Void.
     */
    abstract static class SimpleBGTask extends AsyncTask<Void, Void, Void> {

    }
}
