package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.version.VersionProvider;
import com.vmware.loginsight.api.providers.version.VersionResponse;

import play.mvc.Result;

@LifeCycle.Supported
public class VersionController extends APIController {
    /**
     * Needs only an authenticated caller, with no specific permission.
     */
    @Authentication.Authenticated
    public Result get() throws ApiProvidersException {
        VersionResponse resp = VersionProvider.getInstance().getVersion();
        return ok(resp);
    }
}
