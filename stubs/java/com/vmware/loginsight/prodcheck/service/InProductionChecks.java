// Stand-in for the product's production-checks Thrift service definition: the calls the API server
// makes on it. prodcheck.InProcessProductionChecks answers them in this process.
package com.vmware.loginsight.prodcheck.service;

import java.util.List;

import org.apache.thrift.TException;

public class InProductionChecks {
    public interface Iface {
        List<String> availableCheckNames() throws TException;

        List<TCheckResult> getClusterCheckResults() throws TException;

        /** The results, each as a JSON object. */
        List<String> getClusterCheckResultsAsJson() throws TException;
    }
}
