// Stand-in for the product's outside commons library: the version and build number the build
// wrote into version.properties.
package com.vmware.loginsight.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {
    private static final Version defaultInstance = new Version();

    private final Properties properties = new Properties();

    private Version() {
        try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read version.properties", e);
        }
    }

    public static Version getDefaultInstance() {
        return defaultInstance;
    }

    public String version() {
        return properties.getProperty("version", "0.0.0");
    }

    public String build() {
        return properties.getProperty("build", "0");
    }
}
