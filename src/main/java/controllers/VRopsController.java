/*
 * Serves REST endpoints to read, add, replace, update, delete and test the vRealize Operations
 * integration configuration, delegating to the shared VRopsProvider instance. The add, replace,
 * update and test actions each return a plain-text message. That message is a fixed success line
 * plus the provider's info and warning strings, each appended on its own line only when non-empty.
 * Reads and tests need VIEW access; changes need EDIT.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.vrops.VRopsConfigResponse;
import com.vmware.loginsight.api.providers.vrops.VRopsProvider;
import com.vmware.loginsight.api.providers.vrops.VRopsRequest;
import com.vmware.loginsight.api.providers.vrops.VRopsResponse;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "VROPS_INTEGRATION", access = Capability.Access.VIEW)
public class VRopsController extends APIController {

    private static final VRopsProvider provider = VRopsProvider.getInstance();

    public Result getConfiguration() throws ApiProvidersException {
        VRopsResponse response = provider.getVropsConfiguration();
        // A null response means no configuration exists, which is answered with 204 instead of an
        // empty 200.
        if(response != null) {
            return ok(response);
        }

        return noContent();
    }

    @Authentication.Restriction(permission = "VROPS_INTEGRATION", access = Capability.Access.EDIT)
    public Result addConfiguration(Http.Request request)
            throws ApiProvidersException {
        VRopsRequest vRopsRequest = parseBody(request, VRopsRequest.class);
        String responseMessage = "Successfully configured vRealize Operations integration.";
        // The provider's response must carry non-null info and warning strings, since isEmpty is
        // called on both.
        VRopsConfigResponse response = provider.addVropsConfiguration(vRopsRequest);

        // Example: info "X" and an empty warning give "Successfully configured vRealize Operations
        // integration.\n Info: X", with no warning line.
        if(!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }
        if(!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }
        // Adding answers 201 Created, while replace and update answer 200 with the same message
        // layout.
        return created(responseMessage);
    }

    @Authentication.Restriction(permission = "VROPS_INTEGRATION", access = Capability.Access.EDIT)
    public Result replaceConfiguration(Http.Request request)
            throws ApiProvidersException {
        VRopsRequest vRopsRequest = parseBody(request, VRopsRequest.class);
        // Replace and update differ only in the provider method called and the success text.
        VRopsConfigResponse response = provider.replaceVropsConfiguration(vRopsRequest);
        String responseMessage = "Successfully replaced vRealize Operations integration.";

        if(!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }
        if(!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }
        return ok(responseMessage);
    }

    @Authentication.Restriction(permission = "VROPS_INTEGRATION", access = Capability.Access.EDIT)
    public Result updateConfiguration(Http.Request request) throws ApiProvidersException {
        VRopsRequest vRopsRequest = parseBody(request, VRopsRequest.class);
        VRopsConfigResponse response = provider.updateVropsConfiguration(vRopsRequest);
        String responseMessage = "Successfully updated vRealize Operations integration configuration.";

        if(!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }
        if(!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }
        return ok(responseMessage);
    }

    @Authentication.Restriction(permission = "VROPS_INTEGRATION", access = Capability.Access.EDIT)
    public Result deleteConfiguration() throws ApiProvidersException {
        // Deletion takes no body and removes the single stored configuration.
        provider.deleteVropsConfiguration();
        return ok("Successfully removed vRealize Operations integration configuration.");
    }

    public Result testConnection(Http.Request request) throws ApiProvidersException {
        VRopsRequest vRopsRequest = parseBody(request, VRopsRequest.class);
        String responseMessage = "Test Successful.";
        // Testing sends the parsed request to the provider without storing it, under VIEW access
        // only.
        VRopsConfigResponse response = provider.testVRopsConnection(vRopsRequest);

        if(!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }
        if(!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }
        return ok(responseMessage);
    }
}
