/*
 * Base for the API controllers: it turns request bodies into typed objects through one shared
 * Jackson mapper, wraps results as JSON responses, and passes lifecycle marking, response signing
 * and config changes to shared helpers. The static block configures the mapper once when the class
 * loads, so every parse and response in subclasses follows the same field-only visibility and
 * null-omission rules. Each body-parsing failure ends in throwApiProviderException, which turns it
 * into a BAD_REQUEST ApiProvidersException carrying a JSON-format error body. Signed responses
 * carry a seconds timestamp and an HMAC over that timestamp plus the JSON text in headers.
 */
package controllers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiUtils;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.RequestUtils;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

public class APIController extends Controller {
    
    /**
     * Tells lifeCycle whether the action should add its headers to the response.
     */
    public enum AddHeadersAction {
        ADD_HEADERS, DONT_ADD_HEADERS
    }
    
    /**
     * Tells lifeCycle whether the action should log.
     */
    public enum LogAction {
        LOG, DONT_LOG
    }
    
    /**
     * Parsed from fixed text in the static block; these stay null only if that parse throws.
     */
    public static JsonNode DEFAULT_JSON_SUCCESS;
    public static JsonNode DEFAULT_JSON_FAILURE;
    
    /**
     * When true, setConfig applies sections straight to the local config manager instead of
     * sending them to the daemon.
     */
    protected static boolean configTestMode = false;

    private static final Logger logger = CustomLogger.getLogger(APIController.class);
    /**
     * Shared by all subclasses and configured only in the static block below, so its settings hold
     * for every parse and response.
     */
    protected static final ObjectMapper jsonMapper = new ObjectMapper();
    
    static {
        // Null fields are left out of the JSON instead of being written as null.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Jackson reads and writes fields directly, whatever their access, and ignores getters,
        // setters and creators, so a class's JSON shape is its set of fields.
        jsonMapper.setVisibilityChecker(
            jsonMapper.getSerializationConfig()
                .getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
        );
        // Ignoring unknown properties is a much more reasonable default.  You can still enable strict checking
        // for a particular class by adding JsonIgnoreProperties(ignoreUnknown = false) as an annotation.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A parse error gives the line and column, not the text around it, which may hold a password.
        jsonMapper.getFactory().disable(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION);
        try {
            DEFAULT_JSON_SUCCESS = jsonMapper.readTree("{\"success\":true}");
            DEFAULT_JSON_FAILURE = jsonMapper.readTree("{\"success\":false}");
        } catch(IOException e) {
            logger.error("Failed to initialize JSON constants for success and failure.", e);
        }
    }
    
    /**
     * Provides the registered user corresponding to the authenticated session.
     */
    protected static RBACUser getUser(Http.Request request) {
        return Authentication.getAuthenticatedUser(request);
    }
    
    /**
     * Provides the authenticated session.
     */
    protected static Session getSession(Http.Request request) {
        return Authentication.getAuthenticatedSession(request);
    }
    
    /**
     * When the framework has not already produced JSON, the body is decoded as text and parsed by
     * the shared mapper, so its settings apply.
     */
    public static JsonNode getJsonBody(Http.Request request) throws IOException {
        JsonNode node = request.body().asJson();
        if (node == null) {
            node = jsonMapper.readTree(getStringBody(request));
        }
        return node;
    }
    
    public static byte[] getRawBody(Http.Request request) {
        return RequestUtils.getRawBody(request);
    }
    
    /**
     * Falls back to decoding raw bytes when the body is not text; the charset comes from the
     * Content-Type header, e.g. "application/json; charset=UTF-8" decodes as UTF-8, and when
     * parseCharset yields null the JVM default charset is used.
     */
    public static String getStringBody(Http.Request request) {
        String body = request.body().asText();
        if (body == null) {
            String charset = ApiUtils.parseCharset(request.header("Content-Type").orElse(null));
            body = new String(getRawBody(request), charset != null ? Charset.forName(charset) : Charset.defaultCharset());
        }
        return body;
    }
    
