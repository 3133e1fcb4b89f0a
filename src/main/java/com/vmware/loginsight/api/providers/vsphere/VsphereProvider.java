/*
 * Holds the vCenter integrations in a map on the shared instance, keyed by the trimmed,
 * lower-cased vCenter host name. Every public method is synchronized on that instance, so changes
 * to the map and to each integration's configured hosts do not interleave. Add, update and test
 * sign in through listHosts and fail before any change if vCenter cannot be reached or returns no
 * array. The ESXi host calls list the hosts live and mark each one with the protocol stored for
 * its name. Turning forwarding on or off changes only that stored map and the returned host
 * objects.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.RemoteServer;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vCenter Server integrations, keyed by vCenter host name (case-insensitive). Each change
 * first signs in to that vCenter for real and lists its ESXi hosts (GET /api/vcenter/host), so a
 * wrong address, account or certificate is refused before anything is stored. Which ESXi hosts
 * forward their syslog here is kept with the integration.
 */
public class VsphereProvider {
    private static final VsphereProvider instance = new VsphereProvider();
    /**
     * The allowed syslog protocols, compared after the request's value is lower-cased.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("udp", "tcp", "ssl");
    private static final String HOSTS_PATH = "/api/vcenter/host";

    /** A stored integration; configured maps an ESXi host name to its syslog protocol. */
    private static class Integration {
        String hostname;
        int port;
        String username;
        String password;
        /**
         * Keyed by the ESXi host name exactly as vCenter reported it, kept in insertion order.
         */
        final Map<String, String> configured = new LinkedHashMap<>();
    }

    /**
     * Lookups, inserts and removals all go through key(), so " VC1 " and "vc1" reach the same
     * entry.
     */
    private final Map<String, Integration> integrations = new LinkedHashMap<>();

    public static VsphereProvider getInstance() {
        return instance;
    }

    public synchronized List<VSphereConfiguration> getConfigurations() {
        List<VSphereConfiguration> result = new ArrayList<>();
        for (Integration integration : integrations.values()) {
            result.add(view(integration));
        }
        return result;
    }

    public synchronized VSphereConfiguration getConfiguration(String vcHostname) throws ApiProvidersException {
        return view(find(vcHostname));
    }

    public synchronized VSphereConfigResponse addConfiguration(VSphereRequest request) throws ApiProvidersException {
        validate(request, "hostname", "username", "password");
        // The duplicate check uses the same normalised key as the put below, so names that differ
        // only in case or surrounding spaces conflict.
        if (integrations.containsKey(key(request.hostname))) {
            throw new ApiProvidersException(HttpResponseCode.CONFLICT,
                "vCenter Server " + request.hostname + " is already integrated.");
        }
        Integration integration = new Integration();
        integration.hostname = request.hostname.trim();
        integration.port = port(request.port);
        integration.username = request.username;
        integration.password = request.password;
        // Listing the hosts is the connection test; if it throws, the integration is never put
        // into the map.
        int hosts = listHosts(integration).size();
        integrations.put(key(integration.hostname), integration);
        return new VSphereConfigResponse(hosts + " ESXi hosts found.", "");
    }

    /** Missing fields keep their stored values; the hostname stays the one in the path. */
    public synchronized VSphereConfigResponse updateConfiguration(VSphereRequest request, String vcHostname)
            throws ApiProvidersException {
        // The stored hostname never changes, and the configured hosts stay with the stored entry.
        Integration stored = find(vcHostname);
        // Works on a copy, so a failed sign-in with a new port or account leaves the stored values
        // as they were; they are copied back only after listHosts succeeds.
        Integration changed = new Integration();
        changed.hostname = stored.hostname;
        changed.port = request.port != null ? port(request.port) : stored.port;
        changed.username = request.username != null ? request.username : stored.username;
        changed.password = request.password != null ? request.password : stored.password;
        List<EsxiHost> hosts = listHosts(changed);
        stored.port = changed.port;
        stored.username = changed.username;
        stored.password = changed.password;
        return new VSphereConfigResponse(hosts.size() + " ESXi hosts found.", "");
    }

    /**
     * With removeEsxiHostsConfiguration the hosts stop forwarding here; without it they go on
     * forwarding, which the warning says.
     */
    public synchronized VSphereConfigResponse deleteConfiguration(String vcHostname, boolean removeEsxiHostsConfiguration)
            throws ApiProvidersException {
        Integration integration = find(vcHostname);
        // Uses the same key that find used, so an entry is sure to exist here.
        integrations.remove(key(vcHostname));
        int configured = integration.configured.size();
        // With no configured hosts, both info and warning are empty. Otherwise the flag picks info
        // or warning; for example, 3 hosts and false give "3 ESXi hosts still forward their logs
        // to this server.".
        if (configured == 0) {
            return new VSphereConfigResponse("", "");
        }
        return removeEsxiHostsConfiguration
            ? new VSphereConfigResponse("Syslog forwarding removed from " + configured + " ESXi hosts.", "")
            : new VSphereConfigResponse("", configured + " ESXi hosts still forward their logs to this server.");
    }

