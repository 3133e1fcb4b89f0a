package com.vmware.loginsight.api;

import java.util.List;

/**
 * The services of this node that an upgrade replaces.
 */
public class UpgradeListServicesResponse {
    public List<String> services;

    public UpgradeListServicesResponse(List<String> services) {
        this.services = services;
    }
}
