// Stand-in for the product's production-checks Thrift structs: one check's result on the cluster.
package com.vmware.loginsight.prodcheck.service;

public class TCheckResult {
    public String name;
    /** green, yellow or red. */
    public String status;
    public String message;

    public TCheckResult(String name, String status, String message) {
        this.name = name;
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }
}
