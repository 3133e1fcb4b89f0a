package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.rbac.RBACRequest;
import com.vmware.loginsight.api.providers.rbac.UserGroupsProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * This controller is used to perform the following operations on user groups.
 * <br/> - Get all user groups <br/>
 * - Get specific user group details<br/>
 * - Add an user group<br/>
 * - Modify user group roles<br/>
 * - Delete an user group<br/>
 */

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.VIEW)
public class UserGroupsController extends APIController {

	private static UserGroupsProvider provider = UserGroupsProvider.getInstance();

	/**
	 * Get all user groups
	 *
	 * @return The list of objects with information about all user groups
	 * @throws ApiProvidersException
	 */
	public Result getAllUserGroups() throws ApiProvidersException {
		return ok(provider.getAllUserGroups());
	}

	/**
	 * Get all user groups for the specific provider type
	 *
	 * @param type The provider type
	 * @return The list of objects with information about the user groups
	 * @throws ApiProvidersException
	 */
	public Result getUserGroups(String type) throws ApiProvidersException {
		return ok(provider.getUserGroups(type));
	}

	/**
	 * Get specific user group.
	 *
	 * @throws ApiProvidersException
	 */
	public Result getSpecificUserGroup(String type, String domain, String name) throws ApiProvidersException {
		return ok(provider.getSpecificUserGroup(type, domain, name));
	}

	/**
	 * Add user group
	 *
	 * @throws ApiProvidersException
	 */
	@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
	public Result addUserGroup(Http.Request request) throws ApiProvidersException {
		RBACRequest.UpsertDirectoryGroupRequest upsertDirectoryGroupRequest = parseBody(request,
				RBACRequest.UpsertDirectoryGroupRequest.class);
		provider.addUserGroup(upsertDirectoryGroupRequest);
		return created(" Successfully created user group");
	}

	/**
	 * Delete user group
	 *
	 * @throws ApiProvidersException
	 */
	@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
	public Result deleteUserGroup(String type, String domain, String name) throws ApiProvidersException {
		provider.deleteUserGroup(type, domain, name);
		return ok();
	}

	/**
	 * Update user group; a PUT request replaces the existing roles
	 *
	 * @throws ApiProvidersException
	 */
	@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
	public Result updateUserGroup(Http.Request request, String type, String domain, String name)
			throws ApiProvidersException {
		RBACRequest.UpsertDirectoryGroupRequest upsertDirectoryGroupRequest = parseBody(request,
				RBACRequest.UpsertDirectoryGroupRequest.class);
		upsertDirectoryGroupRequest.setReplaceRoles(request.method().equals("PUT"));
		upsertDirectoryGroupRequest.setProvider(type);
		upsertDirectoryGroupRequest.setDomain(domain);
		upsertDirectoryGroupRequest.setName(name);
		provider.updateUserGroup(upsertDirectoryGroupRequest);
		return ok();
	}
}
