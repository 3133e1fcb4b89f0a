/*
 * Gives the API the agents list and changes to agent groups, passing each call on to the
 * AgentManager singleton. A group travels as an ObjectNode that toGroup builds from a validated
 * request, holding name, namespace, config and filter. A group is matched by its name and
 * namespace. The add and upsert methods are synchronized on the one instance, so the existence
 * check and the put in addAgentsGroup act as one step with respect to each other.
 */
package com.vmware.loginsight.api.providers.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.List;

/**
 * The agents that have reported their status, and the agent groups; both are kept by the agent
 * manager.
 */
public class AgentsConfigurationProvider {
    private static final AgentsConfigurationProvider instance = new AgentsConfigurationProvider();
    private static final ObjectMapper mapper = new ObjectMapper();

    public static AgentsConfigurationProvider getInstance() {
        return instance;
    }

    public List<ObjectNode> getAgentsList() {
        // Passes no filter, unlike searchAgents.
        return AgentManager.INSTANCE.findAgents(null);
    }

    public List<ObjectNode> searchAgents(AgentsRequest request) {
        return AgentManager.INSTANCE.findAgents(mapper.valueToTree(request.filter));
    }

    public List<ObjectNode> getAgentsGroups() {
        return AgentManager.INSTANCE.getGroups();
    }

    /** Refuses a group that exists already. */
    public synchronized void addAgentsGroup(AgentsGroupRequest request) throws ApiProvidersException {
        ObjectNode group = toGroup(request);
        // The namespace is read from the built group, so a null namespace in the request is
        // checked as "".
        if (AgentManager.INSTANCE.hasGroup(request.name, group.get("namespace").asText())) {
            throw new ApiProvidersException(HttpResponseCode.CONFLICT, "The agent group " + request.name + " exists already.");
        }
        AgentManager.INSTANCE.putGroup(group);
    }

    /** True when the group is new. */
    public synchronized boolean upsertAgentsGroup(AgentsGroupRequest request) throws ApiProvidersException {
        // Unlike addAgentsGroup, this replaces an existing group with the same name and namespace
        // instead of refusing it.
        return AgentManager.INSTANCE.putGroup(toGroup(request));
    }

    public void deleteAgentsGroup(String groupName, String cpNameSpace) throws ApiProvidersException {
        // deleteGroup answers false when nothing matched, and that becomes a 404.
        if (!AgentManager.INSTANCE.deleteGroup(groupName, cpNameSpace)) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No agent group " + groupName
                + (cpNameSpace.isEmpty() ? "" : " in namespace " + cpNameSpace) + ".");
        }
    }

    private static ObjectNode toGroup(AgentsGroupRequest request) throws ApiProvidersException {
        ValidationErrors validation = new ValidationErrors().required("name");
        // A missing request, or a null or blank name, is refused, with the errors for each field
        // as details.
        if (request == null || validation.validate(request).hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                validation.getErrors(), "Invalid agent group.");
        }
        // A null namespace or config is stored as an empty string.
        ObjectNode group = mapper.createObjectNode().put("name", request.name)
            .put("namespace", request.namespace == null ? "" : request.namespace)
            .put("config", request.config == null ? "" : request.config);
        // The filter is converted to a JSON tree and set with set, since put has no overload that
        // takes an arbitrary object.
        group.set("filter", mapper.valueToTree(request.filter));
        return group;
    }
}
