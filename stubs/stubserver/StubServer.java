// Stand-in for the game's outside servers (pay server, platform openapi, RetrieveUser server): one separate
// JVM on 127.0.0.1:80/443 (hosts under .example, routed by Host header) and :8088 (RetrieveUser), plus the
// launcher tests call (ensureRunning) and the admin URLs /__stub/... through which tests act on it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int RETRIEVE_PORT = 8088;
    private static final List<Object> received = new ArrayList<>();

    /** One request: host without port, path, query + form fields, and the reply helpers. */
    public static final class Req {
        public final HttpExchange ex;
        public final String host, method, path, body;
        public final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) parseForm(body, params);
        }

        public String p(String name) { return params.getOrDefault(name, ""); }

        public String cookie(String name) {
            for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String part : c.split(";\\s*"))
                    if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
            return null;
        }

        public void send(int status, String type, byte[] data) throws Exception {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(data); }
        }

        public void json(Object o) throws Exception { send(200, "application/json; charset=utf-8", bytes(Json.write(o))); }

        public void html(String page) throws Exception { send(200, "text/html; charset=utf-8", bytes(page)); }
    }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("stub.dir", "target");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        HttpServer retrieve = HttpServer.create(new InetSocketAddress("127.0.0.1", RETRIEVE_PORT), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "tls/stub-server.p12"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {retrieve, https, http}) {
            s.createContext("/", ex -> dispatch(ex, s == retrieve));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        System.out.println("stub server ready, dir " + dir);
    }

    private static void dispatch(HttpExchange ex, boolean retrievePort) {
        try {
            Req r = new Req(ex);
            synchronized (StubServer.class) {
                if (r.path.startsWith("/__stub/")) { admin(r); return; }
                Map<String, Object> log = new LinkedHashMap<>();
                log.put("host", retrievePort ? "127.0.0.1:" + RETRIEVE_PORT : r.host);
                log.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
                log.put("method", r.method);
                log.put("path", r.path);
                log.put("params", new LinkedHashMap<>(r.params));
                received.add(log);
                if (received.size() > 2000) received.remove(0);
                boolean done = retrievePort ? RetrieveUserServer.handle(r)
                        : PayServer.HOSTS.contains(r.host) ? PayServer.handle(r)
                        : PlatformServer.HOSTS.contains(r.host) && PlatformServer.handle(r);
                if (!done) r.send(404, "text/plain", bytes("no such page on the stand-in: " + r.host + r.path));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Admin URLs: the only way tests change the servers' state or read what they received. */
    private static void admin(Req r) throws Exception {
        String cmd = r.path.substring("/__stub/".length());
        switch (cmd) {
            case "ping": r.json(Map.of("dir", System.getProperty("stub.dir", ""))); return;
            case "received":
                List<Object> out = new ArrayList<>();
                for (Object o : received) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    if (String.valueOf(m.get("host")).contains(r.p("host")) && String.valueOf(m.get("path")).contains(r.p("path")))
                        out.add(o);
                }
                r.json(out);
                return;
            case "state":
                r.json(Map.of("pay", PayServer.state(), "platform", PlatformServer.state(), "retrieve", RetrieveUserServer.state()));
                return;
            case "reset":
                received.clear();
                PayServer.reset();
                PlatformServer.reset();
                RetrieveUserServer.reset();
                r.json(Map.of("reset", true));
                return;
            default:
                if (!PayServer.admin(cmd, r) && !PlatformServer.admin(cmd, r) && !RetrieveUserServer.admin(cmd, r))
                    r.send(404, "text/plain", bytes("unknown admin command " + cmd));
        }
    }

    // ---- test side ----

    /** Calls an admin URL (e.g. "pay?order=X") and returns the reply body. */
    public static String admin(String commandAndQuery) { return call("/__stub/" + commandAndQuery, null); }

    /** Posts a body to an admin URL (e.g. "paycon" with a pay config). */
    public static String admin(String command, String body) { return call("/__stub/" + command, body); }

    private static String call(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2000);
            c.setReadTimeout(10000);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(bytes(body)); }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null) try (in) { in.transferTo(b); }
            return b.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the server as a child JVM unless it already answers; the flag lives in a System property because
     * Robolectric sandboxes reload this class. A server of another build dir is waited out (it ends with its JVM).
     */
    public static synchronized void ensureRunning() {
        if ("1".equals(System.getProperty("stub.running"))) return;
        String dir = System.getProperty("stub.dir", new File("target").getAbsolutePath());
        String own = Json.write(Map.of("dir", dir));
        String ping = admin("ping");
        for (long end = System.currentTimeMillis() + 600_000; ping != null && !ping.equals(own); ping = admin("ping")) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("another stub server keeps running: " + ping);
            if (end - System.currentTimeMillis() > 598_000) System.err.println("waiting for the stub server of another build to end: " + ping);
            sleep(2000);
        }
        if (ping == null) {
            try {
                File log = new File(dir, "stub-server.log");
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstub.dir=" + dir,
                        "-cp", new File(dir, "classes").getPath(), StubServer.class.getName())
                        .redirectErrorStream(true).redirectOutput(log).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                for (long end = System.currentTimeMillis() + 20_000; !own.equals(ping = admin("ping")); sleep(100))
                    if (!p.isAlive() && ping != null) { ensureRunning(); return; } // another build took the ports first: wait again
                    else if (!p.isAlive() || System.currentTimeMillis() > end)
                        throw new IllegalStateException("stub server did not start, see " + log);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("stub.running", "1");
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
