/*
 * Manages the single vROps integration stored in the VropsConfig section, whose enabled flag tells
 * whether one exists. Add, replace and update build or merge a config and pass it to save. save
 * probes the server through connect, and only then marks the config enabled and stores it, so a
 * failing probe leaves the stored section as it was. The test call probes the same way without
 * saving, and delete resets the section to a new VropsConfig.
 */
package com.vmware.loginsight.api.providers.vrops;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.RemoteServer;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.VropsConfig;

/**
 * The one vROps integration, kept in the VropsConfig section. Every change first
 * reaches the server for real (GET /suite-api/api/versions/current with the account), so a wrong
 * address, account or certificate is refused before anything is saved.
 */
public class VRopsProvider {
    private static final VRopsProvider instance = new VRopsProvider();
    private static final String VERSION_PATH = "/suite-api/api/versions/current";

    public static VRopsProvider getInstance() {
        return instance;
    }

    /** Null when no integration is configured. */
    public VRopsResponse getVropsConfiguration() throws ApiProvidersException {
        VropsConfig config = load();
        // The enabled flag, not the presence of a host name, decides whether an integration
        // exists.
        if (!config.getEnabled()) {
            return null;
        }
        VRopsResponse response = new VRopsResponse();
        response.hostname = config.getHostname();
        response.port = config.getPort();
        response.username = config.getUsername();
        response.enabled = true;
        return response;
    }

    /** Only when none is configured yet; PUT or PATCH change an existing one. */
    public synchronized VRopsConfigResponse addVropsConfiguration(VRopsRequest request) throws ApiProvidersException {
        // Checked inside the synchronized method on the shared instance, so two concurrent adds
        // cannot both pass the check.
        if (load().getEnabled()) {
            throw new ApiProvidersException(HttpResponseCode.CONFLICT,
                "A vROps integration is already configured.");
        }
        return save(complete(request));
    }

    /** Sets the whole integration, whether or not one is configured. */
    public synchronized VRopsConfigResponse replaceVropsConfiguration(VRopsRequest request) throws ApiProvidersException {
        // There is no existence check, so this also creates an integration when none is stored;
        // hostname, username and password must all be given.
        return save(complete(request));
    }

    /** Changes the fields given; the others keep their values. */
    public synchronized VRopsConfigResponse updateVropsConfiguration(VRopsRequest request) throws ApiProvidersException {
        // Fails with NOT_FOUND when nothing is configured, so a partial update cannot create an
        // integration.
        VropsConfig config = configured();
        if (request.hostname != null) {
            // Trimmed as in complete; the username and password are kept exactly as given.
            config.setHostname(request.hostname.trim());
        }
        if (request.port != null) {
            config.setPort(port(request.port));
        }
        if (request.username != null) {
            config.setUsername(request.username);
        }
        if (request.password != null) {
            config.setPassword(request.password);
        }
        return save(config);
    }

    public synchronized void deleteVropsConfiguration() throws ApiProvidersException {
        // Called only for its NOT_FOUND check; its result is discarded.
        configured();
        ApiProvidersHelper.saveConfig(new VropsConfig());
    }

    public VRopsConfigResponse testVRopsConnection(VRopsRequest request) throws ApiProvidersException {
        return connect(complete(request));
    }

    private VRopsConfigResponse save(VropsConfig config) throws ApiProvidersException {
        // The probe comes first: if connect throws, enabled is not set and nothing is written.
        VRopsConfigResponse response = connect(config);
        config.setEnabled(true);
        ApiProvidersHelper.saveConfig(config);
        return response;
    }

    /** Reaches the server; the info names the version it reports. */
    private static VRopsConfigResponse connect(VropsConfig config) throws ApiProvidersException {
        JsonNode version = new RemoteServer(config.getHostname(), config.getPort(), config.getUsername(),
            config.getPassword()).get(VERSION_PATH);
        // A null answer or a missing releaseName yields an empty string and then an empty info; a
        // releaseName R gives "Connected to R.".
        String release = version == null ? "" : version.path("releaseName").asText("");
        return new VRopsConfigResponse(release.isEmpty() ? "" : "Connected to " + release + ".", "");
    }

    /** A section from a request that must name the server and the account. */
    private static VropsConfig complete(VRopsRequest request) throws ApiProvidersException {
        // Validation runs before the fields are read, so the trim below cannot meet a null
        // hostname.
        ValidationErrors errors = new ValidationErrors().required("hostname", "username", "password").validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid vROps integration request.");
        }
        VropsConfig config = new VropsConfig();
        config.setHostname(request.hostname.trim());
        // A missing port becomes 443; a given port must lie from 1 to 65535.
        config.setPort(request.port == null ? 443 : port(request.port));
        config.setUsername(request.username);
        config.setPassword(request.password);
        return config;
    }

    private static VropsConfig configured() throws ApiProvidersException {
        VropsConfig config = load();
        if (!config.getEnabled()) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No vROps integration is configured.");
        }
        return config;
    }

    private static VropsConfig load() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(VropsConfig.class);
    }

    private static int port(int port) throws ApiProvidersException {
        // Example: 70000 fails with "Invalid port 70000.", while 8443 is returned unchanged.
        if (port < 1 || port > 65535) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid port " + port + ".");
        }
        return port;
    }
}
