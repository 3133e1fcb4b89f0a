/*
 * Internal endpoints to read, set, update and delete the watermark through a shared
 * WatermarkProvider singleton. Reading needs VIEW on CLUSTER and each change needs EDIT, declared
 * per method because the class has no restriction of its own. Set and update pass the parsed body
 * and the acting user to the provider and then answer with the watermark read back, so the reply
 * shows the stored state rather than echoing the request.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.watermark.WatermarkProvider;
import com.vmware.loginsight.api.providers.watermark.WatermarkRequestAndResponse;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.Internal
@BodyParser.Of(BodyParser.Raw.class)
public class WatermarkController extends APIController {

    private static final WatermarkProvider watermarkProvider = WatermarkProvider.getInstance();

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.VIEW)
    public Result getWatermark() throws ApiProvidersException {
        WatermarkRequestAndResponse response = watermarkProvider.getWatermark();
        // A null watermark answers 204 No Content; otherwise the provider is queried a second time
        // for the body.
        if (response != null) {
            return ok(watermarkProvider.getWatermark());
        } else {
            return noContent();
        }
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result setWatermark(Http.Request request) throws ApiProvidersException, ConfigurationException {
        WatermarkRequestAndResponse watermarkRequestAndResponse = parseBody(request, WatermarkRequestAndResponse.class);
        watermarkProvider.setWatermark(watermarkRequestAndResponse, getUser(request));
        return ok(watermarkProvider.getWatermark());
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result updateWatermark(Http.Request request) throws ApiProvidersException, ConfigurationException {
        WatermarkRequestAndResponse watermarkRequestAndResponse = parseBody(request, WatermarkRequestAndResponse.class);
        watermarkProvider.updateWatermark(watermarkRequestAndResponse, getUser(request));
        return ok(watermarkProvider.getWatermark());
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result deleteWatermark(Http.Request request) throws ApiProvidersException {
        watermarkProvider.deleteWatermark(getUser(request));
        // Answers with fixed text instead of reading state back, since the watermark has just been
        // removed.
        return ok("Watermark deleted");
    }

}
