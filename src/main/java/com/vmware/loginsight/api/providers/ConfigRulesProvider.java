package com.vmware.loginsight.api.providers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.ConfigRule;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Rules kept as a list in one configuration section (log filters, log masks, data partitions).
 * Every change is checked, written through the daemon, and audited. A rule's id is given here; its
 * name is unique in the list.
 */
public abstract class ConfigRulesProvider<S extends IConfigSectionHandler, R extends ConfigRule> {
    /** Event field names: a letter or underscore, then letters, digits and underscores. */
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /** Requests map onto rules by field; fields a request leaves out (null) are left as they are. */
    protected static final ObjectMapper mapper = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<S> sectionClass;
    private final Class<R> ruleClass;
    /** What a rule is called in messages, e.g. "log filter rule". */
    private final String what;
    private final AuditLogger auditLogger = new AuditLogger();

    protected ConfigRulesProvider(Class<S> sectionClass, Class<R> ruleClass, String what) {
        this.sectionClass = sectionClass;
        this.ruleClass = ruleClass;
        this.what = what;
    }

    protected abstract List<R> rules(S section);

    /** Refuses a rule that can't be applied, with BAD_REQUEST. */
    protected abstract void validate(R rule) throws ApiProvidersException;

    public List<R> getAll() throws ApiProvidersException {
        return rules(load());
    }

    public R getById(String id) throws ApiProvidersException {
        return find(load(), id);
    }

    /** Adds the rule the request describes; gives its id. */
    public synchronized String add(Object request, RBACUser user) throws ApiProvidersException {
        if (request == null) {
            throw invalid("body", "must describe the " + what);
        }
        S section = load();
        R rule = mapper.convertValue(request, ruleClass);
        rule.id = UUID.randomUUID().toString();
        check(section, rule);
        rules(section).add(rule);
        ApiProvidersHelper.saveConfig(section);
        auditLogger.logAudit("Added " + what + " " + rule.name, user);
        return rule.id;
    }

    /** Adds each rule on its own: those refused are listed with their error, the others stay added. */
    public BatchConfigResponse addBatch(List<?> requests, RBACUser user) throws ApiProvidersException {
        BatchConfigResponse response = new BatchConfigResponse();
        for (Object request : requests == null ? Collections.emptyList() : requests) {
            try {
                response.addCreated(getById(add(request, user)));
            } catch (ApiProvidersException e) {
                response.addFailure(request, e);
            }
        }
        return response;
    }

    /** Changes the fields the request sets. */
    public synchronized R edit(Object request, String id, RBACUser user) throws ApiProvidersException {
        S section = load();
        R rule = find(section, id);
        try {
            R changed = mapper.readerForUpdating(mapper.convertValue(rule, ruleClass)).readValue(mapper.<JsonNode>valueToTree(request));
            changed.id = id;
            check(section, changed);
            rules(section).set(rules(section).indexOf(rule), changed);
            ApiProvidersHelper.saveConfig(section);
            auditLogger.logAudit("Edited " + what + " " + changed.name, user);
            return changed;
        } catch (IOException | IllegalArgumentException e) {
            throw invalid("body", e.getMessage());
        }
    }

    public synchronized void delete(String id, RBACUser user) throws ApiProvidersException {
        S section = load();
        R rule = find(section, id);
        rules(section).remove(rule);
        ApiProvidersHelper.saveConfig(section);
        auditLogger.logAudit("Deleted " + what + " " + rule.name, user);
    }

    private void check(S section, R rule) throws ApiProvidersException {
        if (StringUtils.empty(rule.name)) {
            throw invalid("name", "is required");
        }
        validate(rule);
        for (R other : rules(section)) {
            if (other.name.equalsIgnoreCase(rule.name) && !other.id.equals(rule.id)) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                    "A " + what + " named " + rule.name + " already exists.");
            }
        }
    }

    protected S load() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(sectionClass);
    }

    protected R find(S section, String id) throws ApiProvidersException {
        for (R rule : rules(section)) {
            if (rule.id.equals(id)) {
                return rule;
            }
        }
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "No " + what + " has the id " + id + ".");
    }

    /** Refuses a rule whose field is not an event field name. */
    protected void checkFieldName(String field) throws ApiProvidersException {
        if (field == null || !FIELD_NAME.matcher(field).matches()) {
            throw invalid("field", "must be an event field name");
        }
    }

    protected ApiProvidersException invalid(String field, String reason) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
            Collections.singletonMap(field, reason), "Invalid " + what + ": " + field + " " + reason + ".");
    }
}
