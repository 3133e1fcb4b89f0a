/*
 * Serves content that belongs to no single user: importing a content pack as shared content,
 * exporting the shared user content as a pack, and listing or deleting shared dashboards and
 * extracted fields. Shared data is addressed by passing null where provider and DAO calls take a
 * user. Import checks the license and validates the JSON before parsing it, and export checks the
 * namespace before building anything.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.content.ContentPackProvider;
import com.vmware.loginsight.cassandra.CassandraException;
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
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.web.contentpack.ContentPackExportHelper;
import com.vmware.loginsight.web.contentpack.ContentPackFieldDependencies;
import com.vmware.loginsight.web.contentpack.ContentPackFieldsHelper;
import com.vmware.loginsight.web.contentpack.UserContentBuilder;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
public class SharedContentController extends APIController {
    private final static Logger logger = CustomLogger.getLogger(SharedContentController.class);
    /**
     * Obtained once when the class loads and shared by every request.
     */
    private final static ContentPackProvider contentPackProvider = ContentPackProvider.getInstance();

    /**
     * Returns 403 without the import license capability, 400 with the validator's message when the
     * JSON is rejected, and otherwise the imported pack as JSON.
     */
    @Authentication.Restriction(
            permission = "CONTENT_PACKS",
            access = Capability.Access.EDIT
    )
    @LifeCycle.TechPreview
    public Result importSharedContent(Http.Request request) throws Exception {
        if (!LicenseCheck.getInstance().isLicensedFor(SystemLicenseState.LicenseCapability.IMPORT_CONTENT_PACKS)) {
            return forbidden("You can not import a content pack, please check your license");
        }

        String jsonString = getStringBody(request);

        Pair<ContentPackUtil.ValidateCode, String> validateResult = ContentPackUtil.isValidContentPack(jsonString, true);
        if (validateResult.getFirst() != ContentPackUtil.ValidateCode.SUCCESS) {
            return badRequest(validateResult.getSecond());
        }

        ContentPack newCp = ContentPack.fromJsonString(jsonString);
        // Passes null where a user would go, as the other shared calls in this class do, and the
        // requesting user as the last argument.
        contentPackProvider.importContentForUser(newCp, null, true, getUser(request));

        logger.info("Content pack imported as shared content, " + ContentPackUtil.contentPackInfo(newCp));
        return ok(JsonUtils.nodeToMap(newCp.toContentPackJson(false)));
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(
            permission = "CONTENT_PACKS",
            access = Capability.Access.VIEW
    )
    public Result getSharedUserContentPack(Http.Request request, String namespace) throws Exception {
        // An invalid namespace returns 400 before any content is read.
        if ( !ContentPackValidator.isValidNamespace(namespace)) {
            return badRequest("Invalid namespace");
        }
        User user = User.fromRBACUser(this.getUser(request));

        ContentPack cp = UserContentBuilder.getSharedUserContentPack(user);
        // Every export gets content version 1.0; the fields used by the content are then added
        // before the pack takes the shared name and the requested namespace.
        cp.setContentVersion("1.0");
        ContentPackFieldsHelper.addFieldsFromContent(cp);
        cp = ContentPackExportHelper.adjustContentPackForExport(cp, ContentPackUtil.getUserContentNameShared(), namespace);
        ObjectNode jsonObject = cp.toContentPackJson(false);

        return ok(JsonUtils.toPrettyString(jsonObject));
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(
            permission = "SHARED_DASHBOARDS",
            access = Capability.Access.VIEW
    )
    public Result getSharedDashboardsMetadata() throws CassandraException {
        return ok(contentPackProvider.getDashboardsMetadata(null));
    }

    @Authentication.Restriction(
            permission = "SHARED_DASHBOARDS",
            access = Capability.Access.EDIT
    )
    @LifeCycle.TechPreview
    public Result deleteSharedDashboard(String dashboardId) throws CassandraException {
        // UUID.fromString throws on a malformed id, so 404 comes only for a well-formed id that
        // the provider reports it did not remove.
        return contentPackProvider.removeDashboard(null, UUID.fromString(dashboardId))
                ? ok() : notFound("Dashboard with requested ID(" + dashboardId + ") not found");
    }

    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(
            permission = "EXTRACTED_FIELDS",
            access = Capability.Access.VIEW
    )
    public Result getSharedExtractedFieldsMetadata() throws CassandraException {
        return ok(contentPackProvider.getExtractedFieldsMetadata(null));
    }

    @Authentication.Restriction(
            permission = "EXTRACTED_FIELDS",
            access = Capability.Access.EDIT
    )
    @LifeCycle.TechPreview
    public Result deleteSharedExtractedField(String extractedFieldId, boolean force) throws Exception {
        ExtractedFieldDAO dao = new ExtractedFieldDAO();
        // UUID.fromString runs inside the filter for each field, so when there are no shared
        // fields a malformed id still returns 404 instead of throwing.
        Optional<ExtractedField> field = dao.getExtractedFields(null, false)
                .stream().filter(item -> item.getSavedId().compareTo(UUID.fromString(extractedFieldId)) == 0).findFirst();
        if (field.isPresent()) {
            ExtractedField fieldObj = field.get();

            ContentPackFieldDependencies dependencies = ContentPackFieldsHelper.findDependentContentForUser(
                    null, fieldObj, fieldObj.getOwner() == null);
            // Without force, dependencies for this or other users return 409 and nothing is
            // deleted; with force=true the field is deleted anyway.
            if (!force && (dependencies.getHasDependencies() || dependencies.getHasDependenciesForOtherUsers())) {
                return status(Http.Status.CONFLICT, "The field has dependencies. Use query parameter(?force=true) to force delete");
            }

            dao.deleteExtractedField(fieldObj);
            return ok();
        }

        return notFound("Extracted field with requested ID(" + extractedFieldId + ") not found");
    }

}
