/*
 * Keeps cloud service configurations in an in-memory, insertion-ordered map keyed by a generated
 * id, and every public method holds the instance lock. Requests pass through apply, which
 * validates and then copies the fields a request sets onto a config. Callers always receive fresh
 * copies built with the newConfig supplier, so changes they make never reach the map. Subclasses
 * fix the kind label used in messages and audit entries, and the concrete config type.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.rbac.RBACUser;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Keeps configurations of a cloud service (its name, URL and API token) by id; the cloud forwarders
 * and the cloud channels are two such lists. What it hands out are copies.
 */
public class CloudConfigProvider<R extends CloudConfigRequest, C extends CloudConfig> {
    /**
     * Insertion order, so getAll lists configurations in the order they were added; an update puts
     * under an existing key and keeps its place.
     */
    private final Map<String, C> configs = new LinkedHashMap<>();
    private final AuditLogger auditLogger = new AuditLogger();
    /** What the configurations are called in messages, e.g. "cloud forwarder". */
    private final String kind;
    /**
     * Builds both the stored configs and the copies handed out, so returned objects have the
     * subclass's concrete type.
     */
    private final Supplier<C> newConfig;

    protected CloudConfigProvider(String kind, Supplier<C> newConfig) {
        this.kind = kind;
        this.newConfig = newConfig;
    }

    public synchronized List<C> getAll() {
        List<C> all = new ArrayList<>();
        for (C config : configs.values()) {
            all.add(copy(config));
        }
        return all;
    }

    public synchronized C get(String id) throws ApiProvidersException {
        return copy(find(id));
    }

    public synchronized C add(R request, RBACUser user) throws ApiProvidersException {
        C config = newConfig.get();
        // The id and enabled are set before apply, so a request that sends enabled false still
        // creates the config switched off.
        config.id = UUID.randomUUID().toString();
        config.enabled = true;
        apply(request, config);
        configs.put(config.id, config);
        auditLogger.logAudit("Added " + kind + " " + config.id + " to " + config.url, user);
        return copy(config);
    }

    public synchronized C update(R request, String id, RBACUser user) throws ApiProvidersException {
        // Works on a copy, so a request that apply refuses leaves the stored configuration as it
        // was; the copy replaces it only after validation passes.
        C config = copy(find(id));
        apply(request, config);
        configs.put(id, config);
        auditLogger.logAudit("Changed " + kind + " " + id, user);
        return copy(config);
    }

    public synchronized C delete(String id, RBACUser user) throws ApiProvidersException {
        C config = find(id);
        configs.remove(id);
        auditLogger.logAudit("Deleted " + kind + " " + id, user);
        return copy(config);
    }

    private C find(String id) throws ApiProvidersException {
        C config = configs.get(id);
        if (config == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No " + kind + " with id " + id + ".");
        }
        return config;
    }

    /**
     * All five fields are copied, apiToken included, so the token travels with the returned object
     * even though JsonIgnore keeps it out of the JSON.
     */
    private C copy(C config) {
        C copy = newConfig.get();
        copy.id = config.id;
        copy.name = config.name;
        copy.url = config.url;
        copy.enabled = config.enabled;
        copy.apiToken = config.apiToken;
        return copy;
    }

    /** Checks the request (a POST must name everything, a PATCH what it changes) and copies it on. */
    private void apply(R request, C config) throws ApiProvidersException {
        if (request == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "A " + kind + " configuration is required.");
        }
        Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>();
        // On POST the shared validator reports name and url when missing; on any other method name
        // is checked only when sent, and a blank one such as "  " counts as missing.
        if ("POST".equals(request.getMethod())) {
            errors.putAll(new ValidationErrors().required("name", "url").validate(request).getErrors());
        } else if (request.name != null && request.name.trim().isEmpty()) {
            errors.put("name", CommonErrors.FieldErrors.FIELD_REQUIRED);
        }
        // Skipped when url already has an error, so a missing url on POST reports FIELD_REQUIRED
        // rather than out of range; an ftp scheme or a relative path fails here.
        if (request.url != null && !errors.containsKey("url") && !isHttpUrl(request.url)) {
            errors.put("url", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid " + kind + " configuration.");
        }
        // Only non-null fields are copied: name and url are stored trimmed, the token as sent.
        if (request.name != null) config.name = request.name.trim();
        if (request.url != null) config.url = request.url.trim();
        if (request.apiToken != null) config.apiToken = request.apiToken;
        if (request.enabled != null) config.enabled = request.enabled;
    }

    /** True for an absolute http or https URL with a host. */
    private static boolean isHttpUrl(String url) {
        try {
            // Trimmed first, to match the value apply stores; any parse failure reads as false.
            URI uri = new URI(url.trim());
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
