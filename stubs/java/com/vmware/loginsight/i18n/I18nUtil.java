// Stand-in for the product's outside i18n library: the message for a key, from i18n/messages.properties.
package com.vmware.loginsight.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class I18nUtil {
    private static final Properties messages = new Properties();

    static {
        try (Reader in = new InputStreamReader(I18nUtil.class.getResourceAsStream("/i18n/messages.properties"),
                StandardCharsets.UTF_8)) {
            messages.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read i18n/messages.properties", e);
        }
    }

    /** The message, or the key itself when none is defined. */
    public static String getMessage(String key) {
        return messages.getProperty(key, key);
    }
}
