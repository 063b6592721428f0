/*
 * Keeps a process-wide table of PayTypeItem objects keyed by numeric pay type id. The table is
 * filled from the online JSON and then patched with display texts from a raw XML resource. The
 * constructor or load creates the table, and load must run the online pass before the local pass
 * because the XML looks up items already in the table. The static helpers read the same table:
 * updateEnabled flags each item for an entered amount, and getById and getByIdString serve lookups
 * from classes such as PayIco. Calling a static helper before any table exists throws
 * NullPointerException.
 */
package cn.m4399.recharge.paycore;

import android.util.SparseArray;
import android.util.Xml;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayTypeInfo;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PayTypeVector {

    /**
     * Static, so every PayTypeVector instance and every static caller share one table.
     */
    private static SparseArray<PayTypeItem> payTypes;

    public PayTypeVector() {
        // Each new instance replaces the shared table with an empty one, dropping any items loaded
        // before.
        payTypes = new SparseArray<PayTypeItem>();
    }

    /**
     * Load data from configuration of local and from Service online.
     *
     * @param json online pay type data
     * @return Are both loaded?
     */
    public boolean load(JSONObject json) {
        if (payTypes == null) {
            payTypes = new SparseArray<PayTypeItem>();
        }

        // Both passes run even if the online pass fails; the result is true only when both
        // succeed.
        boolean online = loadOnline(json);
        boolean local = loadLocalConfig();

        return online && local;
    }

    /**
     * Load payments from online sdk.
     *
     * @param json JSONObject
     * @return Is loaded?
     */
    private boolean loadOnline(JSONObject json) {
        try {
            String key;
            Iterator<String> keys = json.keys();
            boolean hideSms = false, hideUnlisted = false;
            while (keys.hasNext()) {
                key = keys.next();
                // Keys with JSON null values are skipped, and a non-numeric key is stored under id
                // -1.
                if (!json.isNull(key)) {
                    int id = StringUtils.str2Int(key, -1);

                    // Hide SMS payments other than the primary one
                    hideSms = PayKeyCodes.smsCodes.contains(id) && RechargeSettings.getSettings().getPrimarySms() != id;
                    // Pay type 82 is never listed
                    hideUnlisted = 82 == id;

                    // Hidden ids never enter the table, so later lookups for them return null.
                    if (hideSms || hideUnlisted) {
                        continue;
                    }

                    JSONObject jInfo = json.optJSONObject(key);
                    PayTypeInfo info = new PayTypeInfo(jInfo);
                    PayTypeItem item = new PayTypeItem(key, info);
                    payTypes.put(id, item);
                }
            }
        } catch (Exception e) {
            FtnnLog.e("PayTypeVector", "Load recharging online sdk error: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Load local configuration for merging, such as text, link, etc.
     *
     * @return Is loaded?
     */
    private boolean loadLocalConfig() {
        boolean ok = true;
        // The raw resource id is looked up by name through FtnnRes on each call.
        InputStream is = AppEnvironment.getAppContext().getResources().openRawResource(getConfigResId());

        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setInput(is, "UTF-8");
        } catch (XmlPullParserException e) {
            FtnnLog.e("PayTypeVector", "Creat Xml pull paser error: " + e.getMessage());
            // The stream is closed here because this early return never reaches the finally block
            // below.
            try { is.close(); } catch (IOException ignored) { }
            return false;
        }

        try {
            PayTypeItem item = null;
            int eventType = xpp.getEventType(); // start_document

            String nodeName, valueId;
            while (XmlPullParser.END_DOCUMENT != eventType) {
                nodeName = xpp.getName();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // Each paytype tag selects the item that the following child tags edit,
                        // until the next paytype tag.
                        if (nodeName.equalsIgnoreCase("paytype")) {
                            valueId = xpp.getAttributeValue("", "id");

                            // An id of "-1" in the XML maps to the primary SMS id (primarySmsCode), unless
                            // it is -1.
                            if ("-1".equals(valueId) && PayKeyCodes.primarySmsCode != -1) {
                                item = getById(PayKeyCodes.primarySmsCode);
                            } else {
                                item = getByIdString(valueId);
                            }
                            // An id not in the table gets a fresh item held only in this loop, so
                            // its child tags are parsed without changing the table.
                            if (null == item) {
                                item = new PayTypeItem(valueId, new PayTypeInfo());
                            }

                        } else if (nodeName.equalsIgnoreCase("shortname")) {
                            // nextText reads the element text and leaves the parser on the end
                            // tag. A child tag before any paytype tag finds item null, and the
                            // resulting NullPointerException ends the pass with false.
                            item.info.shortName = FtnnRes.RStringStr(xpp.nextText());

                        } else if (nodeName.equalsIgnoreCase("unit")) {
                            item.info.unit = FtnnRes.RStringStr(xpp.nextText());

                        } else if (nodeName.equalsIgnoreCase("page")) {
                            String title = xpp.getAttributeValue("", "title");
                            item.info.pageTitle = FtnnRes.RStringStr(title);

                        } else if (nodeName.equalsIgnoreCase("instructiron")) {
                            String insLink = xpp.getAttributeValue("", "insLink");
                            String insTitle = xpp.getAttributeValue("", "insTitle");
                            item.info.instructionLink = FtnnRes.RStringStr(insLink);
                            item.info.instructionTitle = FtnnRes.RStringStr(insTitle);
                        }
                        break;

                    default:
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            ok = false;
            FtnnLog.e("PayTypeVector", "Load recharging local config error: " + e.getMessage());
        } finally {
            try { is.close(); } catch (IOException ignored) { }
        }

        return ok;
    }

    private int getConfigResId() {
        return FtnnRes.R("m4399_rec_paytype", "raw");
    }

    public static void updateEnabled(String money) {
        // With excess support, an amount that does not match the allowed text can still pass if it
        // lies between 1 and the largest allowed value.
        boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();
        for (int i = 0; i < payTypes.size(); ++i) {
            PayTypeItem item = payTypes.valueAt(i);
            if (item == null) {
                continue;
            }

            // Filter out all sdks which are not supported by the money entered.
            item.setEnabled(StringUtils.match(money, item.info.allowMoney) ?
                    true : supportExcess ? isWithinMax(money, item.info.allowMoney)
                    : false);
        }
        logAll();
    }

    private static boolean isWithinMax(String money, String allowed) {
        boolean ok = false;
        // Non-numeric amounts and parts default to 1. With "10,20-100" max becomes 100, so "50"
        // passes, "150" fails and "0" fails the lower bound.
        int moneyInt = StringUtils.str2Int(money, 1);

        String[] denominations = allowed.split(",|-");
        int max = 1;
        for (int i = 0; i < denominations.length; ++i) {
            int value = StringUtils.str2Int(denominations[i], 1);
            if (value > max) {
                max = value;
            }
        }

        if (moneyInt <= max && moneyInt >= 1) {
            ok = true;
        }

        return ok;
    }

    /**
     * Logs every item at verbose level through its toString.
     */
    public static void logAll() {
        for (int i = 0; i < payTypes.size(); ++i) {
            FtnnLog.v("PayTypeVector", payTypes.valueAt(i));
        }
    }

    public static PayTypeItem getById(int id) {
        // SparseArray.get returns null for an id not in the table.
        return payTypes.get(id);
    }

    public static PayTypeItem getByIdString(String id) {
        // A non-numeric id maps to -1, which finds only an item stored under -1.
        int i = StringUtils.str2Int(id, -1);
        return payTypes.get(i, null);
    }
}
