/*
 * Returns the product version from the VersionProvider singleton to any authenticated caller, with
 * no permission restriction beyond being logged in.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.version.VersionProvider;

import play.mvc.Result;

@LifeCycle.Supported
public class VersionController extends APIController {
    @Authentication.Authenticated
    public Result get() throws ApiProvidersException {
        return ok(VersionProvider.getInstance().getVersion());
    }
}
