package com.vmware.loginsight.api.providers.phonehome;

/** Every how many hours usage data is sent. */
public class PhoneHomeTimeRequestResponse {
    public Integer intervalHours;
}
