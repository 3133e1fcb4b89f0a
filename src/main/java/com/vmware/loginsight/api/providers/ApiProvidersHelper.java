package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration access shared by the providers.
 */
public class ApiProvidersHelper {

    /** A copy of the current configuration section of that class. */
    public static Object loadConfig(Class<?> sectionClass) throws ApiProvidersException {
        try {
            return ConfigReader.getConfigSection(sectionClass);
        } catch (Exception e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                "Unable to read the configuration: " + e.getMessage());
        }
    }

    /** Sends the section to the daemon, which makes it current. */
    public static void saveConfig(IConfigSectionHandler config) throws ApiProvidersException {
        SetConfigResult result;
        try {
            SetConfigRequest request = new SetConfigRequest()
                .setConfigBlob(ConfigWriter.generateConfigXml(Collections.singletonList(config), (Reader) null, true))
                .setConfigGeneration(-42);
            DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "setConfig");
            result = stub.setConfig(request);
        } catch (Exception e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                "Unable to save the configuration: " + e.getMessage());
        }
        if (result.isSetError()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, result.error);
        }
    }

    /** The nodes of the cluster that are members: every node but those still waiting to be approved. */
    public static List<StrataNodeInfo> getConnectedNodes(DistributedConfig config) {
        List<StrataNodeInfo> nodes = new ArrayList<>();
        for (DaemonInfo daemon : config.getDaemons()) {
            if (!"JOINING".equals(daemon.getRole())) {
                nodes.add(new StrataNodeInfo(daemon.getHost(), daemon.getToken()));
            }
        }
        return nodes;
    }
}
