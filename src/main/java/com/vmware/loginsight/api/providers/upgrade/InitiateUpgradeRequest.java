package com.vmware.loginsight.api.providers.upgrade;

/**
 * The PAK to upgrade with: a URL to download it from, or the name of one already on this node.
 */
public class InitiateUpgradeRequest {
    public String pakUrl;
    public String pakFileName;

    public InitiateUpgradeRequest() {
    }

    public InitiateUpgradeRequest(String pakFileName) {
        this.pakFileName = pakFileName;
    }
}
