// Stand-in for the product's daemon Thrift structs: the role of this node in its cluster.
package com.vmware.loginsight.daemon.protocol.commands;

public enum StrataNodeType {
    UNKNOWN, STANDALONE, WORKER, JOINING
}
