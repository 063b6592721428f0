/*
 * Keeps a Properties copy in memory, loaded once in the constructor. setProperty writes the whole
 * set back to the file after each change. Reads never touch the disk.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A properties file "file" in the app's private directory "dir", written on every change.
 */
public class PropertyUtils {
    private final File file;
    private final Properties props = new Properties();

    public PropertyUtils(Context context, String dir, String file) {
        this.file = new File(context.getDir(dir, Context.MODE_PRIVATE), file);
        // Any IOException, not only a missing file, leaves the properties empty.
        try (FileInputStream in = new FileInputStream(this.file)) {
            props.load(in);
        } catch (IOException e) {
            // no file yet
        }
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public String getProperty(String key, String defValue) {
        return props.getProperty(key, defValue);
    }

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
        // Rewrites the entire file; a failed write is only logged, so memory and disk can then
        // differ.
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            FtnnLog.w("PropertyUtils", e);
        }
    }
}
