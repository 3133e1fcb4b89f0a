package com.vmware.loginsight.api.providers.time;

import java.util.List;

/**
 * The NTP servers, each a host name or address with an optional ":port" (123 by default).
 */
public class TimeRequest {
    public List<String> ntpServers;
}
