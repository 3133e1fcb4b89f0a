/*
 * Lists, adds, edits and deletes the cluster's virtual IPs. Each write loads the load balancer
 * section, finds a VIP by its generated UUID, changes the list in that loaded copy, saves the
 * whole section and then writes an audit line naming the VIP's address. Writes are synchronized on
 * the singleton, so their load, change and save run one at a time, while reads take no lock.
 * getVipDependencies searches the XML of every other configuration section for the VIP's address
 * or name, to tell which sections refer to it.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The cluster's virtual IPs, kept in the load balancer's configuration section and written through
 * the daemon like any other configuration change.
 */
public class VipProvider {
    private static final VipProvider instance = new VipProvider();
    /**
     * Audit lines are written only after saveConfig returns, so a failed save leaves no audit
     * entry.
     */
    private final AuditLogger auditLogger = new AuditLogger();

    public static VipProvider getInstance() {
        return instance;
    }

    /** One VIP as the API shows it. */
    public static class Vip {
        public String uuid;
        public String ipAddress;
        public String fqdn;

        Vip(VipConfig config) {
            uuid = config.getUuid();
            ipAddress = config.getHighAvailabilityIP();
            fqdn = config.getHighAvailabilityFQDN();
        }
    }

    public Map<String, List<Vip>> getVips() throws ApiProvidersException {
        List<Vip> vips = new ArrayList<>();
        for (VipConfig vip : loadConfig().getVips()) {
            vips.add(new Vip(vip));
        }
        // The list is wrapped under one key, so the body is a JSON object with a "vips" array;
        // with no VIPs the array is empty.
        return Collections.singletonMap("vips", vips);
    }

    public Vip getVip(String uuid) throws ApiProvidersException {
        return new Vip(find(loadConfig(), uuid));
    }

    /** Two VIPs on one address could not both be served, so an address is taken once. */
    public synchronized Vip addVip(VipAddRequest request, RBACUser user) throws ApiProvidersException {
        LoadBalancerConfig config = loadConfig();
        // A null id means no VIP is exempt, so any VIP already on this address is a conflict.
        failIfTaken(config, request.ipAddress, null);
        // The id is a fresh random UUID; the fqdn is stored as sent and may be null.
        VipConfig vip = new VipConfig(UUID.randomUUID().toString(), request.ipAddress, request.fqdn);
        config.getVips().add(vip);
        ApiProvidersHelper.saveConfig(config);
        auditLogger.logAudit("Added VIP " + vip.getHighAvailabilityIP(), user);
        return new Vip(vip);
    }

    public synchronized void editVip(String uuid, VipEditRequest request, RBACUser user) throws ApiProvidersException {
        LoadBalancerConfig config = loadConfig();
        VipConfig vip = find(config, uuid);
        if (request.ipAddress != null) {
            failIfTaken(config, request.ipAddress, uuid);
            vip.setHighAvailabilityIP(request.ipAddress);
        }
        if (request.fqdn != null) {
            vip.setHighAvailabilityFQDN(request.fqdn);
        }
        ApiProvidersHelper.saveConfig(config);
        auditLogger.logAudit("Edited VIP " + vip.getHighAvailabilityIP(), user);
    }

    public synchronized void deleteVip(String uuid, RBACUser user) throws ApiProvidersException {
        LoadBalancerConfig config = loadConfig();
        VipConfig vip = find(config, uuid);
        // find returned the element of this list, so the VIP is removed from the same loaded copy
        // that is then saved.
        config.getVips().remove(vip);
        ApiProvidersHelper.saveConfig(config);
        auditLogger.logAudit("Deleted VIP " + vip.getHighAvailabilityIP(), user);
    }

    /**
     * The other configuration sections that name the VIP's address or name: they stop working
     * when the VIP goes away.
     */
    public Map<String, List<String>> getVipDependencies(String uuid) throws ApiProvidersException {
        VipConfig vip = find(loadConfig(), uuid);
        List<Pattern> names = new ArrayList<>();
        for (String name : new String[] {vip.getHighAvailabilityIP(), vip.getHighAvailabilityFQDN()}) {
            if (StringUtils.notEmpty(name)) {
                // Whole names only: 10.0.0.1 is not a part of 10.0.0.12.
                names.add(Pattern.compile("(?<![\\w.-])" + Pattern.quote(name) + "(?![\\w.-])", Pattern.CASE_INSENSITIVE));
            }
        }
        List<String> dependencies = new ArrayList<>();
        try {
            for (IConfigSectionHandler section : APIConfigManager.getInstance().getCurrentConfigurations()) {
                String xml = ConfigWriter.generateConfigXml(Collections.singletonList(section), (Reader) null, false);
                // Each section is rendered to XML on its own, and the load balancer section is
                // skipped since it always holds the VIP itself.
                if (!(section instanceof LoadBalancerConfig) && names.stream().anyMatch(p -> p.matcher(xml).find())) {
                    dependencies.add(section.getClass().getSimpleName());
                }
            }
        } catch (Exception e) {
            // A failure while rendering any section ends the whole scan with INTERNAL_ERROR rather
            // than a partial list.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                "Unable to read the configuration: " + e.getMessage());
        }
        return Collections.singletonMap("dependencies", dependencies);
    }

    private static LoadBalancerConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(LoadBalancerConfig.class);
    }

    private static VipConfig find(LoadBalancerConfig config, String uuid) throws ApiProvidersException {
        for (VipConfig vip : config.getVips()) {
            // VIPs without an id are passed over, and an id must match exactly.
            if (vip.getUuid() != null && vip.getUuid().equals(uuid)) {
                return vip;
            }
        }
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "No VIP with id " + uuid);
    }

    private static void failIfTaken(LoadBalancerConfig config, String ipAddress, String uuid) throws ApiProvidersException {
        for (VipConfig vip : config.getVips()) {
            // Addresses are compared as the stored text, and ipAddress must not be null; editVip
            // calls this only when an address was sent.
            if (ipAddress.equals(vip.getHighAvailabilityIP()) && (uuid == null || !uuid.equals(vip.getUuid()))) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                    "A VIP with address " + ipAddress + " already exists");
            }
        }
    }
}
