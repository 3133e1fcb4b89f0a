package com.vmware.loginsight.api.providers.agent;

/**
 * Turns agent auto-update on or off: with it on, an agent reporting its status is told of a newer
 * package of its type.
 */
public class AgentsAutoUpdateRequest {
    Boolean enabled;
}
