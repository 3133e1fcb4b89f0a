package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.DodLoginMessageType;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * @apiDefine AuthenticationConfig Authentication
 */

@BodyParser.Of(InMemoryRawParser.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
public class DodConsentController extends APIController {

    /** Log utility tied to class. */
    private static final Logger logger = CustomLogger.getLogger(DodConsentController.class);

    /**
     * The audit logger is shared by every request to this controller. Reads, updates and clears
     * all record the requesting user.
     */
    private final static AuditLogger auditLogger = new AuditLogger();

    /* ****************************** Actions **************************** */

    /**
     * @api {get} /config/dodconsent Get LI DoD Consent configuration
     * @apiName GetDodConsentConfig
     * @apiGroup AuthenticationConfig
     * @apiDescription Retrieves the current configuration of Log Insight DoD Consent.
     *
     * @apiPermission Authentication
     * @apiPermission GENERAL_CONFIG:VIEW
     *
     * @apiSuccess(200) {String} enabled Whether DoD Consent is enabled.
     * @apiSuccess(200) {String} title The consent title.
     * @apiSuccess(200) {String} description The consent description.
     * @apiSuccess(200) {String} loginMessageType The DoD Login Message Type.
     *
     * @apiSuccessExample {json} Response:
     *     HTTP/1.1 200 OK
     *     {
     *         "enabled": true,
     *         "title": "This is a DOD title",
     *         "description": "This is a DOD description",
     *         "loginMessageType": "CONSENT_TO_MONITORING"
     *     }
     *
     */
    @LifeCycle.TechPreview
    public Result getConfig(Http.Request request) throws Exception {
    	AuthenticationConfig authConfig = loadConfig();

        ObjectNode json = JsonUtils.newObject();

        // When consent is disabled, the response carries only "enabled": false. Title, description
        // and message type are left out even if they are still stored.
        json.put("enabled", authConfig.getDodConsentEnabled());
        if (authConfig.getDodConsentEnabled()) {
            json.put("title", authConfig.getDodConsentTitle());
            json.put("description", authConfig.getDodConsentDescription());
            json.put("loginMessageType", authConfig.getDodLoginMessageType().name());
        }

        String message = "DoD Consent configuration is successfully retrieved.";
        logger.info(message);
        // Reads are audited as well as writes, so each GET adds an audit entry.
        auditLogger.logAudit(message, getUser(request));
        return ok(json);
    }



    /**
     * @api {post}/config/dodconsent Update LI DoD Consent configuration
     * @apiName UpdateDodConsentConfig
     * @apiGroup AuthenticationConfig
     * @apiDescription Update DoD Consent configuration.
     *
     * @apiPermission Authentication
     * @apiPermission GENERAL_CONFIG:EDIT
     *
     * @apiParam (request body) {String} [title] The consent title, which is mandatory if DoD Consent is not enabled yet
     * @apiParam (request body) {String} [description] The consent description, which is mandatory if DoD Consent is not enabled yet
     * @apiParam (request body) {String} [enabled] Whether DoD Consent is enabled. False disables and clears the configuration. If not specified, the fields are only updated when the current configuration is enabled.
     * @apiParam (request body) {String} [loginMessageType] The DoD Login Message Type.
     * @apiParam (request body) {String} [password-restriction] Whether the password policy is enabled for local users.
     *
     * @apiParamExample {json} DoD Consent Request:
     *     {
     *         "enabled": true,
     *         "title": "This is a DOD title",
     *         "description": "This is a DOD description",
     *         "loginMessageType": "CONSENT_TO_MONITORING",
     *         "password-restriction": true
     *     }
     */
    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    @LifeCycle.TechPreview
    public Result updateConfig(Http.Request request) throws Exception {

        AuthenticationConfig authConfig = loadConfig();

        // This call changes authConfig in place. An empty string means success. Any other value is
        // the localized message returned as 400 before saveConfig runs, so a rejected request
        // saves nothing here.
        String validationError = validateAndUpdateConfig(request, authConfig);
        if (!validationError.isEmpty()) {
            return badRequest(validationError);
        }

        ApiProvidersHelper.saveConfig(authConfig);

        String message = "DoD Consent configurations are successfully updated";
        logger.info(message);
        auditLogger.logAudit(message, getUser(request));
        return ok(message);
    }

    /**
     * @api {delete} /config/dodconsent Clear the DoD Consent configurations
     * @apiName ClearDodConsentConfig
     * @apiGroup AuthenticationConfig
     * @apiDescription Disable and clear the DoD Consent configuration
     *
     * @apiPermission Authentication
     * @apiPermission GENERAL_CONFIG:EDIT
     */
    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    @LifeCycle.TechPreview
    public Result clearConfig(Http.Request request) throws Exception {
        clearConfig(getUser(request), loadConfig());
        return ok("DoD Consent configurations are successfully disabled and cleared");
    }

    private void clearConfig(RBACUser user, AuthenticationConfig authConfig) throws ApiProvidersException {
        // Disabling blanks the title and description and turns the password policy off. The stored
        // login message type is left as it was.
        authConfig.setDodConsentEnabled(false);
        authConfig.setDodConsentTitle("");
        authConfig.setDodConsentDescription("");
        authConfig.setDodPasswordPolicyEnabled(false);

        ApiProvidersHelper.saveConfig(authConfig);
        String message = "DoD Consent configurations are successfully disabled and cleared";
        logger.info(message);
        auditLogger.logAudit(message, user);
    }

    /**
     * Parses the request body, validates it and applies it to the authentication configuration
     *
     * @return the validation error message, or an empty string on success
     */
    private String validateAndUpdateConfig(Http.Request request, AuthenticationConfig authConfig)
            throws ApiProvidersException {

        ObjectNode obj;

        String jsonString = getStringBody(request);
        try {
            // Any parse failure, whatever its kind, becomes the invalidJson message instead of an
            // exception.
            obj = JsonUtils.parseToObjectWithException(jsonString);
        } catch (Exception e) {
            logger.info("Unable to parse request body to JSON");
            return I18nUtil.getMessage("controllers.DodConsentController.invalidJson");
        }

        // An explicit "enabled": false overrides every other field in the body. The config is
        // cleared and saved here, and the rest of the body is ignored.
        if ((obj.hasNonNull("enabled")) && (!JsonUtils.getBool(obj, "enabled"))) {
            clearConfig(getUser(request), authConfig);
            return "";
        }

        // Without "enabled", only an already enabled config may be edited, so a partial body
        // cannot switch consent on.
        if ((!obj.hasNonNull("enabled")) && (!authConfig.getDodConsentEnabled()) ) {
            logger.info("DoD Consent is not enabled. Unable to update its fields.");
            return I18nUtil.getMessage("controllers.DodConsentController.unableToUpdateConfigFields");
        }

        // Read before the final setDodConsentEnabled(true), so this reflects the state before the
        // request.
        boolean authConfigIsEnabled = authConfig.getDodConsentEnabled();

        String title = JsonUtils.getString(obj, "title");
        // Title and description are mandatory only when enabling from the disabled state. On an
        // enabled config, a missing or empty value keeps the stored one.
        if (StringUtils.empty(title) && (!authConfigIsEnabled)) {
            logger.info("DoD Consent title is missing.");
            return I18nUtil.getMessage("controllers.DodConsentController.missingTitle");
        }
        if (!StringUtils.empty(title)) {
            authConfig.setDodConsentTitle(title);
        }

        String description = JsonUtils.getString(obj, "description");
        if (StringUtils.empty(description) && (!authConfigIsEnabled)) {
            logger.info("DoD Consent description is missing.");
            return I18nUtil.getMessage("controllers.DodConsentController.missingDescription");
        }
        if (!StringUtils.empty(description)) {
            authConfig.setDodConsentDescription(description);
        }

        String loginMessageType = JsonUtils.getString(obj, "loginMessageType");
        if (!StringUtils.empty(loginMessageType)) {
            try {
                // valueOf needs the exact constant name, e.g. "CONSENT_TO_MONITORING". Other
                // casing or unknown names are rejected with loginMessageTypeInvalid.
                authConfig.setDodLoginMessageType(DodLoginMessageType.valueOf(loginMessageType));
            }
            catch (IllegalArgumentException e) {
                logger.info("DoD Login Message Type value is invalid.");
                return I18nUtil.getMessage("controllers.DodConsentController.loginMessageTypeInvalid");
            }
        }

        // Set only after every check has passed, so an early return never leaves authConfig
        // enabled with unchecked fields.
        authConfig.setDodConsentEnabled(true);

        // The password policy changes only when the key is present and non-null. Otherwise the
        // stored value stays.
        if (obj.hasNonNull("password-restriction")) {
            authConfig.setDodPasswordPolicyEnabled(JsonUtils.getBool(obj, "password-restriction"));
        }

        return "";
    }

    private static AuthenticationConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(AuthenticationConfig.class);
    }
}
