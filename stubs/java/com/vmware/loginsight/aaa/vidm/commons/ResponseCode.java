// Stand-in for the product's outside identity-manager client library: HTTP status codes it names.
package com.vmware.loginsight.aaa.vidm.commons;

public enum ResponseCode {
    MULTI_STATUS(207);

    private final int value;

    ResponseCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
