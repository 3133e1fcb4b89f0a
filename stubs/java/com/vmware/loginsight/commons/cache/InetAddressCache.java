// Stand-in for the product's name-resolution cache: the addresses a host name resolves to, kept for
// a minute so that repeated lookups do not each ask the name service.
package com.vmware.loginsight.commons.cache;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InetAddressCache {
    private static final InetAddressCache instance = new InetAddressCache();
    private static final long EXPIRE_MILLIS = 60000;
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static InetAddressCache getInstance() {
        return instance;
    }

    /** The addresses of hostname, as text; none when it does not resolve. */
    @SuppressWarnings("unchecked")
    public List<String> enumerateAddress(String hostname) {
        long now = System.currentTimeMillis();
        Object[] entry = entries.get(hostname);
        if (entry == null || (long) entry[1] < now) {
            List<String> addresses = new ArrayList<>();
            try {
                for (InetAddress address : InetAddress.getAllByName(hostname)) {
                    addresses.add(address.getHostAddress());
                }
            } catch (Exception e) {
                // an unknown name has no addresses
            }
            entry = new Object[] {Collections.unmodifiableList(addresses), now + EXPIRE_MILLIS};
            entries.put(hostname, entry);
        }
        return (List<String>) entry[0];
    }
}
