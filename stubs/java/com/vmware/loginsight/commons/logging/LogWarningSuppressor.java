// Stand-in for the product's outside logging library: logs a message at most once per key within
// a time window.
package com.vmware.loginsight.commons.logging;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class LogWarningSuppressor {
    private final Logger logger;
    private final long windowMillis;
    private final ConcurrentHashMap<Integer, Long> lastLogged = new ConcurrentHashMap<>();

    public LogWarningSuppressor(Logger logger, long windowMillis) {
        this.logger = logger;
        this.windowMillis = windowMillis;
    }

    public void info(int key, String message) {
        long now = System.currentTimeMillis();
        Long last = lastLogged.get(key);
        if (last == null || now - last >= windowMillis) {
            lastLogged.put(key, now);
            logger.info(message);
        }
    }
}
