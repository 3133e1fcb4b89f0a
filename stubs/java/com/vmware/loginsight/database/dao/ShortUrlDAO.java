// Stand-in for the product's short-URL table (Cassandra): maps short names to the long URLs they
// stand for, in memory for the life of the process.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.cassandra.CassandraException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShortUrlDAO {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int NAME_LENGTH = 8;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> redirects = new ConcurrentHashMap<>();
    private static final Map<String, String> shortNames = new ConcurrentHashMap<>();

    /** The long URL of that short name, or null when there is none. */
    public String getRedirect(String shortName) {
        return redirects.get(shortName);
    }

    /** The short name of the URL: the one it already has, or a new random one. */
    public synchronized String shortenUrl(String longUrl) throws CassandraException {
        if (longUrl == null) {
            throw new CassandraException("A short URL needs a long URL");
        }
        String shortName = shortNames.get(longUrl);
        if (shortName == null) {
            do {
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < NAME_LENGTH; i++) {
                    name.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
                }
                shortName = name.toString();
            } while (redirects.containsKey(shortName));
            redirects.put(shortName, longUrl);
            shortNames.put(longUrl, shortName);
        }
        return shortName;
    }
}
