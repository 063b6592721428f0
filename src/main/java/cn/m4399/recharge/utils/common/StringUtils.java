package cn.m4399.recharge.utils.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int str2Int(String s, int def) {
        // Null, blank or out-of-range text gives def; trim's NullPointerException and
        // NumberFormatException are both RuntimeExceptions.
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static long str2Long(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double str2Double(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String strToMd5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether money is one of the values or inside one of the ranges of a list like "10,50-200". */
    public static boolean match(String money, String allowList) {
        // Negative or non-numeric money is never allowed. For example, "10,50-200" accepts 10 and
        // 75 but not 30.
        long m = str2Long(money, -1);
        if (m < 0 || allowList == null)
            return false;
        for (String part : allowList.split(",")) {
            String[] r = part.split("-");
            // A bound that doesn't parse becomes -1. A part with a negative min is skipped, and a
            // bad max leaves that range empty.
            long min = str2Long(r[0], -1), max = r.length > 1 ? str2Long(r[1], -1) : min;
            if (m >= min && m <= max && min >= 0)
                return true;
        }
        return false;
    }

    public static boolean hasKeyword(String text, String keyword) {
        return text != null && keyword != null && text.contains(keyword);
    }

    /** The text between the first match of beginRegex and the next match of endRegex, or "". */
    public static String extractSubstring(String src, String beginRegex, String endRegex) {
        if (src == null)
            return "";
        // beginRegex and endRegex are regex patterns, so literal delimiters need quoting. The lazy
        // (.*?) stops at the first end match and does not cross line breaks.
        Matcher m = Pattern.compile(beginRegex + "(.*?)" + endRegex).matcher(src);
        return m.find() ? m.group(1) : "";
    }

    /** Index of the sum nearest to money (the first on a tie); 0 when none is a number. */
    public static int findMatchestSum(String money, String[] sums) {
        // Unparseable money counts as 0, and negative or non-numeric sums are skipped. With money
        // "60" and sums {"50","100","70"}, 50 and 70 are both 10 away, so the result is 0.
        long m = str2Long(money, 0);
        int index = 0;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < sums.length; i++) {
            long v = str2Long(sums[i], -1);
            if (v >= 0 && Math.abs(v - m) < best) {
                best = Math.abs(v - m);
                index = i;
            }
        }
        return index;
    }

    /** Formats fmt with value and applies the styles to the value's place in the result. */
    public static SpannableStringBuilder sectionFormat(String value, String fmt, CharacterStyle... styles) {
        SpannableStringBuilder sb = new SpannableStringBuilder(String.format(fmt, value));
        // The span starts where the first '%' sits in fmt. That is only right when nothing before
        // the placeholder changes length during formatting. A null value gets no span.
        int start = fmt.indexOf('%');
        if (start >= 0 && value != null) {
            for (CharacterStyle style : styles)
                sb.setSpan(style, start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** Half-width punctuation and spaces to their full-width forms. */
    public static String pucToSBC(String s) {
        if (s == null)
            return null;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ')
                c[i] = '\u3000';
            else if (c[i] > 32 && c[i] < 127 && !Character.isLetterOrDigit(c[i]))
                c[i] = (char) (c[i] + 65248);
        }
        return new String(c);
    }
}
