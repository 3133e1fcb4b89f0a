// Stand-in for the product's outside environment library: names of files and folders of the
// installation, relative to the data folder.
package com.vmware.loginsight.commons.environment;

public interface IInstallationNames {
    String SUPPORT_BUNDLE_LOCATION = "/support-bundles";
    String DEFAULT_CONFIG_XSD = "config/user-config.xsd";
    String PACKAGE_VERIFICATION_KEY = "keys/package-verification.pem";
}
