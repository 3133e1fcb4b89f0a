// Stand-in for the search engine's Thrift enum of the time order of results.
package com.vmware.loginsight.analytics;

public enum OrderDirection {
    ASC, DESC
}
