package com.vmware.loginsight.api;

/**
 * The answer of POST /api/v1/upgrades: the PAK's licence agreement and the version it installs.
 */
public class PakEulaResponse {
    public String eula;
    public String version;

    public PakEulaResponse(String eula, String version) {
        this.eula = eula;
        this.version = version;
    }
}
