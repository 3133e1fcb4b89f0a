/*
 * Builds the server's version answer from the build's Version defaults; one shared instance serves
 * every caller.
 */
package com.vmware.loginsight.api.providers.version;

import com.vmware.loginsight.commons.Version;

public class VersionProvider {
    private static final VersionProvider instance = new VersionProvider();

    public static VersionProvider getInstance() {
        return instance;
    }

    /** The version and build number this build carries. */
    public VersionResponse getVersion() {
        VersionResponse response = new VersionResponse();
        // Joins the version and the build number with a hyphen, giving "version-build".
        response.version = Version.getDefaultInstance().version() + "-" + Version.getDefaultInstance().build();
        return response;
    }
}
