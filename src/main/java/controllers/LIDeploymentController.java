/*
 * Exposes HTTP endpoints that drive a server's deployment setup through the shared
 * DeploymentProvider singleton: starting a standalone deployment, joining an existing cluster,
 * waiting for startup and approving a worker. Each handler parses the raw request body into a
 * typed request and hands it to the provider. The provider's unknown-instance flag enforces the
 * order of calls: creating or joining is answered 403 once the instance is known, while approving
 * a worker is answered 403 until it is.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.deployment.ApproveWorkerRequest;
import com.vmware.loginsight.api.providers.deployment.DeployMasterRequest;
import com.vmware.loginsight.api.providers.deployment.DeploymentProvider;
import com.vmware.loginsight.api.providers.deployment.JoinClusterRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Deprecated
public class LIDeploymentController extends APIController {

  @LifeCycle.Deprecated
  public Result newDeployment(Http.Request request) throws Exception {
    // A second setup on an already bootstrapped server is refused here with 403 and a JSON error
    // body, so it never reaches the provider.
    if (!DeploymentProvider.getInstance().isUnknownInstance()) {
      return forbidden(
          new ErrorBody("This call isn't allowed after the LI server is bootstrapped", null, null)
              .toJson());
    }
    DeploymentProvider.getInstance().setupStandalone(parseBody(request, DeployMasterRequest.class));

    return ok();
  }

  @LifeCycle.Deprecated
  public Result joinDeployment(Http.Request request) throws Exception {
    if (!DeploymentProvider.getInstance().isUnknownInstance()) {
      return forbidden(
          new ErrorBody("This call isn't allowed after the LI server is bootstrapped", null, null)
              .toJson());
    }
    return ok(DeploymentProvider.getInstance().joinExisting(parseBody(request, JoinClusterRequest.class)));
  }

  @LifeCycle.Deprecated
  public CompletionStage<Result> waitUntilStarted() throws ApiProvidersException {
    // The blocking wait runs on the default async executor of supplyAsync, so the request thread
    // is not held while startup finishes. The provider's checked exception cannot escape the
    // lambda, so it is wrapped in a CompletionException, which fails the returned stage instead of
    // producing a result.
    return CompletableFuture.supplyAsync(() -> {
      try {
        DeploymentProvider.getInstance().waitUntilStarted();
      } catch (ApiProvidersException e) {
        throw new CompletionException(e);
      }
      return ok();
    });
  }

  @LifeCycle.Deprecated
  @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
  public Result approveDeployment(Http.Request request) throws Exception {
    if (DeploymentProvider.getInstance().isUnknownInstance()) {
      return forbidden(
          new ErrorBody("This call isn't allowed if the LI server is not bootstrapped", null, null)
              .toJson());
    }

    return ok(DeploymentProvider.getInstance()
        .approveWorker(parseBody(request, ApproveWorkerRequest.class)));
  }
}
