/*
 * Handles server bootstrap. A not-yet-bootstrapped instance may start a standalone deployment or
 * join an existing cluster, any caller may wait for startup, and a bootstrapped node may approve a
 * worker. Each setup or approval action first asks the DeploymentProvider singleton whether the
 * instance is still unknown and allows or rejects the call on that state. As a result, the two
 * setup calls and approval can never all succeed on the same instance at once.
 */
package controllers.v2;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.deployment.ApproveWorkerRequest;
import com.vmware.loginsight.api.providers.deployment.DeployMasterRequest;
import com.vmware.loginsight.api.providers.deployment.DeploymentProvider;
import com.vmware.loginsight.api.providers.deployment.JoinClusterRequest;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
public class LIDeploymentController extends APIController {
    public Result newDeployment(Http.Request request) throws Exception {
        // Once the instance is no longer unknown this fails with CONFLICT, so a bootstrapped
        // server cannot be set up a second time.
        if (!DeploymentProvider.getInstance().isUnknownInstance()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, "This call isn't allowed after the LI server is bootstrapped");
        }
        DeploymentProvider.getInstance().setupStandalone(parseBody(request, DeployMasterRequest.class));
        return ok();
    }

    public Result joinDeployment(Http.Request request) throws Exception {
        if (!DeploymentProvider.getInstance().isUnknownInstance()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, "This call isn't allowed after the LI server is bootstrapped");
        }
        // Same guard as newDeployment; the provider's join result becomes the 200 body.
        return ok(DeploymentProvider.getInstance().joinExisting(parseBody(request, JoinClusterRequest.class)));
    }

    public CompletionStage<Result> waitUntilStarted() throws ApiProvidersException {
        // supplyAsync without an executor runs the blocking wait on the common ForkJoinPool,
        // leaving the request thread free. A Supplier cannot throw the checked
        // ApiProvidersException, so it is wrapped in CompletionException and the returned stage
        // completes exceptionally.
        return CompletableFuture.supplyAsync( () -> {
            try {
                DeploymentProvider.getInstance().waitUntilStarted();
                return ok();
            } catch (ApiProvidersException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result approveDeployment(Http.Request request) throws Exception {
        // This is the inverse of the setup guard: approval needs a bootstrapped node. Here the
        // refusal is a 403 carrying an ErrorBody as JSON rather than a thrown exception.
        if (DeploymentProvider.getInstance().isUnknownInstance()) {
            return forbidden(new ErrorBody("This call isn't allowed if the LI server is not bootstrapped", null, null).toJson());
        }

        return ok(DeploymentProvider.getInstance().approveWorker(parseBody(request, ApproveWorkerRequest.class)));
    }
}
