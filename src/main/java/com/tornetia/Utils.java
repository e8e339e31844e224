/*
 * Provides stateless static helpers that load a raw resource as text, switch which child of a
 * layout is visible, scroll list views, format timestamps and produce lowercase MD5 hex digests.
 * Failures are mostly swallowed: the resource loader and md5 return null, the device id lookup
 * falls back to its initial empty value, and the list scroll prints the stack trace and goes on.
 */
package com.tornetia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Static utility methods that don't deserve to have its own class.
 */
public final class Utils {

    /**
     * One day in milliseconds (86,400,000); stampToString2 compares a stamp's age against this and
     * against WEEK.
     */
    static private final long DAY = 86400 * 1000L;
    static private final long WEEK = 7 * DAY;

    /**
     * Lookup table that toHexString indexes with a nibble value from 0 to 15.
     */
    static private final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Reads the whole raw resource into a growing char buffer and returns it as a String, or null
     * if opening or reading throws; the reader is closed in every case.
     */
    public static String loadResourceAsString(Context context, int id) {
        Reader reader = null;
        try {
            reader = new InputStreamReader(context.getResources().openRawResource(id));
            char buf[] = new char[4096];
            int pos = 0;
            int r;
            // The buffer is doubled as soon as it fills, so each read always has at least one free
            // slot; a return of -1 at end of stream ends the loop.
            while ((r = reader.read(buf, pos, buf.length - pos)) > 0) {
                pos += r;
                // Example: a 5000-char resource fills the first 4096 slots, the buffer grows to
                // 8192, and the remaining 904 chars land after the first 4096.
                if (pos >= buf.length) {
                    // need to expand
                    char tmp[] = new char[buf.length * 2];
                    System.arraycopy(buf, 0, tmp, 0, buf.length);
                    buf = tmp;
                }
            }
            return new String(buf, 0, pos);
        }
        catch (Exception ignore) {
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignore) { }
            }
        }
        return null;
    }

    /**
     * Makes the view with this id visible and sets every sibling under the same parent to GONE;
     * nothing changes if the id is not found or the view has no parent.
     */
    public static void showScreen(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null) {
            ViewGroup  parent = (ViewGroup) view.getParent();
            if (parent != null) {
                for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                    view = parent.getChildAt(i);
                    view.setVisibility(view.getId() == id ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    public static void listViewScrollTo(ListView lv, int pos) {
        // setSelection jumps at once, so the position is reached even when the smooth scroll below
        // is unavailable or fails.
        lv.setSelection(pos);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // smoothScrollToPosition exists since API level 8, so it is called by reflection
            try {
                Method scrollToMethod = lv.getClass().getMethod("smoothScrollToPosition", Integer.TYPE);
                scrollToMethod.invoke(lv, pos);
            }
            catch (Exception ex) {
                // A reflection failure is only printed; the jump from setSelection stays in
                // effect.
                ex.printStackTrace();
            }
        }
    }

    public static boolean isVoipDestination(String text) {
        // True when the fourth character is a colon: "sip:100" gives true, while "+123", a shorter
        // string or null gives false.
        return text != null && text.length() >= 4 && text.charAt(3) == ':';
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or the initial empty string if the lookup throws.
     */
    public static String getUniqDeviceId(Context c) {
        String deviceId = "";

        try {
            // get device id
            deviceId = android.provider.Settings.Secure.getString(c.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
        }
        return deviceId;
    }

    public static String stampToString(long stamp) {
        // Zero or negative stamps mean no time and yield an empty string.
        if (stamp <= 0) return "";

        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return df.format(new Date(stamp));
    }

    public static String stampToString2(long stamp) {
        if (stamp <= 0) return "";

        long dt = System.currentTimeMillis() - stamp;
        Date date = new Date(stamp);
        DateFormat df;
        // The format depends on age: under a day shows time only, under seven days shows date and
        // time, and anything older shows date only. A stamp in the future gives a negative age, so
        // it also shows time only.
        if (dt < DAY) {
            df = DateFormat.getTimeInstance(DateFormat.SHORT);  // show time only
        }
        else if (dt < WEEK) {
            df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);  // show date and time
        }
        else {
            df = DateFormat.getDateInstance(DateFormat.SHORT);  // show date only
        }
        return df.format(stamp);
    }

    public static String md5(String plainText)
    {
        String digestText = null;
        try {
            MessageDigest digest = createDigest();
            // getBytes uses the platform default charset. Any exception, including the one a null
            // input causes, leaves digestText null.
            byte[] digestBytes = digest.digest(plainText.getBytes());
            digestText = toHexString(digestBytes);
        }
        catch (Exception e) {
        }
        return digestText;
    }

    static private MessageDigest createDigest() throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("MD5");
    }

    private static String toHexString(byte buf[])
    {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++) {
            // Masking with 0xff removes sign extension, so byte -1 becomes 255 and is written
            // "ff"; two chars per byte make a 16-byte MD5 digest into 32 chars.
            int byteToInt = buf[i] & 0xff;
            strbuf
                .append(HEX_DIGITS.charAt(byteToInt >>> 4))
                .append(HEX_DIGITS.charAt(byteToInt & 0xf));
        }
        return strbuf.toString();
    }
}
