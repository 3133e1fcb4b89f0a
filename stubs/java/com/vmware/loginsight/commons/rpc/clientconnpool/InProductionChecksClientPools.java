// Stand-in for the product's Thrift client pools: hands out the production-checks service of this
// node, answered in this process.
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.prodcheck.InProcessProductionChecks;
import com.vmware.loginsight.prodcheck.service.InProductionChecks;

public class InProductionChecksClientPools {
    private static final InProductionChecksClientPools instance = new InProductionChecksClientPools();

    public static InProductionChecksClientPools getInstance() {
        return instance;
    }

    public InProductionChecks.Iface getLocalClientStub() {
        return InProcessProductionChecks.getInstance();
    }
}
