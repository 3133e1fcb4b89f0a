// Stand-in for the product's daemon (a separate server process reached over Thrift): answers the
// daemon's calls in this process. setConfig reads the configuration XML back with ConfigReader and
// makes its sections current. Every section applies at once, so no restart is ever required.
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.StatData;
import com.vmware.loginsight.stats.StatId;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;

import java.util.List;
import java.util.Map;

public class InProcessDaemon implements DaemonCommands.Iface {
    private static final InProcessDaemon instance = new InProcessDaemon();

    public static InProcessDaemon getInstance() {
        return instance;
    }

    @Override
    public synchronized SetConfigResult setConfig(SetConfigRequest request) {
        SetConfigResult result = new SetConfigResult();
        try {
            List<IConfigSectionHandler> sections = ConfigReader.readConfigSections(request.configBlob);
            for (IConfigSectionHandler section : sections) {
                ConfigReader.setConfigSection(section);
            }
        } catch (Exception e) {
            result.error = "Invalid configuration: " + e.getMessage();
        }
        return result;
    }

    /** This node's role in the cluster membership; UNKNOWN before deployment. */
    @Override
    public StrataNodeType getNodeType() {
        try {
            return StrataNodeType.valueOf(ConfigReader.getConfigSection(DistributedConfig.class).getDaemonForCurrentHost().getRole());
        } catch (DistributedConfigException e) {
            return StrataNodeType.UNKNOWN;
        }
    }

    /**
     * The statistics of this process's metrics registry. This process is the only node, so each
     * statistic has the values of one node, named by this node's host.
     */
    @Override
    public ClusterStatsResponse getClusterStats(ClusterStatsRequest request) {
        String node;
        try {
            node = ConfigReader.getConfigSection(DistributedConfig.class).getDaemonForCurrentHost()
                .getHost(NetUtils.getIPForCurrentHost());
        } catch (Exception e) {
            node = NetUtils.getIPForCurrentHost();
        }
        ClusterStatsResponse response = new ClusterStatsResponse();
        for (Map.Entry<MetricName, Metric> entry : LogInsightMetrics.getInstance().getRegistry().allMetrics().entrySet()) {
            MetricName name = entry.getKey();
            Metric metric = entry.getValue();
            StatData data;
            if (metric instanceof Counter) {
                data = new StatData("counter", ((Counter) metric).count());
            } else if (metric instanceof Meter) {
                Meter meter = (Meter) metric;
                data = new StatData("meter", meter.count()).setRates(meter.meanRate(), meter.oneMinuteRate());
            } else if (metric instanceof Histogram) {
                Histogram histogram = (Histogram) metric;
                data = new StatData("histogram", histogram.count())
                    .setDistribution(histogram.min(), histogram.max(), histogram.mean(), histogram.stdDev());
            } else {
                continue;
            }
            ClusterStatsResponseData nodes = new ClusterStatsResponseData();
            nodes.getIndividualStatsData().put(node, data);
            response.getStatsData().put(new StatId(name.getGroup(), name.getType(), name.getName()), nodes);
        }
        return response;
    }
}
