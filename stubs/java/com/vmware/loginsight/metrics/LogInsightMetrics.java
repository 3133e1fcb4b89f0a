// Stand-in for the product's metrics library: this process's registry of Yammer counters, meters
// and histograms. The update* calls create a metric on first use; the daemon stand-in's
// getClusterStats reports every metric here.
package com.vmware.loginsight.metrics;

import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.concurrent.TimeUnit;

public class LogInsightMetrics {
    private static final LogInsightMetrics instance = new LogInsightMetrics();
    private final MetricsRegistry registry = new MetricsRegistry();

    public static LogInsightMetrics getInstance() {
        return instance;
    }

    public MetricsRegistry getRegistry() {
        return registry;
    }

    public Counter createCounter(Class<?> owner, String name) {
        return registry.newCounter(owner, name);
    }

    public void updateMeterMark(MetricName name, long mark) {
        registry.newMeter(name, name.getName(), TimeUnit.SECONDS).mark(mark);
    }

    public void updateHistogram(MetricName name, long value) {
        registry.newHistogram(name, true).update(value);
    }

    public void updateCounterInc(MetricName name, long value) {
        registry.newCounter(name).inc(value);
    }

    public void updateCounterDec(MetricName name, long value) {
        registry.newCounter(name).dec(value);
    }
}
