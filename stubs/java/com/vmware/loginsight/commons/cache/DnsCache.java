// Stand-in for the product's DNS cache: reverse lookups of addresses, kept for a while so that a
// busy sender is not looked up on every request.
package com.vmware.loginsight.commons.cache;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class DnsCache {
    private final int maxEntries;
    private final long expireMillis;
    private final Map<String, Object[]> entries;

    /** maxEntries: how many names it keeps (oldest dropped first); expireSeconds: how long one is kept. */
    public DnsCache(int maxEntries, long expireSeconds) {
        this.maxEntries = maxEntries;
        this.expireMillis = expireSeconds * 1000;
        this.entries = new LinkedHashMap<String, Object[]>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > DnsCache.this.maxEntries;
            }
        };
    }

    /** The host name of the address (the address itself when it has none). */
    public synchronized String getHostname(String address) throws Exception {
        Object[] entry = entries.get(address);
        long now = System.currentTimeMillis();
        if (entry == null || (long) entry[1] < now) {
            entry = new Object[] {InetAddress.getByName(address).getCanonicalHostName(), now + expireMillis};
            entries.put(address, entry);
        }
        return (String) entry[0];
    }
}
