/*
 * Serves the time and NTP endpoints by passing each call straight to the shared TimeProvider and
 * wrapping the result in a 200 response. Reading the time needs only an authenticated user, NTP
 * reads and server tests need TIME_CONFIG view rights, and saving NTP settings needs edit rights.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.time.TimeProvider;
import com.vmware.loginsight.api.providers.time.TimeRequest;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * The controller for the time stuff such as time itself and NTP servers management.
 */
@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Supported
public class TimeController extends APIController {

  /**
   * Fetched once when the class loads and shared by all controller instances.
   */
  private static TimeProvider provider = TimeProvider.getInstance();

  @Authentication.Authenticated
  public Result getTime()
  {
    return ok(provider.getTime());
  }

  @Authentication.Restriction(permission = "TIME_CONFIG", access = Capability.Access.VIEW)
  public Result getNTPConfig() throws ApiProvidersException {
    return ok(provider.getNTPConfiguration());
  }

  @Authentication.Restriction(permission = "TIME_CONFIG", access = Capability.Access.VIEW)
  public Result testNTPServers(Http.Request request) throws ApiProvidersException {

    // Testing takes the same TimeRequest body as saving but needs only view permission.
    TimeRequest timeRequest = parseBody(request, TimeRequest.class);
    return ok(provider.testNtpServers(timeRequest));
  }

  @Authentication.Restriction(permission = "TIME_CONFIG", access = Capability.Access.EDIT)
  public Result setNTPConfig(Http.Request request) throws ApiProvidersException {
    TimeRequest timeRequest = parseBody(request, TimeRequest.class);

    provider.setNTPConfig(timeRequest);
    // An empty 200 is returned once setNTPConfig returns without throwing.
    return ok();
  }
}
