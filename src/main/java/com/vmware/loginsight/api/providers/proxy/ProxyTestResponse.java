package com.vmware.loginsight.api.providers.proxy;

/**
 * How a test through a proxy went: whether the proxy opened the way to the test URL's server, and
 * what it or the connection said.
 */
public class ProxyTestResponse {
    final boolean success;
    final String message;

    ProxyTestResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
