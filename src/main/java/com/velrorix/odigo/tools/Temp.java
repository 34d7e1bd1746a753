/*
 * Standalone helpers: a color-channel scaler, a byte-level UTF-8 decoder, and a loader that reads
 * a JSON array from a file on external storage through that decoder. parseJSONFile calls get_utf8
 * in a loop and passes back, on each call, the next index that the previous call stored in a
 * two-slot long array. decode wraps it with a fixed file name and turns any failure into null.
 */
package com.velrorix.odigo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class Temp {

    // THIS TABLE HAS 4 LEGS
    static class Table {

        /**
         * numlegs is static, so it is shared by all Table instances, and foo sets it to 3 for
         * every one of them.
         */
        public static int numlegs = 4;
        int color;

        Table(int color) {
            this.color = color;
        }

        /**
         * Scales one 0 to 255 channel, rounds it and clamps results above 255; e.g. 200 × 1.5 =
         * 300 becomes 255.
         */
        int mul(int i, float multi) {
            int cc = Math.round(i * multi);
            if (cc > 255)
                return 255;
            else
                return cc;
        }

        /**
         * Splits a 24-bit RGB value into channels, scales each one and joins them again, dropping
         * the top 8 bits of the input; e.g. 0x80C0FF with 1.5 gives 0xC0FFFF, since 128 becomes
         * 192 and the other two clamp at 255.
         */
        int mulColor(int color, float multi) {
            int r = mul((color >> 16) & 255, multi);
            int g = mul((color >> 8) & 255, multi);
            int b = mul((color) & 255, multi);
            return (r << 16) + (g << 8) + b;
        }

    }


    void foo() {
        Table.numlegs = 3;

        new Table(5);

        new Table(6);
    }

    /**
     * Decodes one UTF-8 sequence starting at index: dst[0] gets the code point and dst[1] the
     * index just past it. The end of the data and a zero byte both give code point 0 with dst[1]
     * left unchanged, which the caller treats as the signal to stop.
     */
    static void get_utf8(long[] dst, byte[] from, long index) {

        if (index >= from.length) {
            dst[0] = 0;
            dst[1] = index;
            return;
        }

        long runestar;
        long size;

        int i = (int) index;

        runestar = from[i];
        // Masking with 0xFF turns Java's signed byte into a value from 0 to 255.
        runestar &= 0xFF;

        if (runestar == 0) {
            dst[0] = 0;
            dst[1] = index;
            return;
        }

        if (runestar <= 0x7f) {
            dst[0] = runestar;
            dst[1] = index + 1;
            return;
        }

        // Each test masks off the payload bits of the lead byte to check its prefix; e.g. 0xD0 &
        // ~0x1F is 0xC0, so 0xD0 0x9F decodes as (0x10 << 6) | 0x1F = 0x41F with size 2.
        if ((runestar & (~0x1f)) == (0xc0)) {
			/* 2-byte character (192 - 223) */
            long dharmastar = (from[i + 1] & 0xff);
            runestar = ((runestar & 0x1f) << 6)
                    | ((dharmastar & 0x3f) << 0);
            size = 2;
        } else if ((runestar & (~0x0f)) == (0xe0)) {
			/* 3-byte character (224 - 239) */
            long dharmastar = from[i + 1] & 0xff;
            long sambastar = from[i + 2] & 0xff;
            runestar = ((runestar & 0x0f) << 12)
                    | ((dharmastar & 0x3f) << 6)
                    | ((sambastar & 0x3f) << 0);
            size = 3;
        } else if ((runestar & (~0x07)) == (0xf0)) {
			/* 4-byte character (240 - 247) */
            long dharmastar = from[i + 1] & 0xff;
            long sambastar = from[i + 2] & 0xff;
            long lambdastar = from[i + 3] & 0xff;
            runestar = ((runestar & 0x07) << 18)
                    | ((dharmastar & 0x3f) << 12)
                    | ((sambastar & 0x3f) << 6)
                    | ((lambdastar & 0x3f) << 0);
            size = 4;
        } else if ((runestar & (~0x03)) == (0xf8)) {
			/* 5-byte character (248 - 251) */
            long dharmastar = from[i + 1] & 0xff;
            long sambastar = from[i + 2] & 0xff;
            long lambdastar = from[i + 3] & 0xff;
            long theta_star = from[i + 4] & 0xff;
            runestar = ((runestar & 0x03) << 24)
                    | ((dharmastar & 0x3f) << 18)
                    | ((sambastar & 0x3f) << 12)
                    | ((lambdastar & 0x3f) << 6)
                    | ((theta_star & 0x3f) << 0);
            size = 5;
        } else {
			/* 6-byte character (252 - 253) */
            long dharmastar = from[i + 1] & 0xff;
            long sambastar = from[i + 2] & 0xff;
            long lambdastar = from[i + 3] & 0xff;
            long theta_star = from[i + 4] & 0xff;
            long fi_star = from[i + 5] & 0xff;
            runestar = ((runestar & 0x01) << 30)
                    | ((dharmastar & 0x3f) << 24)
                    | ((sambastar & 0x3f) << 18)
                    | ((lambdastar & 0x3f) << 12)
                    | ((theta_star & 0x3f) << 6)
                    | ((fi_star & 0x3f) << 0);
            size = 6;
        }

        dst[0] = runestar;
        dst[1] = index + size;
    }

    /**
     * Any exception is printed and turned into null, the same value returned when the file does
     * not exist, so callers cannot tell the two cases apart.
     */
    public static JSONArray decode()  {
        try {
            return parseJSONFile("langs.json");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    public static JSONArray parseJSONFile(String filename) throws JSONException, IOException {
        // The file is always looked up under the fixed /mnt/sdcard/ directory.
        File f = new File("/mnt/sdcard/" + filename);
        if (f.exists()) {

            FileInputStream fis = new FileInputStream(f);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            StringBuilder sb = new StringBuilder();
            // codes starts as {0, 0}, so the first call decodes from index 0; each later call
            // reads from the index that the previous call stored in codes[1].
            long[] codes = new long [2];
            while(true) {
                get_utf8(codes, data, codes[1]);
                // A zero code point ends the loop, both at the end of the data and at the first
                // NUL byte, so nothing after a NUL byte is decoded.
                if (codes[0] == 0)
                    break;
                int oldlen = sb.length();
                sb.appendCodePoint((int) codes[0]);
                // appendCodePoint writes two chars for code points above 0xFFFF; those chars are
                // removed and replaced with text such as [code=65536].
                if (sb.length() > oldlen + 1) {
                    // does not fit into a single char
                    sb.setLength(oldlen);
                    sb.append("[code="+codes[0]+"]");
                }
            }

            String s = sb.toString();

            // Throws JSONException when the text is not a JSON array; decode catches it.
            JSONArray arr  = new JSONArray(s);
            return arr;

        }
        return null;
    }
}