    public synchronized VSphereConfigResponse testVsphereConnection(VSphereRequest request) throws ApiProvidersException {
        validate(request, "hostname", "username", "password");
        // A temporary integration with no configured hosts; nothing is added to the map.
        Integration probe = new Integration();
        probe.hostname = request.hostname.trim();
        probe.port = port(request.port);
        probe.username = request.username;
        probe.password = request.password;
        return new VSphereConfigResponse(listHosts(probe).size() + " ESXi hosts found.", "");
    }

    public synchronized List<EsxiHost> getHosts(String vcHostname) throws ApiProvidersException {
        return listHosts(find(vcHostname));
    }

    public synchronized EsxiHost getHost(String vcHostname, String esxiHost) throws ApiProvidersException {
        return findHost(listHosts(find(vcHostname)), esxiHost);
    }

    public synchronized List<EsxiHost> updateHosts(ConfigureAllEsxiRequest request) throws ApiProvidersException {
        Integration integration = find(request.vcHostname);
        // The protocol is checked before vCenter is contacted, so a bad value fails without a
        // remote call.
        String protocol = protocol(request);
        List<EsxiHost> hosts = listHosts(integration);
        // Applies to every host vCenter reports now, whatever its connection state; the returned
        // objects already show the new setting.
        for (EsxiHost host : hosts) {
            configure(integration, host, request.configure, protocol);
        }
        return hosts;
    }

    public synchronized EsxiHost updateHost(ConfigureEsxiRequest request) throws ApiProvidersException {
        Integration integration = find(request.vcHostname);
        String protocol = protocol(request);
        EsxiHost host = findHost(listHosts(integration), request.esxiHost);
        configure(integration, host, request.configure, protocol);
        return host;
    }

    private static void configure(Integration integration, EsxiHost host, boolean configure, String protocol) {
        if (configure) {
            // Turning forwarding on stores the reported name with the protocol and replaces any
            // earlier protocol. Turning it off removes the entry, which does nothing when the
            // entry is absent.
            integration.configured.put(host.hostname, protocol);
        } else {
            integration.configured.remove(host.hostname);
        }
        // The returned object is updated too, so callers see the change without listing again.
        host.configured = configure;
        host.protocol = configure ? protocol : null;
    }

    /** The ESXi hosts vCenter reports now, with what is stored about each. */
    private static List<EsxiHost> listHosts(Integration integration) throws ApiProvidersException {
        JsonNode answer = new RemoteServer(integration.hostname, integration.port, integration.username,
            integration.password).get(HOSTS_PATH);
        // A null or non-array answer is refused with BAD_GATEWAY before any host is built.
        if (answer == null || !answer.isArray()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY,
                integration.hostname + " did not answer a list of ESXi hosts.");
        }
        List<EsxiHost> hosts = new ArrayList<>();
        for (JsonNode node : answer) {
            EsxiHost host = new EsxiHost();
            // A missing name becomes an empty string, so hostname is never null in findHost; a
            // missing id or connection_state stays null.
            host.hostname = node.path("name").asText();
            host.id = node.path("host").asText(null);
            host.connectionState = node.path("connection_state").asText(null);
            // The configured flag comes from the stored map, so a stored entry still counts in
            // configuredEsxiHosts after vCenter stops reporting that host.
            host.protocol = integration.configured.get(host.hostname);
            host.configured = host.protocol != null;
            hosts.add(host);
        }
        return hosts;
    }

    private static EsxiHost findHost(List<EsxiHost> hosts, String name) throws ApiProvidersException {
        for (EsxiHost host : hosts) {
            // A null name never matches, so it ends in NOT_FOUND.
            if (host.hostname.equalsIgnoreCase(name)) {
                return host;
            }
        }
        throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "vCenter Server reports no ESXi host " + name + ".");
    }

    private Integration find(String vcHostname) throws ApiProvidersException {
        Integration integration = integrations.get(key(vcHostname));
        if (integration == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND,
                "No integration with vCenter Server " + vcHostname + " is configured.");
        }
        return integration;
    }

    private static VSphereConfiguration view(Integration integration) {
        VSphereConfiguration view = new VSphereConfiguration();
        view.hostname = integration.hostname;
        view.port = integration.port;
        view.username = integration.username;
        view.configuredEsxiHosts = integration.configured.size();
        return view;
    }

    private static void validate(VSphereRequest request, String... required) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required(required).validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid vCenter Server integration request.");
        }
    }

    /**
     * Example: null gives 443, 8443 passes, and 0 or 65536 fails with BAD_REQUEST.
     */
    private static int port(Integer port) throws ApiProvidersException {
        if (port == null) {
            return 443;
        }
        if (port < 1 || port > 65535) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid port " + port + ".");
        }
        return port;
    }

    private static String protocol(ConfigureAllEsxiRequest request) throws ApiProvidersException {
        // A missing protocol means udp, and "TCP" becomes "tcp"; the error message quotes the
        // value as it was sent.
        String protocol = request.protocol == null ? "udp" : request.protocol.toLowerCase();
        if (!PROTOCOLS.contains(protocol)) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                "Invalid syslog protocol " + request.protocol + ": use one of " + PROTOCOLS + ".");
        }
        return protocol;
    }

    private static String key(String vcHostname) {
        // Null is looked up as the empty string.
        return vcHostname == null ? "" : vcHostname.trim().toLowerCase();
    }
}
