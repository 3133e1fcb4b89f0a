// Stand-in for the product's outside agents library: what agents report (their status), the agent
// groups, and the configuration each agent fetches, kept in memory. An agent's configuration is the
// default one followed by the configuration of every group whose filter its status matches.
package com.vmware.loginsight.agents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public enum AgentManager {
    INSTANCE;

    /** The most agents one server takes status from. */
    public static final int MAX_AGENTS = 10000;
    private static final ObjectMapper mapper = new ObjectMapper();

    /** An agent's configuration, and whether the hash it already holds is that of this one. */
    public static class GetConfigResult {
        public final boolean configUnchanged;
        public final String configData;

        GetConfigResult(boolean configUnchanged, String configData) {
            this.configUnchanged = configUnchanged;
            this.configData = configData;
        }
    }

    private final Map<String, ObjectNode> statuses = new LinkedHashMap<>();
    /** By namespace and name; each is {name, namespace, filter, config}. */
    private final Map<String, ObjectNode> groups = new TreeMap<>();
    private String defaultConfig = "";

    public synchronized ObjectNode getStatus(String agentId) {
        ObjectNode status = statuses.get(agentId);
        return status == null ? null : status.deepCopy();
    }

    /** Stores what the agent reports, with its id and when it was seen; answers the stored status. */
    public synchronized ObjectNode setStatus(String agentId, JsonNode status) throws TooManyAgentsException, BadRequestException {
        if (status == null || !status.isObject()) {
            throw new BadRequestException("The agent status must be a JSON object.");
        }
        if (!statuses.containsKey(agentId) && statuses.size() >= MAX_AGENTS) {
            throw new TooManyAgentsException("This server takes status from at most " + MAX_AGENTS + " agents.");
        }
        ObjectNode stored = ((ObjectNode) status).deepCopy();
        stored.put("agentId", agentId);
        stored.put("lastSeen", System.currentTimeMillis());
        statuses.put(agentId, stored);
        return stored.deepCopy();
    }

    /** The statuses of the agents whose fields match every entry of the filter (all for none). */
    public synchronized List<ObjectNode> findAgents(JsonNode filter) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode status : statuses.values()) {
            if (matches(filter, status)) {
                found.add(status.deepCopy());
            }
        }
        return found;
    }

    public synchronized List<ObjectNode> getGroups() {
        List<ObjectNode> all = new ArrayList<>();
        groups.values().forEach(group -> all.add(group.deepCopy()));
        return all;
    }

    /** Adds or replaces the group; true when it is new. */
    public synchronized boolean putGroup(ObjectNode group) {
        return groups.put(groupKey(group.path("namespace").asText(), group.path("name").asText()), group.deepCopy()) == null;
    }

    public synchronized boolean hasGroup(String name, String namespace) {
        return groups.containsKey(groupKey(namespace, name));
    }

    /** False when there is no such group. */
    public synchronized boolean deleteGroup(String name, String namespace) {
        return groups.remove(groupKey(namespace, name)) != null;
    }

    /** Takes request's "config" text as the default configuration; answers it with its hash. */
    public synchronized ObjectNode setDefaultConfig(JsonNode request) {
        defaultConfig = request.get("config").asText();
        return composeConfigResponse(defaultConfig);
    }

    public synchronized GetConfigResult getAgentConfig(String agentId, String hash, boolean ignoreHash) {
        StringBuilder config = new StringBuilder(defaultConfig);
        ObjectNode status = statuses.get(agentId);
        for (ObjectNode group : groups.values()) {
            if (status != null && matches(group.get("filter"), status) && !group.path("config").asText().isEmpty()) {
                config.append(config.length() == 0 ? "" : "\n").append(group.get("config").asText());
            }
        }
        String text = config.toString();
        return new GetConfigResult(!ignoreHash && hash(text).equals(hash), text);
    }

    /** What an agent receives: {"config": text, "hash": hex SHA-256 of the text}. */
    public static ObjectNode composeConfigResponse(String configData) {
        return mapper.createObjectNode().put("config", configData).put("hash", hash(configData));
    }

    private static String groupKey(String namespace, String name) {
        return (namespace == null ? "" : namespace) + "/" + name;
    }

    /** Each filter field names a status field and a pattern for its text: case is ignored, * matches anything. */
    private static boolean matches(JsonNode filter, JsonNode status) {
        if (filter == null || !filter.isObject()) {
            return true;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = filter.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String regex = ("\\Q" + entry.getValue().asText().toLowerCase(Locale.ROOT) + "\\E").replace("*", "\\E.*\\Q");
            JsonNode value = status.get(entry.getKey());
            if (value == null || !Pattern.matches(regex, value.asText().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
