/*
 * Serves the license endpoints: adding and removing license keys, which need edit access to
 * LICENSE, and reading the license state, which needs only an authenticated user. Each handler
 * delegates to the one LicensesProvider instance held in a static field and passes the requesting
 * user along with any change.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.license.LicenseStateResponse;
import com.vmware.loginsight.api.providers.license.LicensesProvider;
import com.vmware.loginsight.commons.license.LicenseRequest;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Supported
public class LicenseController extends APIController {
  private static final LicensesProvider licensesProvider = LicensesProvider.getInstance();

  @Authentication.Restriction(permission = "LICENSE", access = Capability.Access.EDIT)
  public Result addLicenseKey(Http.Request request) throws ApiProvidersException {
    LicenseRequest req = parseBody(request, LicenseRequest.class);

    LicenseStateResponse licenseStateResponse = new LicenseStateResponse();
    // The provider returns the resulting LicenseState, which is wrapped in a
    // SerializedLicenseResponse inside the response object and sent back with 201 Created.
    LicenseState licenseState =licensesProvider.addLicense(req, getUser(request));
    licenseStateResponse.setLicense(new LicenseStateResponse.SerializedLicenseResponse(licenseState));
    return created(licenseStateResponse);
  }

  @Authentication.Restriction(permission = "LICENSE", access = Capability.Access.EDIT)
  public Result deleteLicenseKey(Http.Request request, UUID licenseId) throws ApiProvidersException {
    licensesProvider.removeLicense(licenseId, getUser(request));
    return ok();
  }

  @Authentication.Authenticated
  public Result showLicenseState() {
    return ok(licensesProvider.getLicenseState());
  }

  @Authentication.Authenticated
  @LifeCycle.Internal
  public Result showSystemLicenseState() {
    // Reports the system license state rather than the general one returned by showLicenseState.
    return ok(licensesProvider.getSystemLicenseState());
  }
}
