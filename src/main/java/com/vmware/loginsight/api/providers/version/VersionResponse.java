package com.vmware.loginsight.api.providers.version;

/**
 * The server's version, as "version-build".
 */
public class VersionResponse {
    public String version;
}
