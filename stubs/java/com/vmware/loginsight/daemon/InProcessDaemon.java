// Stand-in for the product's daemon (a separate server process reached over Thrift): answers the
// daemon's calls in this process. setConfig reads the configuration XML back with ConfigReader and
// makes its sections current.
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;

import java.util.List;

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
}
