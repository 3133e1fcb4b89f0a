// Stand-in for the product's Thrift client registry: hands out the in-process stand-ins of the
// services instead of network clients.
package com.vmware.loginsight.web.thrift;

import com.vmware.loginsight.daemon.InProcessDaemon;
import com.vmware.loginsight.logexport.LogExportService;
import com.vmware.loginsight.services.ServiceName;

public class ThriftStubsRegistry {
    @SuppressWarnings("unchecked")
    public static <T> T getClientStub(ServiceName service, String methodName) {
        switch (service) {
            case DAEMON_SERVICE:
                return (T) InProcessDaemon.getInstance();
            case LOG_EXPORT_SERVICE:
                return (T) LogExportService.getInstance();
            default:
                throw new IllegalArgumentException("No client for " + service);
        }
    }

    public static Object getClientStub(ServiceName service) {
        return getClientStub(service, null);
    }
}
