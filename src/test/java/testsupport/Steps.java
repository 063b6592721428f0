package testsupport;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting on the main looper, and playing the browser against the stand-in server. */
public final class Steps {
    /** Runs the main looper until the condition holds (15 s at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms and fails with "timed out" after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** GET (or POST of the form) as a browser would; with a location holder, a redirect is kept there, not followed. */
    public static String http(String url, String form, String[] location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With a holder, redirects stay unfollowed so their Location header can be read.
        c.setInstanceFollowRedirects(location == null);
        if (form != null) {
            // Writing a body turns this HttpURLConnection request from a GET into a POST.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
        }
        // Reading a header sends the request if it has not gone yet.
        if (location != null) location[0] = c.getHeaderField("Location");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // getInputStream throws on 4xx and 5xx, so those bodies are read from the error stream,
        // which can be null.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) { if (in != null) in.transferTo(b); }
        return b.toString("UTF-8");
    }

    /** The stand-in's newest pay order, or null when there is none. */
    public static JSONObject lastOrder() throws Exception {
        JSONArray orders = new JSONObject(StubServer.admin("state")).getJSONObject("pay").getJSONArray("orders");
        return orders.length() == 0 ? null : orders.getJSONObject(orders.length() - 1);
    }

    /** Waits for the pay page dialog and gives its web view. */
    public static WebView payWebView(FragmentActivity page) throws Exception {
        await(() -> page.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null);
        return (WebView) page.getSupportFragmentManager().findFragmentByTag("PayWebDialog").getView()
                .findViewById(FtnnRes.RId("pay_webview"));
    }

    /** Plays the browser: waits for the pay page the dialog opened, sets the newest order's state when one is given, and follows the page's result link. */
    public static void browseToResult(FragmentActivity page, String state) throws Exception {
        WebView web = payWebView(page);
        // The state is set before the page is fetched, because the page builds its result link
        // from the order's state at that moment.
        if (state != null) StubServer.admin("pay?order=" + lastOrder().getString("order") + "&state=" + state);
        // The shadow web view only records the URL, so the page is fetched here instead.
        String link = find("id=\"result\" href=\"([^\"]+)\"", http(shadowOf(web).getLastLoadedUrl(), null, null));
        // "&amp;" in the href becomes "&" again; calling onPageStarted stands in for the
        // navigation, so the client sees the result URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, link.replace("&amp;", "&"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the stand-in received requests on the path, each of them over https. */
    public static boolean overHttps(String path) {
        String got = StubServer.admin("received?path=" + path);
        // False when no request came, or when any one of them came over plain http.
        return got.contains("\"scheme\":\"https\"") && !got.contains("\"scheme\":\"http\"");
    }

    /** The first group of the pattern in the text, which must be there. */
    public static String find(String regex, String text) {
        // DOTALL lets the pattern span line breaks in the page.
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }
}
