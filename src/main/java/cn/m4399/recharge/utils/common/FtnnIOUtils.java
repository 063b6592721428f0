/*
 * Reads a whole file into a String in one call and returns null instead of throwing.
 */
package cn.m4399.recharge.utils.common;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FtnnIOUtils {
    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readFile(File file) {
        if (file == null || !file.isFile())
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length; readFully throws an EOFException, an
            // IOException giving null, if the file shrinks first.
            byte[] buf = new byte[(int) file.length()];
            in.readFully(buf);
            return new String(buf, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
