// Stand-in for the share SDK's share arguments: a map of values and the failure message of the share.
package com.netease.ntsharesdk;

import java.util.HashMap;

public class ShareArgs {
    private final HashMap<String, Object> values = new HashMap<String, Object>();
    private String failMsg;

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setFailMsg(String msg) {
        failMsg = msg;
    }

    public String getFailMsg() {
        return failMsg;
    }
}
