/*
 * Exposes REST endpoints that read and change vCenter Server integration settings and
 * per-ESXi-host configuration, delegating every action to one shared VsphereProvider held in a
 * static field. The class-level restriction requires VIEW on VSPHERE_INTEGRATION, and the add,
 * update, delete and host-update actions re-declare it with EDIT. Write actions parse the raw
 * request body into a request object and call the provider. The vCenter-level actions then build a
 * plain-text message with the provider's info and warning text appended. Provider failures leave
 * the action as ApiProvidersException.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.vsphere.ConfigureAllEsxiRequest;
import com.vmware.loginsight.api.providers.vsphere.ConfigureEsxiRequest;
import com.vmware.loginsight.api.providers.vsphere.VSphereConfigResponse;
import com.vmware.loginsight.api.providers.vsphere.VSphereRequest;
import com.vmware.loginsight.api.providers.vsphere.VsphereProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * The raw body parser leaves the body unparsed, so each action converts it into its own request
 * type through parseBody.
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "VSPHERE_INTEGRATION", access = Capability.Access.VIEW)
public class VSphereController extends APIController {
    /**
     * Obtained once when the class loads and shared by all actions and concurrent requests.
     */
    private static final VsphereProvider provider = VsphereProvider.getInstance();

    public Result getConfigurations() throws ApiProvidersException {
        return ok(provider.getConfigurations());
    }

    @Authentication.Restriction(permission = "VSPHERE_INTEGRATION", access = Capability.Access.EDIT)
    public Result addConfiguration(Http.Request request) throws ApiProvidersException {
        VSphereRequest vSphereRequest = parseBody(request, VSphereRequest.class);
        String responseMessage = "Successfully added new vCenter Server integration configuration.";
        VSphereConfigResponse response = provider.addConfiguration(vSphereRequest);

        // Info and warning are each appended on a new line only when non-empty; for example, info
        // "x" with an empty warning gives "Successfully added new vCenter Server integration
        // configuration.\n Info: x".
        if (!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }

        if (!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }

        // Answers 201 Created for the new configuration, while update and delete answer 200
        // through ok.
        return created(responseMessage);
    }

    @Authentication.Restriction(permission = "VSPHERE_INTEGRATION", access = Capability.Access.EDIT)
    public Result updateConfiguration(Http.Request request, String vcHostname) throws ApiProvidersException {
        VSphereRequest vSphereRequest = parseBody(request, VSphereRequest.class);
        String responseMessage = "Successfully updated vCenter Server integration configuration for " + vcHostname;
        // The configuration is chosen by the hostname from the path, and the body carries the new
        // settings.
        VSphereConfigResponse response = provider.updateConfiguration(vSphereRequest, vcHostname);

        if (!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }

        if (!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }

        return ok(responseMessage);
    }

    @Authentication.Restriction(permission = "VSPHERE_INTEGRATION", access = Capability.Access.EDIT)
    public Result deleteConfiguration(Http.Request request, String vcHostname, boolean removeEsxiHostsConfiguration) throws ApiProvidersException {
        VSphereRequest vSphereRequest = parseBody(request, VSphereRequest.class);
        String responseMessage = "Successfully removed vCenter Server integration configuration for " + vcHostname;
        // Deletion is driven only by the path hostname and the removeEsxiHostsConfiguration flag,
        // which decides whether the ESXi host settings under that vCenter go too.
        VSphereConfigResponse response = provider.deleteConfiguration(vcHostname, removeEsxiHostsConfiguration);

        if (!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }

        if (!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }

        return ok(responseMessage);
    }

    public Result getConfiguration(String vcHostname) throws ApiProvidersException {
        return ok(provider.getConfiguration(vcHostname));
    }

    @Authentication.Restriction(permission = "VSPHERE_INTEGRATION", access = Capability.Access.EDIT)
    public Result updateHosts(Http.Request request, String vcHostname) throws ApiProvidersException {
        ConfigureAllEsxiRequest configureAllEsxiRequest = parseBody(request, ConfigureAllEsxiRequest.class);
        // The path hostname is written into the parsed request, so the URL, not any value in the
        // body, decides which vCenter's hosts are configured.
        configureAllEsxiRequest.setVcHostname(vcHostname);
        return ok(provider.updateHosts(configureAllEsxiRequest));
    }

    public Result getHosts(String vcHostname) throws ApiProvidersException {
        return ok(provider.getHosts(vcHostname));
    }

    @Authentication.Restriction(permission = "VSPHERE_INTEGRATION", access = Capability.Access.EDIT)
    public Result updateHost(Http.Request request, String vcHostname, String esxiHost) throws ApiProvidersException {
        ConfigureEsxiRequest configureEsxiRequest = parseBody(request, ConfigureEsxiRequest.class);
        // Both identifiers come from the path and replace whatever the body held, so one ESXi host
        // under one vCenter is targeted.
        configureEsxiRequest.setVcHostname(vcHostname);
        configureEsxiRequest.setEsxiHost(esxiHost);
        return ok(provider.updateHost(configureEsxiRequest));
    }

    public Result getHost(String vcHostname, String esxiHost) throws ApiProvidersException {
        return ok(provider.getHost(vcHostname, esxiHost));
    }

    /**
     * Carries no EDIT override, so VIEW access is enough to test a connection; the reply starts
     * with "Test Successful." and gets the same info and warning suffixes as the other
     * vCenter-level actions.
     */
    public Result testVsphereConnection(Http.Request request) throws ApiProvidersException {
        VSphereRequest vSphereRequest = parseBody(request, VSphereRequest.class);
        String responseMessage = "Test Successful.";
        VSphereConfigResponse response = provider.testVsphereConnection(vSphereRequest);

        if (!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }

        if (!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }

        return ok(responseMessage);
    }
}
