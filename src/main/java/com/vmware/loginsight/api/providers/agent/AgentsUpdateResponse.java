package com.vmware.loginsight.api.providers.agent;

/**
 * A package's description with the path it is downloaded from.
 */
public class AgentsUpdateResponse {
    private final AgentInfo agentInfo;
    private String downloadPath;

    public AgentsUpdateResponse(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
