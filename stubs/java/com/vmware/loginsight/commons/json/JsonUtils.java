// Stand-in for the product's outside JSON helpers, over Jackson.
package com.vmware.loginsight.commons.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectNode newObject() {
        return mapper.createObjectNode();
    }

    public static ArrayNode newArray() {
        return mapper.createArrayNode();
    }

    /** Throws on text that is not JSON or not a JSON object. */
    public static ObjectNode parseToObjectWithException(String json) throws IOException {
        JsonNode node = mapper.readTree(json);
        if (node == null || !node.isObject()) {
            throw new IOException("Not a JSON object");
        }
        return (ObjectNode) node;
    }

    /** Null for text that is not a JSON object. */
    public static ObjectNode parseToObject(String json) {
        try {
            return parseToObjectWithException(json);
        } catch (IOException e) {
            return null;
        }
    }

    /** Throws on text that is not JSON or not a JSON array. */
    public static ArrayNode parseToArrayWithException(String json) throws IOException {
        JsonNode node = mapper.readTree(json);
        if (node == null || !node.isArray()) {
            throw new IOException("Not a JSON array");
        }
        return (ArrayNode) node;
    }

    public static boolean isValidJson(String json) {
        try {
            return json != null && mapper.readTree(json) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The text of the field; null when it is missing or null. */
    public static String getString(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    /** False when the field is missing. */
    public static boolean getBool(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value != null && value.asBoolean();
    }

    /** 0 when the field is missing. */
    public static long getLong(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value == null ? 0 : value.asLong();
    }

    /** 0 when the field is missing. */
    public static int getInt(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value == null ? 0 : value.asInt();
    }

    /** Null when the field is missing or not an array. */
    public static ArrayNode getArray(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value != null && value.isArray() ? (ArrayNode) value : null;
    }

    public static Map<String, Object> nodeToMap(JsonNode node) {
        return mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
    }

    public static List<Object> nodeToList(ArrayNode node) {
        return mapper.convertValue(node, new TypeReference<List<Object>>() {});
    }

    public static String toPrettyString(ObjectNode node) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Thrift structs become JSON through their fields; unset (null) fields are left out. */
    private static final ObjectMapper thriftMapper = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /** The JSON of a Thrift struct: one member per set field, named as the field. */
    public static JsonNode thriftToJson(Object struct) throws JsonParsingException {
        try {
            return thriftMapper.valueToTree(struct);
        } catch (IllegalArgumentException e) {
            throw new JsonParsingException("Unable to convert " + struct.getClass().getSimpleName() + " to JSON", e);
        }
    }
}
