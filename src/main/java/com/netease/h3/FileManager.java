package com.netease.h3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
    /** Writes the bytes to the file, making its folder first; false when it can't be written. */
    public static boolean writeToFile(String path, byte[] data) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The mkdirs result isn't checked. A folder that can't be made shows up as the open
            // failing, which gives false.
            file.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                // close runs even when write throws; a failing close also gives false.
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
