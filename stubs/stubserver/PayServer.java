// Stand-in for the pay server (/pay/sdk_pay_notify.php on the pay hosts: paycon, amount, captcha, checkcap, api,
// exchange, display), its web pay and card pages and the pay help page. A billing stand-in: every order stays
// unpaid and every youbi balance zero until a test's own admin call (pay, youbi) says otherwise.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class PayServer {
    static final Set<String> HOSTS = Set.of("pay.example", "m.payment.example", "m.payservice.example",
            "m.example", "payment.example", "help.example");
    static final String DISPLAY = "https://m.example/pay/sdk_pay_notify.php?ac=display&porder=";
    private static final Set<String> CARD_TYPES = Set.of("72", "222", "73", "74", "75");
    private static final String SMS_GATEWAY = "1069000000", CM_APPID = "300008000000", CM_APPKEY = "5D1F0C9A4B7E2836";
    private static final SecureRandom random = new SecureRandom();
    private static final long START = System.currentTimeMillis() / 1000;
    private static KeyPair alipayKey;

    private static String payConfig;
    private static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private static final Map<String, BigDecimal> balances = new LinkedHashMap<>();
    private static final Set<String> captchaAsked = new HashSet<>();
    private static final Map<String, String> captchaCodes = new LinkedHashMap<>();
    private static final Set<String> failing = new HashSet<>();
    private static int seq;

    static { reset(); }

    static void reset() {
        payConfig = defaultConfig();
        orders.clear();
        balances.clear();
        captchaAsked.clear();
        captchaCodes.clear();
        failing.clear();
    }

    static Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("orders", new ArrayList<>(orders.values()));
        Map<String, Object> b = new LinkedHashMap<>();
        balances.forEach((k, v) -> b.put(k, money(v)));
        m.put("balances", b);
        m.put("captcha_asked", new ArrayList<>(captchaAsked));
        m.put("captcha_codes", new LinkedHashMap<>(captchaCodes));
        m.put("failing", new ArrayList<>(failing));
        return m;
    }

    static boolean admin(String cmd, StubServer.Req r) throws Exception {
        switch (cmd) {
            case "pay": {
                Map<String, Object> o = orders.get(r.p("order"));
                if (o == null) { r.send(404, "text/plain", StubServer.bytes("no order " + r.p("order"))); return true; }
                o.put("state", r.params.getOrDefault("state", "paid"));
                o.put("upstat", Integer.parseInt(r.params.getOrDefault("upstat", "1")));
                o.put("msg", r.p("msg"));
                r.json(o);
                return true;
            }
            case "youbi": {
                String uid = r.p("uid");
                balances.put(uid, balance(uid).add(new BigDecimal(r.params.getOrDefault("amount", "0"))));
                r.json(Map.of("uid", uid, "balance", money(balance(uid))));
                return true;
            }
            case "captcha":
                captchaAsked.add(r.p("uid"));
                r.json(Map.of("asked", new ArrayList<>(captchaAsked)));
                return true;
            case "fail":
                if (r.params.containsKey("off")) failing.remove(r.p("ac")); else failing.add(r.p("ac"));
                r.json(Map.of("failing", new ArrayList<>(failing)));
                return true;
            case "paycon":
                if (!r.body.isEmpty()) { Json.parse(r.body); payConfig = r.body; }
                r.send(200, "application/json; charset=utf-8", StubServer.bytes(payConfig));
                return true;
            default:
                return false;
        }
    }

    static boolean handle(StubServer.Req r) throws Exception {
        if (r.path.equals("/help/article-pay")) {
            r.html("<html><head><title>Pay help</title></head><body><h1>Pay help</h1><p>Choose a pay type, enter the"
                    + " amount and confirm. Card pays may take a few minutes; SMS pays are confirmed by the operator.</p></body></html>");
            return true;
        }
        if (r.path.startsWith("/pay/ico/") && r.path.endsWith(".png")) {
            int id = Integer.parseInt(r.path.replaceAll("\\D", ""));
            int[] px = new int[32 * 32];
            java.util.Arrays.fill(px, 0x204060 + id * 0x0a1327 & 0xffffff);
            r.send(200, "image/png", png(32, 32, px));
            return true;
        }
        if (r.path.equals("/pay/web_pay.php")) return webPage(r);
        if (r.path.equals("/pay/pay_info_display.php")) {
            r.html("<html><body><p>Payment information for order " + esc(r.p("order")) + ".</p></body></html>");
            return true;
        }
        if (!r.path.equals("/pay/sdk_pay_notify.php")) return false;
        String ac = r.p("ac");
        if (failing.contains(ac)) { r.send(503, "text/plain", StubServer.bytes("unavailable")); return true; }
        switch (ac) {
            case "paycon":
                r.send(200, "application/json; charset=utf-8", StubServer.bytes("{\"version\":\""
                        + md5(payConfig).substring(0, 8) + "\",\"pay_config\":" + payConfig + "}"));
                return true;
            case "captcha": {
                String sid = r.cookie("capsid");
                if (sid == null) sid = Long.toHexString(random.nextLong());
                String code = String.format("%04d", random.nextInt(10000));
                captchaCodes.put(sid, code);
                r.ex.getResponseHeaders().add("Set-Cookie", "capsid=" + sid + "; Path=/");
                r.send(200, "image/png", captchaImage(code));
                return true;
            }
            case "checkcap": {
                String code = captchaCodes.get(String.valueOf(r.cookie("capsid")));
                boolean ok = code != null && code.equals(r.p("captcha"));
                if (ok) { captchaAsked.remove(r.p("uid")); captchaCodes.remove(r.cookie("capsid")); }
                r.json(ok ? Map.of("stat", "success") : Map.of("stat", "error", "msg", "wrong captcha"));
                return true;
            }
            case "display": {
                Map<String, Object> o = orders.get(r.p("porder"));
                r.json(o == null ? Map.of("stat", "error", "msg", "no such order") : display(o));
                return true;
            }
            case "amount": case "api": case "exchange":
                break;
            default:
                return false;
        }
        String uid = r.p("uid");
        if (uid.isEmpty()) { r.json(Map.of("stat", "error", "msg", "not logged in")); return true; }
        if (captchaAsked.contains(uid)) { r.json(Map.of("stat", "request_unusual", "msg", "enter the captcha")); return true; }
        if (ac.equals("amount")) {
            r.json(Map.of("stat", "success", "amount", Map.of("u_avallable_amount", money(balance(uid)))));
            return true;
        }
        String error = check(r);
        if (error != null) { r.json(Map.of("stat", "error", "msg", error)); return true; }
        Map<String, Object> o = newOrder(r);
        if (ac.equals("exchange")) {
            BigDecimal amount = new BigDecimal(r.p("pay_money"));
            if (balance(uid).compareTo(amount) < 0) {
                o.put("state", "failed");
                o.put("msg", "youbi balance too low: " + money(balance(uid)));
                r.json(Map.of("stat", "success", "order_stat", "0", "order", o.get("order"), "msg", o.get("msg")));
            } else {
                balances.put(uid, balance(uid).subtract(amount));
                o.put("state", "paid");
                o.put("upstat", 1);
                r.json(Map.of("stat", "success", "order_stat", "1", "ordernum", o.get("order")));
            }
            return true;
        }
        String type = r.p("pay_type"), id = (String) o.get("order");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stat", "success");
        reply.put("order", id);
        if (type.equals("77") || type.equals("71")) {
            String params = "partner=\"2088000000000000\"&out_trade_no=\"" + id + "\"&subject=\"" + r.p("subject")
                    + "\"&body=\"" + r.p("body") + "\"&total_fee=\"" + r.p("pay_money") + "\"&notify_url=\""
                    + URLEncoder.encode("http://pay.example/pay/alipay_notify.php", StandardCharsets.UTF_8)
                    + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
            reply.put("params", params);
            reply.put("sign", sign(params));
        } else if (type.equals("84")) {
            reply.put("appid", CM_APPID);
            reply.put("appkey", CM_APPKEY);
            reply.put("paycode", CM_APPID + String.format("%02d", new BigDecimal(r.p("pay_money")).intValue() % 100));
        } else if (isSms(type)) {
            reply.put("phone_num", SMS_GATEWAY);
            reply.put("order_msg", "CZ" + r.p("pay_money") + "#" + id);
        } else {
            reply.put("url", "http://m.payment.example/pay/web_pay.php?order=" + id + "&pay_type=" + type);
        }
        r.json(reply);
        return true;
    }

    /** The bank's or card's page: it leads to the display URL of the order's present state. */
    private static boolean webPage(StubServer.Req r) throws Exception {
        Map<String, Object> o = orders.get(r.p("order"));
        if (o == null) { r.send(404, "text/html", StubServer.bytes("<html><body>no such order</body></html>")); return true; }
        boolean card = CARD_TYPES.contains(String.valueOf(o.get("pay_type")));
        String url = DISPLAY + o.get("order");
        if ("failed".equals(o.get("state"))) url += "&msg=" + URLEncoder.encode(String.valueOf(o.get("msg")), StandardCharsets.UTF_8);
        else if (card && "unpaid".equals(o.get("state"))) url += "&msg=card-99";
        String head = card ? "<meta http-equiv=\"refresh\" content=\"0;url=" + url + "\">" : "";
        r.html("<html><head>" + head + "<title>Pay</title></head><body><p>Order " + o.get("order") + ", amount "
                + esc(String.valueOf(o.get("money"))) + (card ? ", card " + esc(String.valueOf(o.get("card"))) : "")
                + "</p><a id=\"result\" href=\"" + url + "\">Back to the game</a>"
                + "<a id=\"cancel\" href=\"http://m.payment.example/pay/pay_info_display.php?order=" + o.get("order")
                + "\">Cancel</a></body></html>");
        return true;
    }

    private static Map<String, Object> display(Map<String, Object> o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stat", "success");
        m.put("ordernum", o.get("order"));
        m.put("order_stat", "paid".equals(o.get("state")) ? "1" : "failed".equals(o.get("state")) ? "2" : "0");
        m.put("upstat", o.get("upstat"));
        m.put("money", o.get("money"));
        m.put("mark", o.get("mark"));
        m.put("msg", o.get("msg"));
        return m;
    }

    private static String check(StubServer.Req r) throws Exception {
        if (!r.p("pay_money").matches("\\d+(\\.\\d{1,2})?") || new BigDecimal(r.p("pay_money")).signum() <= 0)
            return "wrong amount: " + r.p("pay_money");
        String signed = r.p("game_union") + r.p("pay_type") + r.p("pay_money") + r.p("mark") + r.p("uid")
                + URLEncoder.encode(r.p("uname"), StandardCharsets.UTF_8) + r.p("token");
        String sign = md5(Base64.getUrlEncoder().encodeToString(StubServer.bytes(signed))).substring(8, 24);
        if (!sign.equals(r.p("sdk_sign"))) return "sign mismatch";
        if (CARD_TYPES.contains(r.p("pay_type")) && (r.p("kastr").isEmpty() || r.p("kapwd").isEmpty()))
            return "card serial or password missing";
        return null;
    }

    private static Map<String, Object> newOrder(StubServer.Req r) {
        String id = String.format("SP%d%06d", START, ++seq);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("order", id);
        o.put("pay_type", r.p("pay_type"));
        o.put("uid", r.p("uid"));
        o.put("mark", r.p("mark"));
        o.put("money", r.p("pay_money"));
        o.put("card", r.p("kastr"));
        o.put("state", "unpaid");
        o.put("upstat", 0);
        o.put("msg", "");
        o.put("fields", new LinkedHashMap<>(r.params));
        orders.put(id, o);
        return o;
    }

    private static boolean isSms(String type) {
        try {
            Object entry = ((Map<?, ?>) Json.parse(payConfig)).get(type);
            return entry instanceof Map && "3".equals(String.valueOf(((Map<?, ?>) entry).get("sdk_pay_type")));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static BigDecimal balance(String uid) { return balances.getOrDefault(uid, BigDecimal.ZERO); }

    private static String money(BigDecimal v) { return v.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    static String md5(String s) throws Exception { return md5(StubServer.bytes(s)); }

    static String md5(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    private static String sign(String params) throws Exception {
        if (alipayKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            alipayKey = g.generateKeyPair();
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(alipayKey.getPrivate());
        s.update(StubServer.bytes(params));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static String defaultConfig() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("0", entry("Youbi", 1, 0, "1-5000", "1-5000"));
        c.put("77", entry("Alipay", 2, 1, "1-5000", "1-5000"));
        c.put("76", entry("Online bank", 3, 1, "10-5000", "10-5000"));
        Map<String, Object> bank = entry("Bank card", 4, 1, "10-5000", "10-5000");
        bank.put("bank", "ICBC,Industrial Bank|CCB,Construction Bank|ABC,Agricultural Bank");
        c.put("710", bank);
        c.put("72", entry("Mobile card", 5, 2, "10,20,30,50,100,300,500", "10-500"));
        c.put("222", entry("Unicom card", 6, 2, "20,30,50,100,300,500", "20-500"));
        c.put("73", entry("Game card A", 7, 2, "5,10,15,30,50,100", "5-100"));
        c.put("74", entry("Game card B", 7, 2, "10,20,30,50,100", "10-100"));
        c.put("75", entry("Game card C", 7, 2, "10,30,50,100", "10-100"));
        c.put("79", entry("SMS A", 8, 3, "1,2,5,10", "1-10"));
        c.put("80", entry("SMS B", 9, 3, "2,5,10", "2-10"));
        c.put("84", entry("SMS purchase", 10, 3, "1,2,5,10,20", "1-20"));
        for (String id : new String[] {"0", "77", "76", "710"})
            ((Map<String, Object>) c.get(id)).put("sdk_recommend_money", "10,50,100,500");
        for (Map.Entry<String, Object> e : c.entrySet())
            ((Map<String, Object>) e.getValue()).put("ico_url", "http://pay.example/pay/ico/" + e.getKey() + ".png");
        return Json.write(c);
    }

    private static Map<String, Object> entry(String name, int rank, int type, String allow, String hand) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sdk_name", name);
        m.put("name", name);
        m.put("sdk_rank", rank);
        m.put("sdk_pay_type", type);
        m.put("tip", 0);
        m.put("sdk_allow_money", allow);
        m.put("sdk_hand_money", hand);
        m.put("tel", "010-00000000");
        m.put("intro", name + " pay: choose the amount and confirm.");
        m.put("helpurl", "http://help.example/help/article-pay");
        m.put("sdk_finish_time", 60);
        m.put("sdk_unknow_err", "If the pay does not arrive, call the hotline.");
        m.put("stat", 1);
        return m;
    }

    // ---- images ----

    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int[][] SEG_RECT = {{2, 0, 8, 2}, {10, 2, 2, 7}, {10, 11, 2, 7}, {2, 18, 8, 2},
            {0, 11, 2, 7}, {0, 2, 2, 7}, {2, 9, 8, 2}};

    /** The code drawn in seven-segment digits, dark on light. */
    static byte[] captchaImage(String code) throws Exception {
        int w = 8 + code.length() * 16, h = 30;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xf0f0e0);
        for (int d = 0; d < code.length(); d++)
            for (int s = 0; s < 7; s++)
                if ((SEGMENTS[code.charAt(d) - '0'] >> s & 1) != 0)
                    for (int y = 0; y < SEG_RECT[s][3]; y++)
                        for (int x = 0; x < SEG_RECT[s][2]; x++)
                            px[(5 + SEG_RECT[s][1] + y) * w + 6 + d * 16 + SEG_RECT[s][0] + x] = 0x203050;
        return png(w, h, px);
    }

    static byte[] png(int w, int h, int[] rgb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x];
                    z.write(c >> 16 & 255); z.write(c >> 8 & 255); z.write(c & 255);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        new DataOutputStream(hdr).writeInt(w);
        new DataOutputStream(hdr).writeInt(h);
        hdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(o, "IHDR", hdr.toByteArray());
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
