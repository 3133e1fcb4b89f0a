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

/**
 * Keeps the forwarders that send events to a cloud log service.
 */
public class CloudForwardersProvider {
    private static final CloudForwardersProvider instance = new CloudForwardersProvider();

    private final Map<String, CloudForwarderConfigResponse> forwarders = new LinkedHashMap<>();
    private final AuditLogger auditLogger = new AuditLogger();

    public static CloudForwardersProvider getInstance() {
        return instance;
    }

    public synchronized List<CloudForwarderConfigResponse> getAll() {
        List<CloudForwarderConfigResponse> all = new ArrayList<>();
        for (CloudForwarderConfigResponse forwarder : forwarders.values()) {
            all.add(forwarder.copy());
        }
        return all;
    }

    public synchronized CloudForwarderConfigResponse get(String id) throws ApiProvidersException {
        return find(id).copy();
    }

    public synchronized CloudForwarderConfigResponse add(CloudForwarderRequest request, RBACUser user) throws ApiProvidersException {
        CloudForwarderConfigResponse forwarder = new CloudForwarderConfigResponse();
        forwarder.id = UUID.randomUUID().toString();
        forwarder.enabled = true;
        apply(request, forwarder);
        forwarders.put(forwarder.id, forwarder);
        auditLogger.logAudit("Added cloud forwarder " + forwarder.id + " to " + forwarder.url, user);
        return forwarder.copy();
    }

    public synchronized CloudForwarderConfigResponse update(CloudForwarderRequest request, String id, RBACUser user) throws ApiProvidersException {
        CloudForwarderConfigResponse forwarder = find(id).copy();
        apply(request, forwarder);
        forwarders.put(id, forwarder);
        auditLogger.logAudit("Changed cloud forwarder " + id, user);
        return forwarder.copy();
    }

    public synchronized CloudForwarderConfigResponse delete(String id, RBACUser user) throws ApiProvidersException {
        CloudForwarderConfigResponse forwarder = find(id);
        forwarders.remove(id);
        auditLogger.logAudit("Deleted cloud forwarder " + id, user);
        return forwarder.copy();
    }

    private CloudForwarderConfigResponse find(String id) throws ApiProvidersException {
        CloudForwarderConfigResponse forwarder = forwarders.get(id);
        if (forwarder == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No cloud forwarder with id " + id + ".");
        }
        return forwarder;
    }

    /** Checks the request (a POST must name everything, a PATCH what it changes) and copies it on. */
    private static void apply(CloudForwarderRequest request, CloudForwarderConfigResponse forwarder) throws ApiProvidersException {
        if (request == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "A cloud forwarder configuration is required.");
        }
        Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>();
        if ("POST".equals(request.getMethod())) {
            errors.putAll(new ValidationErrors().required("name", "url").validate(request).getErrors());
        } else if (request.name != null && request.name.trim().isEmpty()) {
            errors.put("name", CommonErrors.FieldErrors.FIELD_REQUIRED);
        }
        if (request.url != null && !errors.containsKey("url") && !isHttpUrl(request.url)) {
            errors.put("url", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid cloud forwarder configuration.");
        }
        if (request.name != null) forwarder.name = request.name.trim();
        if (request.url != null) forwarder.url = request.url.trim();
        if (request.apiToken != null) forwarder.apiToken = request.apiToken;
        if (request.enabled != null) forwarder.enabled = request.enabled;
    }

    /** True for an absolute http or https URL with a host. */
    public static boolean isHttpUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
