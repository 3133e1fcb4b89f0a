// Stand-in for the daemon's Thrift struct of cache options of a statistics request.
package com.vmware.loginsight.stats;

public class CacheOptions {
    private boolean useCache = true;

    public CacheOptions setUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }
}
