package com.vmware.loginsight.api.providers.phonehome;

/** Whether the node takes part in the customer experience program. */
public class PhoneHomeResponse {
    public boolean enabled;
}
