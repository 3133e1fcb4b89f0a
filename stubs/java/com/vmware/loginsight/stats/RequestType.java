// Stand-in for the daemon's Thrift enum of statistics requests: per node (INDIVIDUAL).
package com.vmware.loginsight.stats;

public enum RequestType {
    INDIVIDUAL
}