    /**
     * Like parseBody, but a body that StringUtils.empty rejects, or one that parses to null or a
     * missing node, yields a fresh instance from the no-argument constructor, so optional bodies
     * get defaults. Any exception, including one from that constructor, becomes a BAD_REQUEST.
     */
    public static <T> T parseDefaultBody(Http.Request request, Class<T> cls) throws ApiProvidersException {
        try {
            String strBody = getStringBody(request);
            if (StringUtils.empty(strBody)) {
                return cls.newInstance();
            }
            JsonNode node  = jsonMapper.readTree(strBody);
            if (node == null || node.isMissingNode()) {
                return cls.newInstance();
            }
            return parseBody(request, node, cls);
        } catch (Exception e) {
            throwApiProviderException(request, e);
            // throwApiProviderException always throws, so this return is never reached.
            return null;
        }
    }
    
    /**
     * Maps the whole body to cls with convertValue, so unknown properties are ignored; an
     * unreadable body or a type mismatch is rethrown as BAD_REQUEST.
     */
    public static <T> T parseBody(Http.Request request, Class<T> cls) throws ApiProvidersException {
        try {
            return jsonMapper.convertValue(getJsonBody(request), cls);
        } catch (Exception e) {
            throwApiProviderException(request, e);
            return null;
        }
    }
    
    // Users of this method must never use jsonMapper.treeToValue(), and, instead, use jsonMapper.convertValue();
    // otherwise, the behavior of the enabled DeserializationFeature features set in jsonMapper are bypassed.
    private static <T> T parseBody(Http.Request request, JsonNode rootNode, Class<T> cls) throws ApiProvidersException {
        try {
            return jsonMapper.convertValue(rootNode, cls);
        } catch (Exception e) {
            throwApiProviderException(request, e);
            return null;
        }
    }
    
