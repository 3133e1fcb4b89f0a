// Stand-in for the product's outside logging library: hands out log4j loggers (routed to Play's logback).
package com.vmware.loginsight.lib;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomLogger {
    public static Logger getLogger(Class<?> cls) {
        return LogManager.getLogger(cls);
    }

    public static Logger getLogger(String name) {
        return LogManager.getLogger(name);
    }
}
