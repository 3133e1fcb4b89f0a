// Stand-in for the product's outside services library: the names of the product's services.
package com.vmware.loginsight.services;

public enum ServiceName {
    DAEMON_SERVICE, LOG_EXPORT_SERVICE
}
