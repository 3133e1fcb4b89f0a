package com.vmware.loginsight.api.providers.host;

/**
 * Which hosts to list: those whose name contains hostnameFilter (case-insensitive, all when
 * empty), one page of them, most recently heard from first.
 */
public class HostsRequest {
    String hostnameFilter;
    /** Hosts skipped before the page. */
    int offset;
    /** Hosts in the page; 0 for all. */
    int limit;
}
