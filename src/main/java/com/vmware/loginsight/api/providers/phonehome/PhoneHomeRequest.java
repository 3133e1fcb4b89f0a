package com.vmware.loginsight.api.providers.phonehome;

/** Whether to take part in the customer experience program (send usage data home). */
public class PhoneHomeRequest {
    public Boolean enabled;
}
