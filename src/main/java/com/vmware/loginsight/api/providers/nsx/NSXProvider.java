/*
 * Manages one manager connection and its log providers, both kept in the NSXConfig section that
 * ApiProvidersHelper loads and saves. Adding or editing the manager, and every provider add, edit
 * or delete, follow the same steps: load the section with its password, apply the request's
 * non-null fields, validate, call the manager over a new RemoteServer, then save and audit. If the
 * remote call throws, the save is never reached. The write methods are synchronized on the single
 * instance, so one load-modify-save cycle can't interleave with another in this process. Reads
 * load the section with the password blanked.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.RemoteServer;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The NSX Manager integration and its log providers, kept in the NSXConfig section. The manager is
 * reached for real: the account is checked with GET /api/v1/node, and a log provider is a syslog
 * exporter created on (and removed from) the manager under /api/v1/node/services/syslog/exporters.
 */
public class NSXProvider {
    /**
     * The single instance. getInstance returns it, and the synchronized methods lock on it.
     */
    private static final NSXProvider instance = new NSXProvider();
    private static final String NODE_PATH = "/api/v1/node";
    private static final String EXPORTERS_PATH = "/api/v1/node/services/syslog/exporters";
    /**
     * The allowed protocols, in upper case. oneOf upper-cases the request's value before
     * comparing, so "tcp" is stored as "TCP".
     */
    private static final List<String> PROTOCOLS = Arrays.asList("UDP", "TCP", "TLS");
    /**
     * The syslog levels, most to least severe. Only membership is checked; the order isn't used
     * here.
     */
    private static final List<String> LEVELS = Arrays.asList("EMERG", "ALERT", "CRIT", "ERR", "WARNING", "NOTICE", "INFO", "DEBUG");
    private final AuditLogger audit = new AuditLogger();

    public static NSXProvider getInstance() {
        return instance;
    }

    /** The current section; without withPassword its password is blanked. */
    public NSXConfig getNSXConfiguration(boolean withPassword) throws ApiProvidersException {
        NSXConfig config = ApiProvidersHelper.loadConfig(NSXConfig.class);
        // Reads pass false so no password reaches a response. Writes pass true because connect
        // needs the real password, and saving a blanked copy would store the blank.
        if (!withPassword) {
            config.setPassword("");
        }
        return config;
    }

    /** Only when none is configured yet; PATCH changes an existing one. */
    public synchronized void addNSXServer(NSXServerPostRequest request, RBACUser user) throws ApiProvidersException {
        NSXConfig config = getNSXConfiguration(true);
        // The check and the save sit in the same synchronized method, so two concurrent adds can't
        // both pass as unconfigured.
        if (NSXConfig.isConfigured(config)) {
            throw new ApiProvidersException(HttpResponseCode.CONFLICT, "An NSX Manager is already configured.");
        }
        // Order matters here. apply range-checks the port and copies the given fields, validate
        // then demands hostname, username and password, and only a config that passes is sent to
        // the manager.
        apply(config, request);
        validate(config);
        // A GET of the node path proves that the host and account work. If it throws, saveConfig
        // below isn't reached and nothing is stored.
        connect(config).get(NODE_PATH);
        ApiProvidersHelper.saveConfig(config);
        audit.logAudit("Added NSX Manager " + config.getHostname(), user);
    }

    public synchronized void updateNSXServer(NSXServerPatchRequest request, RBACUser user) throws ApiProvidersException {
        // Starts from the stored section, so any field the patch leaves null keeps its stored
        // value, the password included.
        NSXConfig config = configured();
        apply(config, request);
        validate(config);
        connect(config).get(NODE_PATH);
        ApiProvidersHelper.saveConfig(config);
        audit.logAudit("Updated NSX Manager " + config.getHostname(), user);
    }

    /** Forgets the manager and its log providers; the exporters on the manager are left as they are. */
    public synchronized void deleteNSXServer(RBACUser user) throws ApiProvidersException {
        // Saving a new NSXConfig replaces the whole section, so the providers are dropped too. The
        // old config is kept only for the hostname in the audit line.
        NSXConfig config = configured();
        ApiProvidersHelper.saveConfig(new NSXConfig());
        audit.logAudit("Removed NSX Manager " + config.getHostname(), user);
    }

