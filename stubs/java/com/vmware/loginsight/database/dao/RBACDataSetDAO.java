// Stand-in for the product's data set database (Cassandra): keeps the data sets in memory for the
// life of the process.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.rbac.RBACDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RBACDataSetDAO {
    private static final Map<UUID, RBACDataSet> dataSets = new ConcurrentHashMap<>();

    public RBACDataSet getDataSet(UUID id) {
        return dataSets.get(id);
    }

    public List<RBACDataSet> getDataSets() {
        return new ArrayList<>(dataSets.values());
    }

    public RBACDataSet saveDataSet(RBACDataSet dataSet) {
        dataSets.put(dataSet.getId(), dataSet);
        return dataSet;
    }

    public void deleteDataSet(UUID id) {
        dataSets.remove(id);
    }
}
