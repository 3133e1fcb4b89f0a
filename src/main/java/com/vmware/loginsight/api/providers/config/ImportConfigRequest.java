package com.vmware.loginsight.api.providers.config;

/** Imports a configuration tarball (an export) that is already on the server. */
public class ImportConfigRequest {
    /** Path of the .tar.gz on the server. */
    public String sourcePath;
}
