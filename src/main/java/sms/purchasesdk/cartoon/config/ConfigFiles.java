package sms.purchasesdk.cartoon.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's config files, carried as class-path resources under dmiap/ (in an APK: its java
 * resources). Each getter returns the file's text, or null when the file is absent.
 */
public class ConfigFiles {

    public static String getIapWoXml() {
        return read("dmiap/iap_wo.xml");
    }

    public static String getIapCorpXml() {
        return read("dmiap/iap_corp.xml");
    }

    public static String getPriceXml() {
        return read("dmiap/price.xml");
    }

    private static String read(String name) {
        // The name is resolved by the class loader, so it has no leading slash.
        InputStream in = ConfigFiles.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            // Decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
