package com.vmware.loginsight.api.providers.cloudChannel;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.forwarding.CloudForwardersProvider;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Keeps the channels to cloud services (the endpoints cloud integration talks to).
 */
public class CloudChannelsProvider {
    private static final CloudChannelsProvider instance = new CloudChannelsProvider();

    private final Map<String, CloudChannelConfigResponse> channels = new LinkedHashMap<>();
    private final AuditLogger auditLogger = new AuditLogger();

    public static CloudChannelsProvider getInstance() {
        return instance;
    }

    public synchronized List<CloudChannelConfigResponse> getAll() {
        List<CloudChannelConfigResponse> all = new ArrayList<>();
        for (CloudChannelConfigResponse channel : channels.values()) {
            all.add(channel.copy());
        }
        return all;
    }

    public synchronized CloudChannelConfigResponse get(String id) throws ApiProvidersException {
        return find(id).copy();
    }

    public synchronized CloudChannelConfigResponse add(CloudChannelRequest request, RBACUser user) throws ApiProvidersException {
        CloudChannelConfigResponse channel = new CloudChannelConfigResponse();
        channel.id = UUID.randomUUID().toString();
        channel.enabled = true;
        apply(request, channel);
        channels.put(channel.id, channel);
        auditLogger.logAudit("Added cloud channel " + channel.id + " to " + channel.url, user);
        return channel.copy();
    }

    public synchronized CloudChannelConfigResponse update(CloudChannelRequest request, String id, RBACUser user) throws ApiProvidersException {
        CloudChannelConfigResponse channel = find(id).copy();
        apply(request, channel);
        channels.put(id, channel);
        auditLogger.logAudit("Changed cloud channel " + id, user);
        return channel.copy();
    }

    public synchronized CloudChannelConfigResponse delete(String id, RBACUser user) throws ApiProvidersException {
        CloudChannelConfigResponse channel = find(id);
        channels.remove(id);
        auditLogger.logAudit("Deleted cloud channel " + id, user);
        return channel.copy();
    }

    private CloudChannelConfigResponse find(String id) throws ApiProvidersException {
        CloudChannelConfigResponse channel = channels.get(id);
        if (channel == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No cloud channel with id " + id + ".");
        }
        return channel;
    }

    /** Checks the request (a POST must name everything, a PATCH what it changes) and copies it on. */
    private static void apply(CloudChannelRequest request, CloudChannelConfigResponse channel) throws ApiProvidersException {
        if (request == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "A cloud channel configuration is required.");
        }
        Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>();
        if ("POST".equals(request.getMethod())) {
            errors.putAll(new ValidationErrors().required("name", "url").validate(request).getErrors());
        } else if (request.name != null && request.name.trim().isEmpty()) {
            errors.put("name", CommonErrors.FieldErrors.FIELD_REQUIRED);
        }
        if (request.url != null && !errors.containsKey("url") && !CloudForwardersProvider.isHttpUrl(request.url)) {
            errors.put("url", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid cloud channel configuration.");
        }
        if (request.name != null) channel.name = request.name.trim();
        if (request.url != null) channel.url = request.url.trim();
        if (request.apiToken != null) channel.apiToken = request.apiToken;
        if (request.enabled != null) channel.enabled = request.enabled;
    }
}
