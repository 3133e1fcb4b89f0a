/*
 * Lets any authenticated user read and update their own settings through the RBACUsersProvider
 * singleton. Both actions take the target user id from the authenticated caller via getUser rather
 * than from the path.
 */
package controllers.v2;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.rbac.RBACRequest;
import com.vmware.loginsight.api.providers.rbac.RBACUsersProvider;
import com.vmware.loginsight.rbac.RBACUser;

import controllers.APIController;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
public class UserSettingsController extends APIController {
    private static RBACUsersProvider provider = RBACUsersProvider.getInstance();

    @Authentication.Authenticated
    public Result getUserSettings(Http.Request request, boolean includeExtendedData) throws ApiProvidersException {
        // includeExtendedData passes through unchanged to the provider.
        return ok(provider.getUser(getUser(request).getId(), includeExtendedData));
    }

    @Authentication.Authenticated
    public Result updateUserSettings(Http.Request request) throws ApiProvidersException {
        RBACRequest.UpsertUserRequest upsertUserRequest = parseBody(request, RBACRequest.UpsertUserRequest.class);
        RBACUser user = getUser(request);
        // The caller is both the user being changed, given by id, and the acting user passed
        // alongside.
        provider.updateUser(user.getId(), upsertUserRequest, user);
        return ok();
    }
}
