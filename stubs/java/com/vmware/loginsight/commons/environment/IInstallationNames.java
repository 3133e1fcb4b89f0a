// Stand-in for the product's outside environment library: names of files and folders of the
// installation, relative to the data folder. SUPPORT_BUNDLE_LOCATION is the absolute path of the
// support bundles' folder in it, since its user puts a '/' before it.
package com.vmware.loginsight.commons.environment;


import java.io.File;

public interface IInstallationNames {
    String SUPPORT_BUNDLE_LOCATION = new File(FileManager.getUnsafeLocationInApplication("support-bundles"))
        .getAbsolutePath();
    String DEFAULT_CONFIG_XSD = "config/user-config.xsd";
    String PACKAGE_VERIFICATION_KEY = "keys/package-verification.pem";
}
