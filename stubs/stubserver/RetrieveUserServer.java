// Stand-in for RetrieveUser's server (config?, device?, login? and the bind page), on 127.0.0.1:8088; the app
// reaches it through the setting retrieve.user.url. Devices get an id and a 32-character key (16 characters of
// AES key followed by 16 of IV); login reports are decrypted with the device's key and kept. While a test sets
// maintenance, config? and device? answer with a maintenance page (HTML, status 200) as a proxy in front would.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RetrieveUserServer {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private static boolean enableBind, maintenance;
    private static int seq;

    static void reset() {
        devices.clear();
        enableBind = false;
        maintenance = false;
    }

    static Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("enable_bind", enableBind);
        m.put("devices", new ArrayList<>(devices.values()));
        return m;
    }

    static boolean admin(String cmd, StubServer.Req r) throws Exception {
        if (!cmd.equals("retrieve")) return false;
        if (r.params.containsKey("enable_bind")) enableBind = r.p("enable_bind").equals("1");
        if (r.params.containsKey("maintenance")) maintenance = r.p("maintenance").equals("1");
        r.json(state());
        return true;
    }

    static boolean handle(StubServer.Req r) throws Exception {
        if (maintenance && (r.path.equals("/config") || r.path.equals("/device"))) {
            r.html("<html><body><p>Down for maintenance.</p></body></html>");
            return true;
        }
        switch (r.path) {
            case "/config":
                r.json(Map.of("enable_bind", enableBind, "url", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/bind"));
                return true;
            case "/device": {
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < 32; i++) key.append(CHARS.charAt(random.nextInt(CHARS.length())));
                String id = String.format("ND%d%04d", System.currentTimeMillis() / 1000, ++seq);
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("device_id", id);
                d.put("device_key", key.toString());
                for (String p : new String[] {"channel", "gameid", "platform", "imsi", "mac", "mobilemodel"}) d.put(p, r.p(p));
                d.put("logins", new ArrayList<>());
                d.put("bound", false);
                devices.put(id, d);
                r.json(Map.of("device_id", id, "device_key", key.toString()));
                return true;
            }
            case "/login": {
                Map<String, Object> d = devices.get(r.p("device_id"));
                if (d == null) { r.json(Map.of("code", 1, "msg", "unknown device")); return true; }
                Object info;
                try {
                    info = Json.parse(decrypt((String) d.get("device_key"), r.p("data")));
                } catch (Exception e) {
                    r.json(Map.of("code", 2, "msg", "data does not decrypt"));
                    return true;
                }
                ((List<Object>) d.get("logins")).add(info);
                r.json(Map.of("code", 0, "msg", "ok"));
                return true;
            }
            case "/bind": {
                Map<String, Object> d = devices.get(r.p("device_id"));
                boolean ok = d != null && d.get("device_key").equals(r.p("device_key"));
                if (ok) d.put("bound", true);
                r.html("<html><body><p>" + (ok ? "This device is bound to your account." : "Unknown device or key.") + "</p></body></html>");
                return true;
            }
            default:
                return false;
        }
    }

    static String decrypt(String key, String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(data), StandardCharsets.UTF_8);
    }
}
