/*
 * Compares the current clock with times given as text, in either of two formats.
 */
package cn.m4399.recharge.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are Unix seconds or "yyyy-MM-dd HH:mm:ss" texts.
 */
public class FtnnTimeUtils {

    public static String formatDate(int seconds) {
        // Multiplying by 1000L widens to long first, so large second counts do not overflow int.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
    }

    public static boolean between(String start, String end) {
        long now = System.currentTimeMillis();
        return now >= toMillis(start) && now <= toMillis(end);
    }

    public static boolean after(String start) {
        return System.currentTimeMillis() >= toMillis(start);
    }

    /**
     * Unix seconds are tried first, for example "60" gives 60000; then the date-time text in the
     * default time zone. Text matching neither gives Long.MAX_VALUE, so between and after return
     * false; time must not be null.
     */
    private static long toMillis(String time) {
        try {
            return Long.parseLong(time.trim()) * 1000L;
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time.trim()).getTime();
            } catch (ParseException pe) {
                return Long.MAX_VALUE;
            }
        }
    }
}
