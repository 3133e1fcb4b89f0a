package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

/**
 * The body of PUT /api/v1/cluster/vips/{uuid}: what changes; a field left out keeps its value.
 */
public class VipEditRequest {
    public String ipAddress;
    public String fqdn;

    public void validate() throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors();
        if (ipAddress == null && fqdn == null) {
            errors.required("ipAddress", "fqdn").validate(this);
        }
        if (ipAddress != null || errors.hasErrors()) {
            VipAddRequest.checkIpAddress(errors, ipAddress);
        }
    }
}
