// Stand-in for the product's outside configuration library: the NTP servers the nodes keep their
// clocks by.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

public class TimeConfig implements IConfigSectionHandler {
    private List<String> ntpServers = new ArrayList<>();

    public List<String> getNtpServers() {
        return ntpServers;
    }

    public void setNtpServers(List<String> ntpServers) {
        this.ntpServers = new ArrayList<>(ntpServers);
    }
}
