/*
 * Serves content pack endpoints: install, delete, fetch one pack, and list pack and dashboard
 * metadata. Installing reads the raw body as a JSON string and validates it. A pack outside the
 * VMware namespace needs the import license. The pack's agent classes are rewritten to its own
 * name and namespace, and a namespace already in the cache is refused unless overwrite is set. The
 * pack is then saved through the DAO, its icon is written, and the action is logged and audited.
 * The remaining endpoints pass the namespace through to the content pack provider and return its
 * result.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.content.ContentPackProvider;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.AgentClassesJsonConverter;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(InMemoryRawParser.class)
@LifeCycle.TechPreview
public class ContentPackController extends APIController {

	/**
	 * One DAO instance is shared by all requests; only installContentPack uses it directly, while
	 * deletes and reads go through the provider.
	 */
	private static final ContentPackDAO DAO = new ContentPackDAO();
	private static final Logger logger = CustomLogger.getLogger(ContentPackController.class);

	private static final AuditLogger auditLogger = new AuditLogger();

	private static final ContentPackProvider contentPackProvider = ContentPackProvider.getInstance();

	/**
	 * installContentPack compares this prefix with the pack namespace to decide whether the
	 * license check applies.
	 */
	private static final String VMWARE_NAMESPACE = "com.vmware";
	
	@Authentication.Restriction(permission="CONTENT_PACKS",access=Capability.Access.EDIT)
	@LifeCycle.TechPreview
	public Result installContentPack(Http.Request request, boolean overwrite) throws CassandraException {
		final String jsonString = getStringBody(request);
		// Validation returns a code and a message; any code other than SUCCESS ends the request
		// with 400 and that message as the body.
		final Pair<ContentPackUtil.ValidateCode, String> validateResult = ContentPackUtil.isValidContentPack(jsonString, true);
		if (validateResult.getFirst()!=ContentPackUtil.ValidateCode.SUCCESS)
			return badRequest(validateResult.getSecond());
		
		// The cache fetched here is the one the conflict lookup below reads from.
		final ContentPackCache cache = ContentPackManager.getAndRefreshCache();
		final ContentPack newCp = ContentPack.fromJsonString(jsonString);

		// indexOf(...) != 0 means the namespace does not start with "com.vmware":
		// "com.vmware.vsphere" gives 0 and skips the license check, while "org.example" gives -1
		// and needs the IMPORT_CONTENT_PACKS capability.
		if (newCp.getNamespace().indexOf(VMWARE_NAMESPACE)!=0 && !LicenseCheck.getInstance().isLicensedFor(SystemLicenseState.LicenseCapability.IMPORT_CONTENT_PACKS))
			return forbidden("You can not import a content pack, please check your license");
		
		// The rewrite happens before the save, so the stored JSON and the response both carry the
		// agent classes reset to this pack's name and namespace.
		newCp.setAgentClasses(AgentClassesJsonConverter.resetAgentNamespace(newCp.getAgentClasses(), newCp.getName(), newCp.getNamespace()));
		final String namespace = newCp.getNamespace();
		ContentPack curCp = null;
		// An existing pack with the same namespace and no overwrite returns 409 with the installed
		// pack's JSON; with overwrite the code falls through and saveOrUpdateContentPack replaces
		// it.
		if ((curCp = cache.getContentPackByNamespace(newCp.getNamespace()))!=null && !overwrite)
        	return status(Http.Status.CONFLICT, JsonUtils.nodeToMap(curCp.toContentPackJson(false))); 

		// The stored form is built with toContentPackJsonString(true), while the conflict and
		// success responses use toContentPackJson(false).
		DAO.saveOrUpdateContentPack(namespace, newCp.toContentPackJsonString(true));
		// The icon file is written only after the database save succeeds, so a failed save leaves
		// no icon behind.
		newCp.writeIconFile();

		// The wording follows the overwrite flag, not whether a pack already existed: a first
		// install with overwrite=true is logged as "overwritten".
		final String message = "Content pack " + (overwrite?"overwritten, ":"installed, ") + ContentPackUtil.contentPackInfo(newCp);
		logger.info(message);
		auditLogger.logAudit(message, getUser(request));
		return ok(JsonUtils.nodeToMap(newCp.toContentPackJson(false)));
	}

	@Authentication.Restriction(permission="CONTENT_PACKS",access=Capability.Access.EDIT)
	@LifeCycle.TechPreview
	public Result deleteContentPack(Http.Request request, final String namespace) throws CassandraException, ApiProvidersException {
		// Any error from the provider propagates as an exception; reaching the next line means the
		// delete succeeded, and an empty 200 is returned.
		contentPackProvider.deleteContentPack(namespace,getUser(request));
		return ok();
	}

	@Authentication.Restriction(permission="CONTENT_PACKS",access=Capability.Access.VIEW)
	@LifeCycle.TechPreview
	@Authentication.Authenticated
	public Result getContentPack(final String namespace) throws CassandraException, ApiProvidersException {
		// The provider returns a JSON node, which is converted to a map for the response body.
		return ok(JsonUtils.nodeToMap(contentPackProvider.getContentPack(namespace)));
	}


	@Authentication.Authenticated
	@LifeCycle.TechPreview
	public Result getContentPacksMetadata() throws CassandraException {
		return ok(contentPackProvider.getContentPacksMetadata());
	}


	@Authentication.Authenticated
	@LifeCycle.TechPreview
	@Authentication.Restriction(permission="CONTENT_PACKS",access=Capability.Access.VIEW)
	public Result getContentPackDashboardsMetadata(final String namespace) throws CassandraException {
		return ok(contentPackProvider.getContentPackDashboardsMetadata(namespace));
	}


	@Authentication.Authenticated
	@LifeCycle.TechPreview
	@Authentication.Restriction(permission="CONTENT_PACKS",access=Capability.Access.VIEW)
	public Result getAllContentPackDashboardsMetadata() throws CassandraException {
		return ok(contentPackProvider.getAllContentPackDashboardsMetadata());
	}
}
