/*
 * Serves REST actions on per-user content: importing and exporting content packs, and listing or
 * deleting dashboards, bookmarked queries and extracted fields. Each action first resolves a User.
 * For import and export this is either the caller or a user named by an optional UUID string,
 * resolved by the private getUser helper; the other actions always use the caller. Most work goes
 * through the shared ContentPackProvider instance. Extracted-field deletion instead reads and
 * deletes through ExtractedFieldDAO after a dependency check. Failures map to 403 for licensing,
 * 400 for malformed input, 404 for missing items and 409 for fields with dependencies.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.content.ContentPackProvider;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.contentpack.ContentPackFieldDependencies;
import com.vmware.loginsight.web.contentpack.ContentPackFieldsHelper;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * The body is kept raw, so importUserContent reads it as a string itself rather than receiving
 * parsed JSON.
 */
@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.TechPreview
public class UserContentController extends APIController {

    /**
     * Written to only by the getUser helper, which logs the raw userId when it is malformed or
     * unknown.
     */
    private static final Logger logger = CustomLogger.getLogger(UserContentController.class);

    /**
     * One provider instance is shared by every request and every action in this controller.
     */
    private static final ContentPackProvider contentPackProvider = ContentPackProvider.getInstance();

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.EDIT)
    public Result importUserContent(Http.Request request, String userId) throws Exception {
        // The license gate runs before the body is read, so an unlicensed system answers 403
        // whatever the payload.
        if (!LicenseCheck.getInstance().isLicensedFor(SystemLicenseState.LicenseCapability.IMPORT_CONTENT_PACKS)) {
            return forbidden("You can not import a content pack, please check your license");
        }
        String jsonString = getStringBody(request);
        // The pair holds a result code and a message; any code other than SUCCESS returns that
        // message as the 400 body, and nothing is imported.
        Pair<ContentPackUtil.ValidateCode, String> validateResult = ContentPackUtil.isValidContentPack(jsonString, true);
        if (validateResult.getFirst() != ContentPackUtil.ValidateCode.SUCCESS) {
            return badRequest(validateResult.getSecond());
        } else {
            // An empty userId targets the caller; a malformed or unknown one makes getUser throw
            // ApiProvidersException carrying 400 or 404.
            User user = getUser(request, userId);
            ContentPack newCp = ContentPack.fromJsonString(jsonString);
            // The target user receives the content, while the caller's own RBACUser is passed
            // separately as the last argument.
            contentPackProvider.importContentForUser(newCp, user, true, getUser(request));
            // The response echoes the pack that was imported, converted to a map.
            return ok(JsonUtils.nodeToMap(newCp.toContentPackJson(false)));
        }
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.VIEW)
    public Result getUserContentPack(Http.Request request, String namespace, String userId) throws Exception {
        // The namespace is checked before any user lookup, so a bad namespace gives 400 even when
        // the userId is also invalid.
        if (!ContentPackValidator.isValidNamespace(namespace)) {
            return badRequest("Invalid namespace");
        }

        User user = getUser(request, userId);
        ContentPack cp = contentPackProvider.loadUserContent(user, namespace);
        ObjectNode jsonObject = cp.toContentPackJson(false, true);
        // Returned as a pretty-printed JSON string rather than a JSON node.
        return ok(JsonUtils.toPrettyString(jsonObject));
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "USER_DASHBOARDS", access = Capability.Access.VIEW)
    public Result getUserDashboardsMetadata(Http.Request request) throws CassandraException {
        // Metadata always covers the calling user, since this route takes no userId.
        User user = User.fromRBACUser(getUser(request));
        return ok(contentPackProvider.getDashboardsMetadata(user));
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "USER_DASHBOARDS", access = Capability.Access.EDIT)
    public Result deleteUserDashboard(Http.Request request, String dashboardId) throws CassandraException {
        User user = User.fromRBACUser(getUser(request));
        UUID id;
        try {
            // A non-UUID id is answered with 400 here instead of letting IllegalArgumentException
            // escape the action.
            id = UUID.fromString(dashboardId);
        } catch (IllegalArgumentException e) {
            return badRequest("Invalid dashboard ID(" + dashboardId + ")");
        }
        // The provider reports by boolean whether a dashboard was removed; false becomes 404.
        return contentPackProvider.removeDashboard(user, id) ? ok() : notFound("Dashboard with requested ID(" + dashboardId + ") not found");
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.VIEW)
    public Result getUserBookmarkedQueriesMetadata(Http.Request request) throws CassandraException {
        User user = User.fromRBACUser(getUser(request));
        return ok(contentPackProvider.getBookmarkedQueriesMetadata(user));
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteUserBookmarkedQuery(Http.Request request, String bookmarkedQueryId) throws CassandraException {
        User user = User.fromRBACUser(getUser(request));
        // Unlike the dashboard and field routes, the id is passed through as a raw string with no
        // UUID check, so any string reaches the provider and a miss becomes 404.
        return contentPackProvider.removeBookmarkedQuery(user, bookmarkedQueryId) ? ok() : notFound("Bookmarked query with requested ID(" + bookmarkedQueryId + ") not found");
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "EXTRACTED_FIELDS", access = Capability.Access.VIEW)
    public Result getUserExtractedFieldsMetadata(Http.Request request) throws CassandraException {
        User user = User.fromRBACUser(getUser(request));
        return ok(contentPackProvider.getExtractedFieldsMetadata(user));
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "EXTRACTED_FIELDS", access = Capability.Access.EDIT)
    public Result deleteUserExtractedField(Http.Request request, String extractedFieldId, boolean force) throws Exception {
        User user = User.fromRBACUser(getUser(request));
        UUID id;
        try {
            id = UUID.fromString(extractedFieldId);
        } catch (IllegalArgumentException e) {
            return badRequest("Invalid extracted field ID(" + extractedFieldId + ")");
        }
        // A new DAO is created per call; the same instance both finds and deletes the field.
        ExtractedFieldDAO dao = new ExtractedFieldDAO();
        // Linear scan of the caller's extracted fields for the one whose saved id equals the
        // parsed UUID; the first match wins.
        Optional<ExtractedField> field = dao.getExtractedFields(user, false).stream()
            .filter(item -> item.getSavedId().compareTo(id) == 0)
            .findFirst();
        if (field.isPresent()) {
            ExtractedField fieldObj = field.get();
            // The third argument is true exactly when the found field has no owner.
            ContentPackFieldDependencies dependencies = ContentPackFieldsHelper.findDependentContentForUser(user, fieldObj, fieldObj.getOwner() == null);
            // Dependencies of either kind block deletion unless force is set. Example: force=false
            // with dependencies only for other users gives 409; force=true deletes regardless.
            if (!force && (dependencies.getHasDependencies() || dependencies.getHasDependenciesForOtherUsers())) {
                return status(Http.Status.CONFLICT, "The field has dependencies. Use query parameter(?force=true) to force delete");
            } else {
                dao.deleteExtractedField(fieldObj);
                return ok();
            }
        } else {
            return notFound("Extracted field with requested ID(" + extractedFieldId + ") not found");
        }
    }

    /**
     * Resolves the target User for import and export. An empty userId yields the caller, converted
     * from RBACUser. Otherwise the string is parsed as a UUID and looked up through RBACUserDAO.
     * Every failure becomes an ApiProvidersException carrying the HTTP code the action should
     * return.
     */
    private User getUser(Http.Request request, String userId) throws ApiProvidersException {
        User user = null;

        if (StringUtils.empty(userId)) {
            user = User.fromRBACUser(getUser(request));
        } else {
            RBACUser rbacUser = null;
            try {
                // Parsing and lookup share one try block, so a malformed string gives BAD_REQUEST
                // and a storage error gives NOT_FOUND.
                rbacUser = new RBACUserDAO().getUser(UUID.fromString(userId));
            } catch (IllegalArgumentException e) {
                logger.error("UserId " + userId + " does not have correct UUID format", e);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "The user ID does not have correct UUID format");
            } catch (CassandraException e) {
                logger.error("There is no user with requested " + userId + " user ID", e);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "There is no user with requested user ID");
            }

            // A lookup that succeeds but finds nobody is also reported as NOT_FOUND.
            if (rbacUser == null) {
                logger.error("There is no user with requested " + userId + " user ID");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "There is no user with requested user ID");
            }
            user = User.fromRBACUser(rbacUser);
        }

        return user;
    }
}
