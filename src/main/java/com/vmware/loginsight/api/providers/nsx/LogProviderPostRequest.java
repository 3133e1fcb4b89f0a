package com.vmware.loginsight.api.providers.nsx;

/**
 * A log provider to set up on the NSX Manager: a syslog exporter, named uniquely, that sends the
 * manager's logs to target (this server as the manager reaches it).
 */
public class LogProviderPostRequest {
    String name;
    String target;
    /** 514 when not given. */
    Integer port;
    /** UDP, TCP or TLS; UDP when not given. */
    String protocol;
    /** The least syslog level sent; INFO when not given. */
    String level;
}
