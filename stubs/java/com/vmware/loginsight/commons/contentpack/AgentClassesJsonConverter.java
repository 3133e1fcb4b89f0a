// Stand-in for the product's outside content-pack library: agent classes (agent configuration
// groups) a pack brings, scoped to the pack that owns them.
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class AgentClassesJsonConverter {

    /** Marks every agent class object with the pack's name and namespace; null stays null. */
    public static ArrayNode resetAgentNamespace(ArrayNode agentClasses, String name, String namespace) {
        if (agentClasses == null) {
            return null;
        }
        ArrayNode scoped = agentClasses.deepCopy();
        for (JsonNode agentClass : scoped) {
            if (agentClass.isObject()) {
                ((ObjectNode) agentClass).put("contentPackName", name).put("contentPackNamespace", namespace);
            }
        }
        return scoped;
    }
}