    /**
     * Tests a request without touching the stored section. Because it starts from a new NSXConfig,
     * every required field must come in the request, and nothing is saved or audited.
     */
    public void testNSXServerConnection(NSXServerPostRequest request) throws ApiProvidersException {
        NSXConfig config = new NSXConfig();
        apply(config, request);
        validate(config);
        connect(config).get(NODE_PATH);
    }

    public synchronized LogProviderResponse addProvider(LogProviderPostRequest request, RBACUser user) throws ApiProvidersException {
        // A provider needs a configured manager, because its exporter is created there; without
        // one the call fails with UNPROCESSABLE_ENTITY.
        NSXConfig config = managerForProviders();
        ValidationErrors errors = new ValidationErrors().required("name", "target").validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid log provider request.");
        }
        // Names stay unique here because edit and delete address the manager's exporter by name in
        // the URL path. The comparison is exact, so "fw" and "FW" count as different names.
        for (NSXConfig.LogProvider other : config.getProviders()) {
            if (other.name.equals(request.name)) {
                throw new ApiProvidersException(HttpResponseCode.CONFLICT, "A log provider named '" + request.name + "' exists.");
            }
        }
        NSXConfig.LogProvider provider = new NSXConfig.LogProvider();
        // The id is random and local; only the name and settings go to the manager.
        provider.id = UUID.randomUUID().toString();
        // apply range-checks the port and upper-cases protocol and level, rejecting any value
        // outside PROTOCOLS and LEVELS before the manager is called.
        apply(provider, request);
        // The exporter is created on the manager before the provider joins the list. If the POST
        // throws, nothing is added or saved.
        connect(config).send("POST", EXPORTERS_PATH, exporter(provider));
        config.getProviders().add(provider);
        ApiProvidersHelper.saveConfig(config);
        audit.logAudit("Added NSX log provider " + provider.name, user);
        return new LogProviderResponse(provider);
    }

    /** The manager's exporter is replaced by one with the new settings. */
    public synchronized LogProviderResponse editProvider(LogProviderPatchRequest request, String id, RBACUser user)
            throws ApiProvidersException {
        NSXConfig config = managerForProviders();
        NSXConfig.LogProvider provider = find(config, id);
        // The name is the exporter's key on the manager, so it can't be changed. A request that
        // repeats the current name is accepted.
        if (request.name != null && !request.name.equals(provider.name)) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "A log provider's name can't be changed.");
        }
        String oldName = provider.name;
        apply(provider, request);
        RemoteServer manager = connect(config);
        // Deletes by the stored name, then POSTs the new body. The provider in memory already
        // holds the new values, but saveConfig runs only after both calls return.
        manager.send("DELETE", EXPORTERS_PATH + "/" + oldName, null);
        manager.send("POST", EXPORTERS_PATH, exporter(provider));
        ApiProvidersHelper.saveConfig(config);
        audit.logAudit("Updated NSX log provider " + provider.name, user);
        return new LogProviderResponse(provider);
    }

    public synchronized void deleteProvider(String id, RBACUser user) throws ApiProvidersException {
        NSXConfig config = managerForProviders();
        NSXConfig.LogProvider provider = find(config, id);
        // The exporter is removed on the manager first. The provider is dropped from the list and
        // saved only if that call returns.
        connect(config).send("DELETE", EXPORTERS_PATH + "/" + provider.name, null);
        config.getProviders().remove(provider);
        ApiProvidersHelper.saveConfig(config);
        audit.logAudit("Removed NSX log provider " + provider.name, user);
    }

    public LogProviderResponse getProvider(String id) throws ApiProvidersException {
        // Reads use the password-blanked section. find throws NOT_FOUND for an unknown id.
        return new LogProviderResponse(find(getNSXConfiguration(false), id));
    }

    public List<LogProviderResponse> getProviders() throws ApiProvidersException {
        List<LogProviderResponse> result = new ArrayList<>();
        // Keeps the stored list order and wraps each provider in its own response.
        for (NSXConfig.LogProvider provider : getNSXConfiguration(false).getProviders()) {
            result.add(new LogProviderResponse(provider));
        }
        return result;
    }

    /**
     * Copies only non-null fields, so the patch subtype reuses it; a patch with only port 8443
     * keeps hostname, username and password. The hostname is trimmed. A port outside 1..65535
     * throws before anything is saved.
     */
    private static void apply(NSXConfig config, NSXServerPostRequest request) throws ApiProvidersException {
        if (request.hostname != null) {
            config.setHostname(request.hostname.trim());
        }
        if (request.port != null) {
            if (request.port < 1 || request.port > 65535) {
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid port " + request.port + ".");
            }
            config.setPort(request.port);
        }
        if (request.username != null) {
            config.setUsername(request.username);
        }
        if (request.password != null) {
            config.setPassword(request.password);
        }
    }

    /**
     * Checks the merged config rather than the request, so an edit need not repeat stored fields.
     * ValidationErrors gathers every missing field into one FIELD_ERROR response.
     */
    private static void validate(NSXConfig config) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("hostname", "username", "password").validate(config);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid NSX Manager request.");
        }
    }

    /**
     * The same rule as the server apply: only given fields change. The target is trimmed, but the
     * name is kept exactly as sent.
     */
    private static void apply(NSXConfig.LogProvider provider, LogProviderPostRequest request) throws ApiProvidersException {
        if (request.name != null) {
            provider.name = request.name;
        }
        if (request.target != null) {
            provider.target = request.target.trim();
        }
        if (request.port != null) {
            if (request.port < 1 || request.port > 65535) {
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid port " + request.port + ".");
            }
            provider.port = request.port;
        }
        if (request.protocol != null) {
            provider.protocol = oneOf("protocol", request.protocol, PROTOCOLS);
        }
        if (request.level != null) {
            provider.level = oneOf("level", request.level, LEVELS);
        }
    }

    /**
     * Matches case-insensitively and returns the canonical upper-case value, so "warning" becomes
     * "WARNING". The error shows the value as it was sent and lists the allowed values.
     */
    private static String oneOf(String field, String value, List<String> allowed) throws ApiProvidersException {
        String upper = value.toUpperCase();
        if (!allowed.contains(upper)) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid " + field + " " + value + ": use one of " + allowed + ".");
        }
        return upper;
    }

    /**
     * Builds the exporter body from the stored provider, so the manager receives the trimmed
     * target and the canonical protocol and level.
     */
    private static ObjectNode exporter(NSXConfig.LogProvider provider) {
        ObjectNode body = JsonUtils.newObject();
        body.put("exporter_name", provider.name);
        body.put("server", provider.target);
        body.put("port", provider.port);
        body.put("protocol", provider.protocol);
        body.put("level", provider.level);
        return body;
    }

    /**
     * Creates a new RemoteServer from the stored account on each call; nothing is cached between
     * requests.
     */
    private static RemoteServer connect(NSXConfig config) {
        return new RemoteServer(config.getHostname(), config.getPort(), config.getUsername(), config.getPassword());
    }

    /**
     * Used by the manager edit and delete, where a missing manager answers NOT_FOUND.
     */
    private NSXConfig configured() throws ApiProvidersException {
        NSXConfig config = getNSXConfiguration(true);
        if (!NSXConfig.isConfigured(config)) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No NSX Manager is configured.");
        }
        return config;
    }

    /**
     * Used by provider writes. The same check answers UNPROCESSABLE_ENTITY here, because the
     * request may be fine but its prerequisite is missing.
     */
    private NSXConfig managerForProviders() throws ApiProvidersException {
        NSXConfig config = getNSXConfiguration(true);
        if (!NSXConfig.isConfigured(config)) {
            throw new ApiProvidersException(HttpResponseCode.UNPROCESSABLE_ENTITY,
                "Configure an NSX Manager before its log providers.");
        }
        return config;
    }

    /**
     * A linear search by id. Stored providers need a non-null id, which addProvider sets. An
     * unknown id ends in NOT_FOUND.
     */
    private static NSXConfig.LogProvider find(NSXConfig config, String id) throws ApiProvidersException {
        for (NSXConfig.LogProvider provider : config.getProviders()) {
            if (provider.id.equals(id)) {
                return provider;
            }
        }
        throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No log provider with id '" + id + "'.");
    }
}
