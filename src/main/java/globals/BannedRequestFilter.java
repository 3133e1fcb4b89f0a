package globals;

import akka.stream.Materializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.deployment.DeploymentProvider;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.daemon.shared.APIServiceController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;

import play.mvc.Filter;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

/**
 * Rejects requests before they reach an action: non-local requests that are not over TLS when
 * SSL-only is set, and anything outside the deployment API while the instance is unknown.
 */
public class BannedRequestFilter extends Filter {

  static final String DEPLOYMENT_PATH_PREFIX = "/api/v1/deployment/";
  static final String DEPLOYMENT_PATH_PREFIX_V2 = "/api/v2/deployment/";

  @Inject
  BannedRequestFilter(Materializer mat) {
    super(mat);
  }

  @Override
  public CompletionStage<Result> apply(Function<Http.RequestHeader, CompletionStage<Result>> next,
      Http.RequestHeader request) {

    ApiServerConfig config =
        APIServiceController.getServiceInstance().getServerConfig();

    // With no server config, a default-constructed one is used so both checks still run.
    if (config == null) {
      config = new ApiServerConfig();
    }

    boolean sslOnly = config.getSslOnly();

    // Loopback and addresses NetUtils.containsIp accepts skip the TLS check.
    if (sslOnly && !isLocalAddress(request.remoteAddress())) {

      // The connection itself tells whether it is TLS; the Host header is the client's to set.
      if (!request.secure()) {
        return CompletableFuture.completedFuture(Results
            .forbidden("Only SSL connections are allowed"));
      }
    }

    // Runs after the SSL check, so a request without TLS gets 403 even on a deployment path.
    if (DeploymentProvider.getInstance().isUnknownInstance()) {
      if (!request.path().startsWith(DEPLOYMENT_PATH_PREFIX) && !request.path().
          startsWith(DEPLOYMENT_PATH_PREFIX_V2)) {
        JsonNode msgBody = new ErrorBody("LI server should be bootstrapped to "
            + "process this API call", null, null).toJson();
        return CompletableFuture.completedFuture(Results.status(Http.Status.SERVICE_UNAVAILABLE, msgBody));
      }
    }

    return next.apply(request);
  }

  private boolean isLocalAddress(String ipAddress) {
    return NetUtils.LOCALHOST.equals(ipAddress) || NetUtils.containsIp(ipAddress);
  }

}
