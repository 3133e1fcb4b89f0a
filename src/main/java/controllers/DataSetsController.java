/*
 * Exposes create, read, update and delete operations on RBAC data sets, each passed straight to
 * the data set provider. The class-level restriction requires view access to ACCESS_CONTROL, and
 * the three write methods add an edit restriction. Writes pass the calling user to the provider.
 * Create answers 201, while the other endpoints answer 200.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.rbac.RBACDataSetsProvider;
import com.vmware.loginsight.api.providers.rbac.RBACRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.VIEW)
public class DataSetsController extends APIController {

    private static RBACDataSetsProvider provider = RBACDataSetsProvider.getInstance();

    public Result getAll() throws ApiProvidersException {
        return ok(provider.getAllDataSets());
    }

    public Result getDataSet(final UUID dataSetId) throws ApiProvidersException {
        return ok(provider.getDataSet(dataSetId));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result createDataSet(Http.Request request) throws ApiProvidersException {
        // Create and update share the same request type; update differs only in passing the data
        // set id from the path.
        var upsertDataSetRequest = parseBody(request, RBACRequest.UpsertDataSetRequest.class);
        // Returns 201 Created with whatever the provider returns for the new data set as the body.
        return created(provider.createDataSet(upsertDataSetRequest, getUser(request)));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateDataSet(Http.Request request, final UUID dataSetId) throws ApiProvidersException {
        var upsertDataSetRequest = parseBody(request, RBACRequest.UpsertDataSetRequest.class);
        return ok(provider.updateDataSet(dataSetId, upsertDataSetRequest, getUser(request)));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result deleteDataSet(Http.Request request, final UUID dataSetId) throws ApiProvidersException {
        provider.deleteDataSet(dataSetId,getUser(request));
        // The delete returns an empty 200; provider failures propagate as ApiProvidersException.
        return ok();
    }
}