    /**
     * Always throws. The exception message goes into the error details under "reason". The body,
     * which may hold a password, is not logged.
     */
    private static void throwApiProviderException(Http.Request request, Exception e) throws ApiProvidersException {
        Map<String, String> errorDetails = new HashMap<String, String>();
        errorDetails.put("reason", e.getMessage());
        ErrorBody errorBody = new ErrorBody("Invalid request body.", ErrorBody.ErrorCode.JSON_FORMAT_ERROR, errorDetails);

        // The warning carries only the client address and the error body, whose reason is the
        // exception message.
        StringBuilder logMsgBuilder = new StringBuilder();
        logMsgBuilder.append("Error ");
        logMsgBuilder.append("illFormedMessage");
        logMsgBuilder.append(" clientIP=").append(request.remoteAddress());
        logMsgBuilder.append(" details=").append(errorBody.toString());
        logger.warn(logMsgBuilder.toString());

        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, errorBody);
    }
    
    /**
     * Sends the bytes unconverted as an octet stream; for a byte array this overload is picked
     * over ok(Object) because it is more specific.
     */
    public static Result ok(byte[] data) {
        return Results.ok(data).as("application/octet-stream");
    }
    
    public static Result ok(Object object) {
        return status(Http.Status.OK, object);
    }
    
    public static Result created(Object object) {
        return status(Http.Status.CREATED, object);
    }
    
    /**
     * Converts any object to a JSON tree with the shared mapper, so field visibility and null
     * omission apply, then labels it UTF-8 JSON and adds nosniff. The explicit JsonNode type
     * argument selects the framework's status(int, JsonNode) overload instead of calling this
     * method again.
     */
    public static Result status(int status, Object object) {
        return status(status, jsonMapper.<JsonNode>valueToTree(object))
            .as("application/json; charset=UTF-8")
            .withHeader("X-Content-Type-Options", "nosniff");
    }
    
    /**
     * internal, techPreview and deprecated differ only in the LifeCycle action each passes to
     * lifeCycle.
     */
    public Result internal(Http.Request request, Result result, AddHeadersAction addHeadersAction, LogAction logAction) {
        return lifeCycle(new LifeCycle.InternalAction(), request, result, addHeadersAction, logAction);
    }
    
    public Result techPreview(Http.Request request, Result result, AddHeadersAction addHeadersAction, LogAction logAction) {
        return lifeCycle(new LifeCycle.TechPreviewAction(), request, result, addHeadersAction, logAction);
    }
    
    public Result deprecated(Http.Request request, Result result, AddHeadersAction addHeadersAction, LogAction logAction) {
        return lifeCycle(new LifeCycle.DeprecatedAction(), request, result, addHeadersAction, logAction);
    }
    
    /**
     * The two enum choices are copied into the action's flags before apply, so the action sees
     * them for this call; each of the three callers above builds a new action, so the flags are
     * not shared between requests.
     */
    protected Result lifeCycle(LifeCycle.LifeCycleAction<?> action, Http.Request request, Result result, 
            AddHeadersAction addHeadersAction, LogAction logAction) {
        action.addHeaders = addHeadersAction == AddHeadersAction.ADD_HEADERS;
        action.log = logAction == LogAction.LOG;
        return action.apply(request, result);
    }
    
    /**
     * The signed text is the timestamp string followed by the compact JSON text, or "null" when
     * there is no JSON; e.g. timestamp "100" with {"a":1} gives 100{"a":1}.
     */
    private static String createSignature(String timestamp, JsonNode json) {
        if (json == null) {
            return timestamp + "null";
        }
        return timestamp + json.toString();
    }
    
    /**
     * Builds the JSON response first, then extends the session by the configured timeout and
     * attaches the timestamp, the serialized session id and, when the session has a key, an HMAC
     * of the signature under that key. If any of these steps fails, the response is dropped and a
     * 500 carries the exception message, or its toString when the message is null.
     */
    protected Result sessionSignedStatus(Session session, int status, Object object) {
        JsonNode json = jsonMapper.valueToTree(object);
        Result r = status(status, json);
        try {
            // Whole seconds since the epoch; the same string goes into both the header and the
            // signed text.
            String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            String signature = createSignature(timestamp, json);
            // Extension comes before serialize, so the serialized session is the extended one.
            session.extend(APIConfigManager.getInstance().getApiConfig().getSessionTimeout());
            r = r.withHeader("x-li-timestamp", timestamp);
            r = r.withHeader("x-li-session-id", session.serialize(APIConfigManager.getInstance().getApiConfig()));
            if (session.getKey() != null) {
                r = r.withHeader("x-li-hmac", ApiUtils.calculateHmac(signature.getBytes(), session.getKey()));
            }
            return r;
        } catch (Exception e) {
            logger.error("Unable to set response HMAC.", e);
            return internalServerError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
    
    /**
     * Same signing as sessionSignedStatus but keyed by the user's API key, with no session header
     * or extension; the HMAC header is always set here, so a failure computing it yields a 500.
     */
    protected Result userSignedStatus(RBACUser user, int status, Object object) {
        JsonNode json = jsonMapper.valueToTree(object);
        Result r = status(status, json);
        try {
            String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            String signature = createSignature(timestamp, json);
            r = r.withHeader("x-li-timestamp", timestamp);
            r = r.withHeader("x-li-hmac", ApiUtils.calculateHmac(signature.getBytes(), user.getApiKey()));
            return r;
        } catch (Exception e) {
            logger.error("Unable to set response HMAC.", e);
            return internalServerError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
    
    protected static AuthenticationConfig getAuthenticationConfig() throws MissingConfigurationException {
        return APIConfigManager.getInstance().getAuthenticationConfig();
    }
    
    /**
     * Wraps a single section in a one-element list.
     */
    protected static SetConfigResult setConfig(IConfigSectionHandler config) throws Exception {
        return setConfig(Arrays.asList(config));
    }
    
    /**
     * In test mode the sections are applied locally through reconfigure(configs, false) and an
     * empty result is returned. Otherwise they are rendered to config XML, sent to the daemon
     * service's setConfig through a client stub, and that call's result is returned; stub and call
     * failures propagate to the caller.
     */
    protected static SetConfigResult setConfig(List<IConfigSectionHandler> configs) throws Exception {
        if (configTestMode) {
            APIConfigManager.getInstance().reconfigure(configs, false);
            return new SetConfigResult();
        }
        SetConfigRequest setConfigRequest = new SetConfigRequest()
            .setConfigBlob(ConfigWriter.generateConfigXml(configs, (Reader) null, true))
            .setConfigGeneration(-42);
        DaemonCommands.Iface stub = (DaemonCommands.Iface)ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "setConfig");
        return stub.setConfig(setConfigRequest);
    }

}
