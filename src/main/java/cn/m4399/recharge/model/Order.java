/*
 * Models one recharge order and keeps a lazily created shared instance of it. fillFromMap writes a
 * parsed map into that shared instance, while the getters and setters serve single fields. encode
 * combines the game union from RechargeSettings, a caller key and five of the fields into a
 * 16-character check string. copy and clone build detached instances through the private full
 * constructor, so changing a copy leaves the shared instance untouched.
 */
package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Order {

    /**
     * Shared instance returned by getInstance and filled by fillFromMap; it is created on the
     * first call to either.
     */
    private static Order instance;

    /**
     * Fields start as empty strings, so a fresh instance prints and encodes without "null" text;
     * fillFromMap can still set them to null.
     */
    private String token = "";
    private String uname = "";
    private String uid = "";
    private String server = "";
    private String mark = "";
    private String money = "";
    private String subject = "";
    private String body = "";
    private String extra1 = "";
    private String extra2 = "";
    private String extra3 = "";

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a new Order built by copy, so Object.clone is never reached.
        return copy();
    }

    private Order() {
    }

    private Order(String token, String uname, String uid,
            String server, String mark, String money,
            String subject, String body,
            String extra1, String extra2, String extra3) {
        setToken(token);
        setUname(uname);
        setUid(uid);
        setServer(server);
        setMark(mark);
        setMoney(money);
        setSubject(subject);
        setBody(body);
        setExtra1(extra1);
        setExtra2(extra2);
        setExtra3(extra3);
    }

    public static Order getInstance() {
        if (null == instance) {
            instance = new Order();
        }
        return instance;
    }

    /**
     * Writes into the shared instance, not into this, and returns it; a key absent from data sets
     * its field to null. Money is read from key "je", body comes from the game name in
     * RechargeSettings, and the three extras keep their earlier values.
     */
    public Order fillFromMap(HashMap<String, String> data) {
        if (null == instance) {
            instance = new Order();
        }
        instance.token = data.get("token");
        instance.uname = data.get("uname");
        instance.uid = data.get("uid");
        instance.server = data.get("server");
        instance.mark = data.get("mark");
        instance.money = data.get("je");
        instance.subject = data.get("subject");
        instance.body = RechargeSettings.getSettings().getGameName();

        return instance;
    }

    /**
     * Encode the order fields with the given key into a short MD5 digest.
     */
    public String encode(String encodeKey) {
        // Falls back to the raw user name, after logging a warning, if UTF-8 encoding is reported
        // as unsupported.
        String uname = this.uname;
        try {
            uname = URLEncoder.encode(this.uname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FtnnLog.w("Order", e.getMessage());
        }

        StringBuffer encode = new StringBuffer();
        // The digest depends on this order: game union, key, money, mark, uid, encoded uname,
        // token; a null field appends the text "null".
        encode.append(RechargeSettings.getSettings().getGameUnion())
              .append(encodeKey).append(money).append(mark).append(uid).append(uname).append(token);

        // The bytes come from the platform default charset, and flag 10 is Base64.URL_SAFE |
        // Base64.NO_WRAP. The MD5 text is cut to characters 8 through 23, 16 characters in all, so
        // any digest shorter than 24 characters would throw.
        return StringUtils.strToMd5(Base64.encodeToString(encode.toString().getBytes(), 10)).substring(8, 24);

    }

    /**
     * Builds a new Order from the getters through the private constructor; the result is not
     * stored as the shared instance.
     */
    public Order copy() {
        return new Order(getToken(), getUname(), getUid(),
                getServer(), getMark(), getMoney(),
                getSubject(), getBody(),
                getExtra1(), getExtra2(), getExtra3());
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMoney() {
        return money;
    }

    /**
     * Parses money, passing -1 to str2Int as the fallback value.
     */
    public int getMoneyInt() {
        return StringUtils.str2Int(money, -1);
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    @Override
    public String toString () {
        return "Order: [" + token + ", " + uname + ", " + uid + ", " + server + ", " + mark
                + ", " + money + ", " + subject + ", " + body + ", " + extra1 + ", " + extra2 + ", " + extra3 + "]";
    }
}
