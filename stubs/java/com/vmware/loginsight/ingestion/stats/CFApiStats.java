// Stand-in for the product's ingestion statistics: counts of the events the ingestion API accepted
// and of the requests it turned away, kept as metrics of this process.
package com.vmware.loginsight.ingestion.stats;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;

public class CFApiStats {
    private static final CFApiStats instance = new CFApiStats();
    private final Counter received = LogInsightMetrics.getInstance().createCounter(CFApiStats.class, "received-messages");
    private final Counter rejected = LogInsightMetrics.getInstance().createCounter(CFApiStats.class, "rejected-requests");

    public static CFApiStats getInstance() {
        return instance;
    }

    public void received(int messages, long timeMillis) {
        received.inc(messages);
    }

    public void rejected(long timeMillis) {
        rejected.inc();
    }
}
