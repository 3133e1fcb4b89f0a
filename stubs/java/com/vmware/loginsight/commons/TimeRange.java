// Stand-in for the product's Thrift struct of a time range (ms since the epoch).
package com.vmware.loginsight.commons;

public class TimeRange {
    private long startTime;
    private long endTime;

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
