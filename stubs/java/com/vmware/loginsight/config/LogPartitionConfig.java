// Stand-in for the product's outside configuration library: the data partition section. The
// daemon stores an event in the first enabled partition whose filter it matches, keeps it for the
// partition's retention period, and then archives it to the partition's archive location if set.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

public class LogPartitionConfig implements IConfigSectionHandler {
    private List<Partition> partitions = new ArrayList<>();

    public static class Partition extends ConfigRule {
        /** A query on the event's fields, e.g. "appname=web*". */
        public String filter;
        public int retentionPeriod = 30;
        public boolean archiveEnabled = false;
        /** nfs://host/path */
        public String archiveLocation;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }
}
