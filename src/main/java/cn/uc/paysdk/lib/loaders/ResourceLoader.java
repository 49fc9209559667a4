package cn.uc.paysdk.lib.loaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The SDK's UI texts, from cn/uc/paysdk/strings.properties (UTF-8) on the classpath.
 */
public class ResourceLoader {
    private static Properties strings;

    /**
     * The text of the key, or the key itself when there is none.
     */
    public static synchronized String getString(String key) {
        if (strings == null) {
            strings = new Properties();
            InputStream in = ResourceLoader.class.getResourceAsStream("/cn/uc/paysdk/strings.properties");
            try {
                strings.load(new InputStreamReader(in, "UTF-8"));
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the SDK's texts", e);
            }
        }
        return strings.getProperty(key, key);
    }
}
