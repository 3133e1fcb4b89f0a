package com.vmware.loginsight.api;

/** Body of the statistics updates: mark (meter) or update (histogram), inc or dec (counter). */
public class StatsRequest {
    public Long mark;
    public Long update;
    public Long inc;
    public Long dec;

    @Override
    public String toString() {
        return "mark=" + mark + ", update=" + update + ", inc=" + inc + ", dec=" + dec;
    }
}
