// Stand-in for the product's daemon Thrift structs: a node of the cluster.
package com.vmware.loginsight.daemon.protocol.commands;

public class StrataNodeInfo {
    public String host;
    public String token;

    public StrataNodeInfo(String host, String token) {
        this.host = host;
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    public String getToken() {
        return token;
    }
}
