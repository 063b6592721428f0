/*
 * Thin String-only wrapper over one private SharedPreferences file named by the caller.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefUtils {
    private final SharedPreferences prefs;

    public SharedPrefUtils(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setProperty(String key, String value) {
        // commit writes synchronously, so the calling thread waits for the disk.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * All entries go into one editor and are saved together in a single commit.
     */
    public void setProperties(HashMap<String, String> props) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : props.entrySet())
            editor.putString(e.getKey(), e.getValue());
        editor.commit();
    }
}
