/*
 * Hashes a stream's bytes with MD5 in 4 KB chunks and returns the digest as 32 lowercase hex
 * digits, closing the stream once it has been read.
 */
package sms.purchasesdk.cartoon.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String computeMd5(InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // I/O errors and a missing MD5 provider both surface as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
