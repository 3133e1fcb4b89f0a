// Stand-in for the product's production-checks service (a separate service that collects the
// checks of every node): runs its checks on this node, the only node, when asked.
package com.vmware.loginsight.prodcheck;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.prodcheck.service.InProductionChecks;
import com.vmware.loginsight.prodcheck.service.TCheckResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every call recomputes the results in this process from this JVM's heap and this host's disk,
 * with no caching and no call to another node, so the cluster results hold one entry per check, in
 * list order, for this node alone.
 */
public class InProcessProductionChecks implements InProductionChecks.Iface {
    private static final InProcessProductionChecks instance = new InProcessProductionChecks();
    private static final List<String> CHECKS = Arrays.asList("cluster-membership", "data-disk-space", "heap-memory");

    public static InProcessProductionChecks getInstance() {
        return instance;
    }

    @Override
    public List<String> availableCheckNames() {
        return CHECKS;
    }

    @Override
    public List<TCheckResult> getClusterCheckResults() {
        List<TCheckResult> results = new ArrayList<>();
        for (String name : CHECKS) {
            results.add(run(name));
        }
        return results;
    }

    @Override
    public List<String> getClusterCheckResultsAsJson() {
        ObjectMapper mapper = new ObjectMapper();
        List<String> results = new ArrayList<>();
        for (TCheckResult result : getClusterCheckResults()) {
            results.add(mapper.valueToTree(result).toString());
        }
        return results;
    }

    private static TCheckResult run(String name) {
        switch (name) {
            case "cluster-membership":
                try {
                    ConfigReader.getConfigSection(DistributedConfig.class).getDaemonForCurrentHost();
                    return new TCheckResult(name, "green", "This node is a member of the cluster.");
                } catch (Exception e) {
                    return new TCheckResult(name, "red", e.getMessage());
                }
            case "data-disk-space": {
                File data = new File(FileManager.getUnsafeLocationInApplication("."));
                while (!data.exists() && data.getParentFile() != null) {
                    data = data.getParentFile();
                }
                return level(name, 100.0 * data.getUsableSpace() / Math.max(1, data.getTotalSpace()), 10, 5,
                    "% of the data folder's disk is free");
            }
            default: {
                Runtime runtime = Runtime.getRuntime();
                double free = 100.0 * (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / runtime.maxMemory();
                return level(name, free, 20, 5, "% of the heap is free");
            }
        }
    }

    /** green at or above the first limit, yellow at or above the second, red below. */
    private static TCheckResult level(String name, double free, double green, double yellow, String what) {
        String status = free >= green ? "green" : free >= yellow ? "yellow" : "red";
        return new TCheckResult(name, status, String.format("%.1f%s", free, what));
    }
}
