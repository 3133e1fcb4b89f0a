// Stand-in for the daemon's Thrift struct of one statistic's values on one node: its kind and
// count, and the rates (meters) or the distribution (histograms); what a kind lacks stays unset.
package com.vmware.loginsight.stats;

public class StatData {
    private final String kind;
    private final long count;
    private Double meanRate;
    private Double oneMinuteRate;
    private Double min;
    private Double max;
    private Double mean;
    private Double stdDev;

    public StatData(String kind, long count) {
        this.kind = kind;
        this.count = count;
    }

    public StatData setRates(double meanRate, double oneMinuteRate) {
        this.meanRate = meanRate;
        this.oneMinuteRate = oneMinuteRate;
        return this;
    }

    public StatData setDistribution(double min, double max, double mean, double stdDev) {
        this.min = min;
        this.max = max;
        this.mean = mean;
        this.stdDev = stdDev;
        return this;
    }
}
