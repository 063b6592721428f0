// Stand-in for the platform server (openapi on the hosts below): the game's config (game-conf), sign-in
// (oauth, the login page on ptlogin, oauth-callback, oauth-getInfoByRefresh, oauth-migrate, oauth-out), pay tokens
// (pay.html), the update check, statistics (collect), the user centre (new-message check, message and complaint
// list, complaint add, bind phone, change password). A sign-in stand-in: its accounts are
// made-up test players with made-up passwords; it issues and checks states, codes and tokens and ends them on logout.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlatformServer {
    static final Set<String> HOSTS = Set.of("m.sdkapi.example", "m.api.example", "api.example", "m.gameapi.example",
            "m.gamesdk.example", "ptlogin.example");
    static final String CALLBACK = "https://m.gameapi.example/openapi/oauth-callback.html";
    private static final SecureRandom random = new SecureRandom();

    private static Map<String, Object> config;
    private static final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> logins = new LinkedHashMap<>();
    private static final Map<String, String> authCodes = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> payTokens = new LinkedHashMap<>();
    private static final List<Object> collected = new ArrayList<>();
    private static final List<Map<String, Object>> complaints = new ArrayList<>(), messages = new ArrayList<>();
    private static final Map<String, String[]> tickets = new LinkedHashMap<>();
    private static Map<String, Object> upgrade;
    private static byte[] upgradeApk, patch;
    private static String patchBase, release;
    private static final Set<String> bare = new HashSet<>();
    private static int uidSeq;

    static { reset(); }

    static void reset() {
        config = defaultConfig();
        accounts.clear();
        sessions.clear();
        logins.clear();
        authCodes.clear();
        payTokens.clear();
        collected.clear();
        complaints.clear();
        messages.clear();
        tickets.clear();
        upgrade = null;
        upgradeApk = null;
        release = "";
        bare.clear();
        patch = null;
        uidSeq = 10000;
        addAccount("player1", "pass-one", "Player One", "4399");
        addAccount("player2", "pass-two", "Player Two", "4399");
    }

    static Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> users = new LinkedHashMap<>();
        accounts.forEach((k, v) -> users.put(k, Map.of("uid", v.get("uid"), "nick", v.get("nick"), "phone", v.get("phone"))));
        m.put("accounts", users);
        m.put("sessions", new ArrayList<>(sessions.values()));
        m.put("pay_tokens", new ArrayList<>(payTokens.values()));
        m.put("collected", new ArrayList<>(collected));
        m.put("complaints", new ArrayList<>(complaints));
        m.put("messages", new ArrayList<>(messages));
        return m;
    }

    /** platform-account?user=&password=&nick=&type=, platform-session?user= (a signed-in session), platform-config (POST, merged),
     *  platform-message?user=&text= (a message from the service to the player). */
    @SuppressWarnings("unchecked")
    static boolean admin(String cmd, StubServer.Req r) throws Exception {
        switch (cmd) {
            case "platform-account":
                r.json(Map.of("uid", addAccount(r.p("user"), r.p("password"), r.p("nick"), r.params.getOrDefault("type", "4399")).get("uid")));
                return true;
            case "platform-message": {
                if (!accounts.containsKey(r.p("user"))) { r.send(404, "text/plain", StubServer.bytes("no account " + r.p("user"))); return true; }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("username", r.p("user"));
                m.put("time", String.valueOf(System.currentTimeMillis() / 1000 * 1000 + messages.size()));
                m.put("text", r.p("text"));
                m.put("read", false);
                messages.add(m);
                r.json(m);
                return true;
            }
            case "platform-session": {
                Map<String, String> a = accounts.get(r.p("user"));
                if (a == null) { r.send(404, "text/plain", StubServer.bytes("no account " + r.p("user"))); return true; }
                r.json(newSession(a));
                return true;
            }
            case "platform-upgrade": { // a newer version: version, versioncode, size (bytes), compel
                upgradeApk = new byte[Integer.parseInt(r.params.getOrDefault("size", "100000"))];
                new java.util.Random(upgradeApk.length).nextBytes(upgradeApk);
                upgrade = new LinkedHashMap<>();
                upgrade.put("id", "40027");
                upgrade.put("packag", "com.netease.h3.com4399");
                upgrade.put("version", r.p("version"));
                upgrade.put("versioncode", Integer.parseInt(r.p("versioncode")));
                upgrade.put("dateline", (int) (System.currentTimeMillis() / 1000));
                upgrade.put("is_compel", r.params.getOrDefault("compel", "0"));
                upgrade.put("update_info", "Version " + r.p("version") + ": new levels.");
                upgrade.put("md5_file", PayServer.md5(upgradeApk));
                upgrade.put("size", String.format(java.util.Locale.US, "%.2f", upgradeApk.length / 1048576.0));
                upgrade.put("size_byte", upgradeApk.length);
                upgrade.put("downurl", "http://m.sdkapi.example/openapi/download/game.apk");
                upgrade.put("patch", "");
                r.json(upgrade);
                return true;
            }
            case "platform-bare": // the page at path answers 100 without its result
                bare.add(r.p("path"));
                r.json(Map.of("bare", bare));
                return true;
            case "platform-release": // status: offline (the game taken down), none (no apk on the platform), else listed
                release = r.p("status");
                r.json(Map.of("status", release));
                return true;
            case "platform-patch": // body: base64 bsdiff patch from the apk with md5 base_md5 to the upgrade's apk
                patch = Base64.getDecoder().decode(r.body.trim());
                patchBase = r.p("base_md5");
                r.json(Map.of("size", patch.length));
                return true;
            case "platform-config": {
                Map<String, Object> in = (Map<String, Object>) Json.parse(r.body);
                for (Map.Entry<String, Object> e : in.entrySet())
                    if (e.getValue() instanceof Map) ((Map<String, Object>) config.get(e.getKey())).putAll((Map<String, Object>) e.getValue());
                    else config.put(e.getKey(), e.getValue());
                r.json(config);
                return true;
            }
            default:
                return false;
        }
    }

    static boolean handle(StubServer.Req r) throws Exception {
        if (bare.contains(r.path)) { r.json(Map.of("code", "100")); return true; }
        switch (r.path) {
            case "/openapi/game-conf.html":
                r.json(gameKeyOk(r) ? Map.of("code", "100", "result", config) : Map.of("code", "99", "message", "unknown game key"));
                return true;
            case "/openapi/oauth.html": oauth(r); return true;
            case "/oauth2/authorize.html": loginPage(r, r.p("req"), ""); return true;
            case "/oauth2/login.html": login(r); return true;
            case "/openapi/oauth-callback.html": callback(r); return true;
            case "/openapi/oauth-getInfoByRefresh.html": {
                Map<String, Object> old = find("refresh_token", r.p("refresh_token"));
                if (old == null || !Boolean.TRUE.equals(old.get("active"))) {
                    r.json(Map.of("code", "99", "message", "invalid refresh token"));
                } else {
                    old.put("active", false);
                    r.json(Map.of("code", "100", "result", result(newSession(accounts.get(old.get("username"))))));
                }
                return true;
            }
            case "/openapi/oauth-migrate.html": {
                Map<String, Object> old = find("access_token", r.p("accessToken"));
                r.json(old == null ? Map.of("code", "99", "message", "unknown token")
                        : Map.of("code", "100", "result", result(newSession(accounts.get(old.get("username"))))));
                return true;
            }
            case "/openapi/oauth-out.html": {
                Map<String, Object> s = sessions.get(r.p("state"));
                if (s == null) {
                    r.json(Map.of("code", "95", "message", "not signed in"));
                } else {
                    boolean was = Boolean.TRUE.equals(s.put("active", false));
                    r.json(Map.of("code", "100", "result", String.valueOf(was)));
                }
                return true;
            }
            case "/openapi/pay.html": pay(r); return true;
            case "/openapi/collect.html":
                collected.add(Map.of("action", r.p("action")));
                r.json(Map.of("code", "100"));
                return true;
            case "/openapi/complaint-newInformation.html": newInformation(r); return true;
            case "/openapi/complaint-list.html": complaintList(r); return true;
            case "/openapi/complaint-add.html": complaintAdd(r); return true;
            case "/openapi/oauth-BindPhone.html": case "/openapi/oauth-ChangePassword.html": {
                Map<String, Object> s = sessions.get(r.p("state"));
                if (s == null || !Boolean.TRUE.equals(s.get("active")) || !gameKeyOk(r)) { r.json(Map.of("code", "99", "message", "please sign in again")); return true; }
                String t = token(), page = r.path.contains("Bind") ? "bindphone" : "changepwd";
                tickets.put(t, new String[] {page, (String) s.get("username")});
                r.json(Map.of("code", "100", "result", "https://m.gamesdk.example/openapi/" + page + ".html?ticket=" + t));
                return true;
            }
            case "/openapi/bindphone.html": case "/openapi/changepwd.html": accountPage(r); return true;
            case "/openapi/gamestore.html":
                r.html("<html><head><title>Game store</title></head><body><p>Get the game store app here.</p></body></html>");
                return true;
            case "/openapi/game-checkApk.html":
                if (release.equals("offline"))
                    r.json(Map.of("code", "86", "message", "the game is offline", "result", Map.of("message", "its servers are closed")));
                else if (release.equals("none"))
                    r.json(Map.of("code", "87", "message", "no apk of this game on the platform"));
                else if (upgrade != null && (Integer) upgrade.get("versioncode") > Integer.parseInt("0" + r.p("versioncode"))) {
                    Map<String, Object> result = new LinkedHashMap<>(upgrade);
                    if (patch != null && patchBase.equals(r.p("md5"))) {
                        result.put("patch", "http://m.sdkapi.example/openapi/download/game.apk.patch");
                        result.put("patchSize", String.format(java.util.Locale.US, "%.2f", patch.length / 1048576.0));
                        result.put("patchMd5", PayServer.md5(patch));
                    }
                    r.json(Map.of("code", "100", "message", "new version", "result", result));
                } else
                    r.json(Map.of("code", "101", "message", "already the latest version"));
                return true;
            case "/openapi/download/game.apk":
            case "/openapi/download/game.apk.patch": {
                byte[] file = r.path.endsWith(".patch") ? patch : upgradeApk;
                if (file == null) return false;
                String range = r.ex.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (from > 0) r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                r.send(from > 0 ? 206 : 200, "application/octet-stream", java.util.Arrays.copyOfRange(file, from, file.length));
                return true;
            }
            default:
                return false;
        }
    }

    private static void oauth(StubServer.Req r) throws Exception {
        if (!gameKeyOk(r)) { r.json(Map.of("code", "99", "result", "false")); return; }
        Map<String, Object> s = sessions.get(r.p("state"));
        if (s != null && Boolean.TRUE.equals(s.get("active")) && s.get("code").equals(r.p("code"))) {
            r.json(Map.of("code", "100", "result", result(s)));
            return;
        }
        String req = token();
        logins.put(req, Map.of("usernames", r.p("usernames")));
        String url = "https://ptlogin.example/oauth2/authorize.html?client_id=" + client() + "&req=" + req
                + "&redirect_uri=" + URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8);
        r.json(Map.of("code", r.p("state").isEmpty() ? "98" : "99", "result", url));
    }

    private static void loginPage(StubServer.Req r, String req, String error) throws Exception {
        if (!logins.containsKey(req)) { r.send(400, "text/html", StubServer.bytes("<html><body>unknown login request</body></html>")); return; }
        StringBuilder known = new StringBuilder();
        for (String u : logins.get(req).get("usernames").split(","))
            if (!u.isEmpty()) known.append("<option value=\"").append(PayServer.esc(u)).append("\">");
        r.html("<html><head><title>Sign in</title></head><body><p id=\"error\">" + PayServer.esc(error) + "</p>"
                + "<form method=\"post\" action=\"https://ptlogin.example/oauth2/login.html\">"
                + "<input type=\"hidden\" name=\"req\" value=\"" + req + "\">"
                + "<input name=\"username\" list=\"known\"><datalist id=\"known\">" + known + "</datalist>"
                + "<input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button></form></body></html>");
    }

    private static void login(StubServer.Req r) throws Exception {
        Map<String, String> a = accounts.get(r.p("username"));
        if (a == null || !a.get("password").equals(r.p("password"))) { loginPage(r, r.p("req"), "wrong user name or password"); return; }
        if (logins.remove(r.p("req")) == null) { loginPage(r, r.p("req"), ""); return; }
        String code = token();
        authCodes.put(code, a.get("username"));
        r.ex.getResponseHeaders().set("Location", CALLBACK + "?code=" + code + "&state=" + r.p("req"));
        r.send(302, "text/html", new byte[0]);
    }

    private static void callback(StubServer.Req r) throws Exception {
        String user = authCodes.remove(r.p("code"));
        Object body = user == null ? Map.of("error", "invalid_grant", "error_description", "login expired, please sign in again")
                : Map.of("code", "100", "result", result(newSession(accounts.get(user))));
        r.html("<html><head><title>Signed in</title></head><body>" + Json.write(body) + "</body></html>");
    }

    private static void pay(StubServer.Req r) throws Exception {
        Map<String, Object> s = sessions.get(r.p("state"));
        if (s == null || !Boolean.TRUE.equals(s.get("active")) || !s.get("access_token").equals(r.p("token"))) {
            r.json(Map.of("code", "99", "message", "please sign in again"));
            return;
        }
        String union = String.valueOf(((Map<?, ?>) config.get("operate_config")).get("game_union"));
        String signed = union + r.p("pay_type") + r.p("pay_money") + r.p("mark") + s.get("uid")
                + URLEncoder.encode((String) s.get("username"), StandardCharsets.UTF_8) + r.p("token");
        String sign = PayServer.md5(Base64.getUrlEncoder().encodeToString(StubServer.bytes(signed))).substring(8, 24);
        if (!sign.equals(r.p("sdk_sign"))) { r.json(Map.of("code", "97", "message", "sign mismatch")); return; }
        if (!r.p("pay_money").matches("\\d+")) { r.json(Map.of("code", "96", "message", "wrong amount")); return; }
        String t = token();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("token", t);
        p.put("uid", s.get("uid"));
        p.put("mark", r.p("mark"));
        p.put("subject", r.p("subject"));
        p.put("money", r.p("pay_money"));
        payTokens.put(t, p);
        r.json(Map.of("code", "100", "result", Map.of("token", t)));
    }

    private static void newInformation(StubServer.Req r) throws Exception {
        Map<String, Object> s = sessions.get(r.p("state"));
        if (s == null || !Boolean.TRUE.equals(s.get("active"))) { r.json(Map.of("code", "60", "message", "please sign in again")); return; }
        List<Map<String, Object>> unread = new ArrayList<>();
        for (Map<String, Object> m : messages) if (m.get("username").equals(s.get("username")) && m.get("read").equals(false)) unread.add(m);
        if (unread.isEmpty()) { r.json(Map.of("code", "59", "message", "no new messages")); return; }
        String time = (String) unread.get(unread.size() - 1).get("time"), data = unread.size() + " new message(s)";
        if (time.equals(s.put("told", time))) r.json(Map.of("code", "61", "result", Map.of("time", time, "data", data)));
        else r.json(Map.of("code", "100", "result", Map.of("data", data)));
    }

    private static void complaintList(StubServer.Req r) throws Exception {
        Map<String, Object> s = sessions.get(r.p("state"));
        if (s == null || !Boolean.TRUE.equals(s.get("active")) || !config.get("game_key").equals(r.p("gamekey"))) {
            r.html("<html><body><p>Please sign in again.</p></body></html>");
            return;
        }
        StringBuilder b = new StringBuilder("<html><head><title>Messages</title></head><body><h1>Messages</h1><ul>");
        for (Map<String, Object> m : messages)
            if (m.get("username").equals(s.get("username"))) {
                b.append("<li>").append(PayServer.esc((String) m.get("text"))).append("</li>");
                m.put("read", true);
            }
        b.append("</ul><h1>Complaints</h1><ul>");
        for (Map<String, Object> c : complaints)
            if (c.get("username").equals(s.get("username"))) b.append("<li>").append(PayServer.esc((String) c.get("content"))).append("</li>");
        r.html(b + "</ul></body></html>");
    }

    private static void complaintAdd(StubServer.Req r) throws Exception {
        Map<String, Object> s = sessions.get(r.p("state").trim());
        Object device;
        try { device = Json.parse(r.p("device")); } catch (RuntimeException e) { device = null; }
        if (s == null || !Boolean.TRUE.equals(s.get("active")) || !(device instanceof Map)) {
            r.html("<html><body><p>Please sign in again.</p></body></html>");
            return;
        }
        if (r.p("content").isEmpty()) {
            r.html("<html><head><title>Complaint</title></head><body><form method=\"post\" action=\"https://m.gamesdk.example/openapi/complaint-add.html\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + PayServer.esc((String) s.get("state")) + "\">"
                    + "<input type=\"hidden\" name=\"device\" value=\"" + PayServer.esc(Json.write(device)) + "\">"
                    + "<textarea name=\"content\"></textarea><button type=\"submit\">Send</button></form></body></html>");
            return;
        }
        Map<?, ?> d = (Map<?, ?>) device;
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", complaints.size() + 1);
        c.put("username", s.get("username"));
        c.put("uid", d.get("UID"));
        c.put("device_model", d.get("DEVICE_MODEL"));
        c.put("game_key", d.get("GAME_KEY"));
        c.put("content", r.p("content"));
        complaints.add(c);
        r.html("<html><head><title>Complaint</title></head><body><p>Complaint " + c.get("id") + " received, we will answer soon.</p>"
                + "<button onclick=\"window.CommitComplaintsSuccess.onCommitSuccess()\">Close</button></body></html>");
    }

    /** The bind-phone and change-password pages, opened through a one-time ticket; success leads to ?result=success. */
    private static void accountPage(StubServer.Req r) throws Exception {
        String page = r.path.contains("bind") ? "bindphone" : "changepwd";
        if (r.p("result").equals("success")) { r.html("<html><body><p>Done.</p></body></html>"); return; }
        String[] t = tickets.get(r.p("ticket"));
        if (t == null || !t[0].equals(page)) {
            r.html("<html><body>" + Json.write(Map.of("error", "expired", "error_description", "This page has expired, please open it again.")) + "</body></html>");
            return;
        }
        Map<String, String> a = accounts.get(t[1]);
        String error = !r.method.equals("POST") ? "" : page.equals("bindphone") ? (r.p("phone").matches("1\\d{10}") ? null : "enter an 11-digit phone number")
                : !a.get("password").equals(r.p("password")) ? "wrong password" : r.p("new_password").length() < 6 ? "the new password is too short" : null;
        if (error == null) {
            tickets.remove(r.p("ticket"));
            if (page.equals("bindphone")) a.put("phone", r.p("phone"));
            else a.put("password", r.p("new_password"));
            r.ex.getResponseHeaders().set("Location", "https://m.gamesdk.example/openapi/" + page + ".html?result=success");
            r.send(302, "text/html", new byte[0]);
            return;
        }
        r.html("<html><body><p id=\"error\">" + PayServer.esc(error) + "</p><form method=\"post\" action=\"https://m.gamesdk.example/openapi/" + page
                + ".html\"><input type=\"hidden\" name=\"ticket\" value=\"" + r.p("ticket") + "\">"
                + (page.equals("bindphone") ? "<input name=\"phone\">" : "<input type=\"password\" name=\"password\"><input type=\"password\" name=\"new_password\">")
                + "<button type=\"submit\">OK</button></form></body></html>");
    }

    /** The pay token issued for an order, or null (for the pay server's use). */
    static Map<String, Object> payToken(String token) { return payTokens.get(token); }

    private static Map<String, String> addAccount(String user, String password, String nick, String type) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("username", user);
        a.put("password", password);
        a.put("nick", nick);
        a.put("uid", String.valueOf(++uidSeq));
        a.put("phone", "");
        a.put("type", type);
        accounts.put(user, a);
        return a;
    }

    private static Map<String, Object> newSession(Map<String, String> a) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("state", token());
        s.put("code", token());
        s.put("uid", a.get("uid"));
        s.put("username", a.get("username"));
        s.put("nick", a.get("nick"));
        s.put("access_token", token());
        s.put("refresh_token", token());
        s.put("active", true);
        sessions.put((String) s.get("state"), s);
        return s;
    }

    private static Map<String, Object> result(Map<String, Object> s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[] {"state", "code", "nick", "uid", "username", "access_token"}) m.put(k, s.get(k));
        Map<String, String> a = accounts.get(s.get("username"));
        m.put("bindedphone", a.get("phone"));
        m.put("avatar_middle", "");
        m.put("account_type", a.get("type"));
        return m;
    }

    private static Map<String, Object> find(String key, String value) {
        for (Map<String, Object> s : sessions.values()) if (s.get(key).equals(value)) return s;
        return null;
    }

    private static boolean gameKeyOk(StubServer.Req r) {
        try {
            Object device = Json.parse(r.p("device"));
            return device instanceof Map && config.get("game_key").equals(((Map<?, ?>) device).get("GAME_KEY"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String client() { return String.valueOf(((Map<?, ?>) config.get("operate_config")).get("game_client_id")); }

    private static String token() { return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE); }

    private static Map<String, Object> defaultConfig() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("game_key", "40027");
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("game_union", "union40027");
        op.put("game_client_id", "client40027");
        op.put("game_name", "Cake Mania");
        op.put("switch_auto_update", 0);
        op.put("heartbeat_time_interval", 20);
        op.put("gamewatcher_time_interval", 5);
        c.put("operate_config", op);
        Map<String, Object> pop = new LinkedHashMap<>();
        pop.put("game_forums_id", "1234");
        pop.put("gamestore_download_url", "http://m.gameapi.example/openapi/gamestore.html");
        pop.put("game_box_id", "5678");
        pop.put("switch_game_detail", 1);
        pop.put("switch_game_gift", 1);
        pop.put("switch_game_strategy", 1);
        pop.put("switch_pop_window", 0);
        c.put("popwindow_config", pop);
        Map<String, Object> pay = new LinkedHashMap<>();
        pay.put("primary_sms", -1);
        pay.put("currency_name", "Gold");
        pay.put("currency_rate", 10);
        c.put("pay_config", pay);
        return c;
    }
}
