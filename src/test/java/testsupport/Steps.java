package testsupport;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting on the main looper, and playing the browser against the stand-in server. */
public final class Steps {
    /** Runs the main looper until the condition holds (15 s at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** GET (or POST of the form) as a browser would; with a location holder, a redirect is kept there, not followed. */
    public static String http(String url, String form, String[] location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(location == null);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
        }
        if (location != null) location[0] = c.getHeaderField("Location");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) { if (in != null) in.transferTo(b); }
        return b.toString("UTF-8");
    }

    /** The first group of the pattern in the text, which must be there. */
    public static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }
}
