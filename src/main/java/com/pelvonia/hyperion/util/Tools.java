/*
 * Static helpers for dotted key paths into nested maps, path-string parsing, bounded string
 * replacement, color formatting, a reversible byte-shifting transform wrapped in Base64, lenient
 * JSON reads, bitmap drawing and null-safe string equality. The only state is the two constant
 * byte arrays read by ed.
 */
package com.pelvonia.hyperion.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools
{
    /**
     * Descends one map per dot-separated key: "a.b" on {a={b=1}} gives 1. It returns null when an
     * intermediate value is not a map. An empty path throws NoSuchElementException from the
     * tokenizer.
     */
    public static Object getKeyPath(Map<String, Object> object, String keyPath)
    {
        Object value;
        StringTokenizer tokens = new StringTokenizer(keyPath, ".");
        while (true) {
            value = object.get(tokens.nextToken());
            if (!tokens.hasMoreTokens()) { return value; }
            if (!(value instanceof Map<?, ?>)) { return null; }
            object = (Map<String, Object>) value;
        }
    }

    /**
     * Creates a HashMap for each missing intermediate key and overwrites any intermediate value
     * that is not a map, so the final put always happens: "a.b" on an empty map leaves
     * {a={b=value}}.
     */
    public static void putKeyPath(Map<String, Object> object, String keyPath, Object value)
    {
        StringTokenizer tokens = new StringTokenizer(keyPath, ".");
        while (true) {
            String key = tokens.nextToken();
            if (!tokens.hasMoreTokens()) {
                object.put(key, value);
                break;
            }else{
                Object subobject = object.get(key);
                if(!(subobject instanceof Map<?, ?>)){
                    subobject = new HashMap<String, Object>();
                    object.put(key, subobject);
                }
                object = (Map<String, Object>) subobject;
            }
        }
    }

    public static String getPathExtension(String path)
    {
        int index = path.lastIndexOf('.');
        return index == -1 ? "" : path.substring(index + 1);
    }

    /**
     * With no slash, lastIndexOf gives -1 and the whole path comes back; a trailing slash gives an
     * empty string.
     */
    public static String getLastPathComponent(String path)
    {
        int index = path.lastIndexOf('/');
        return path.substring(index + 1);
    }

    public static void replaceOccurrencesOfString(StringBuilder builder, int start, int end,
            String target, String new_string)
    {
        int target_length = target.length();
        int new_string_length = new_string.length();
        int i = start;
        while (true) {
            // A match counts only if it ends at or before end. After each replacement, end shifts
            // by the length difference and the search resumes past the inserted text. So "aXbX"
            // with X to YY over 0..4 becomes "aYYbX" (end 5, i 3), then "aYYbYY".
            if ((i = builder.indexOf(target, i)) == -1 || i + target_length > end) { return; }
            builder.replace(i, i + target_length, new_string);
            end += new_string_length - target_length;
            i += new_string_length;
        }
    }

    public static String getColorString(int color)
    {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // A zero alpha is dropped from the output: 0x00336699 gives "#336699", while 0xFF336699
        // gives "#FF336699".
        if (a == 0) {
            return String.format("#%02X%02X%02X", r, g, b);
        }else{
            return String.format("#%02X%02X%02X%02X", a, r, g, b);
        }
    }

    private static final byte[] KEY = "YOUR_CIPHER_KEY".getBytes();
    private static final byte[] WEIGHTS =
    { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * A positive fowarding adds shifts to the UTF-8 bytes and returns them in URL-safe Base64.
     * Otherwise the input is Base64-decoded, the same shifts are subtracted and the result is read
     * as UTF-8. Any failure prints a stack trace and returns null.
     */
    public static String ed(String source, int fowarding)
    {
        if (source == null) { return null; }
        try {
            byte[] chars;
            if (fowarding > 0) {
                chars = source.getBytes("utf-8");
            } else {
                chars = Base64.decode(source, Base64.URL_SAFE);
            }
            for (int i = 0, k = 0, w = 0; i < chars.length; k++, w++, i++) {
                if (k >= KEY.length) {
                    k = 0;
                }
                if (w >= WEIGHTS.length) {
                    w = 0;
                }
                // The shift uses KEY and WEIGHTS, each indexed cyclically, and the byte count,
                // which is equal on both sides because Base64 round-trips it; byte arithmetic
                // wraps, so subtraction restores the input.
                int diff = KEY[k] + WEIGHTS[w] + (chars.length - (k + 1)) * (chars.length - (w + 1));
                if (fowarding > 0) {
                    chars[i] += diff;
                } else {
                    chars[i] -= diff;
                }
            }
            if (fowarding > 0) {
                return Base64.encodeToString(chars, Base64.URL_SAFE);
            } else {
                return new String(chars, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the json value for key in json object. This function doesn't throw exception.
     * When no mapping for key is found, it returns null.
     */
    public static String getJSONString(JSONObject object, String key)
    {
        if(object == null){ return null;}
        if(!object.has(key)){ return null;}
        try{
            return object.getString(key);
        }catch(JSONException e){
            return null;
        }
    }

    public static void drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint)
    {
        // From Ice Cream Sandwich on, a null source is replaced by a rectangle covering the whole
        // bitmap; on older versions null is passed to Canvas unchanged.
        if (src == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equals(String a, String b)
    {
        return (a == null && b == null) || (a != null && a.equals(b));
    }
}
