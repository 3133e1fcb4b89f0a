/*
 * Serves the HTTP endpoints that log a user in and report on the current session. Both login
 * handlers follow the same path. They check the transport, parse the raw body into a request
 * object and require a username. They then pass the credentials to an Authenticator built from the
 * authentication config, map the resulting user to an RBAC user, and serialize a new Session whose
 * id and TTL go back in the response. Each known authentication failure is logged to both loggers
 * and rethrown as an ApiProvidersException carrying the HTTP status the client sees. The status
 * and provider-list endpoints create no session.
 */
package controllers;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.aaa.UnavailableAuthenticationProviderException;
import com.vmware.loginsight.aaa.UnknownAuthenticationProviderException;
import com.vmware.loginsight.aaa.ad.AuthenticationFailedToFindDomainException;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.AuthProvidersResponse;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.AuthenticationProvider;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.api.SessionRequest;
import com.vmware.loginsight.api.SessionRequestTtl;
import com.vmware.loginsight.api.SessionResponse;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.net.InetAddress;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Requests keep their raw body; each handler decodes it with parseBody into its own request class.
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
public class AuthenticationController extends APIController
{
    /**
     * General log; every login failure is written here at error level, and only the credential
     * failure also gets its exception at debug level.
     */
    private static final Logger logger = CustomLogger.getLogger(AuthenticationController.class);
    /**
     * Separate audit log, named after this class with an api_audit suffix, that records the method
     * and path of each call, the authenticated user name and the reason for any failure.
     */
    private static final Logger apiAuditLogger = CustomLogger.getLogger(AuthenticationController.class.getName() +
        ".api_audit");

    /**
     * Creates a session for the posted credentials, using the server's configured session timeout
     * as its TTL.
     */
    public Result authenticate(Http.Request request)
        throws Exception
    {
        // The audit line is written before the HTTPS check, so plain-HTTP attempts that are then
        // refused are still recorded.
        apiAuditLogger.info(request.method() + " " + request.path());

        // Checked before the body is parsed, so credentials sent over plain HTTP from a
        // non-loopback address are refused with 403 and never decoded.
        if (!isHTTPSRequest(request))
        {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                ErrorBody.ErrorCode.SECURITY_ERROR,
                null,
                "Authentication is allowed only using SSL connection.");
        }

        SessionRequest sessionRequest = parseBody(request, SessionRequest.class);
        try
        {
            // Only username is required; a missing password or provider goes into the
            // AuthenticationRequest as it is.
            ValidationErrors vErrors = new ValidationErrors().required("username").validate(sessionRequest);
            if (vErrors.hasErrors())
            {
                apiAuditLogger.info("Invalid authentication data");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    vErrors.getErrors(),
                    "Username field is incorrect.");
            }
            // A new Authenticator is built for each call from getAuthenticationConfig(), and its
            // authenticate call is where the provider and credential exceptions caught below come
            // from.
            Authenticator authenticator = new Authenticator(getAuthenticationConfig());
            AuthenticationRequest authRequest = new AuthenticationRequest(sessionRequest.username,
                sessionRequest.password, sessionRequest.provider);
            User user = authenticator.authenticate(authRequest);
            apiAuditLogger.info("Authenticated user is " + user.getUserName());

            // The authenticated user is converted to its RBAC form with directory providers made
            // for this request, and the RBAC id becomes the response userId.
            RBACUserDAO rbacUserDAO = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders());
            RBACUser rbacUser = rbacUserDAO.convertUser(user, true);
            SessionResponse response = new SessionResponse();

            ApiServerConfig apiServerConfig = APIConfigManager.getInstance().getApiConfig();
            // The session gets the configured session timeout together with the maximum session
            // timeout from the same config.
            Session session = new Session(rbacUser, apiServerConfig.getSessionTimeout(),
                apiServerConfig.getMaxSessionTimeout());
            response.userId = rbacUser.getId();
            // The client receives the serialized session as its sessionId; capabilities are
            // refreshed only after serialization.
            response.sessionId = session.serialize(apiServerConfig);
            session.refreshCapabilities();
            // The config is read again rather than reusing apiServerConfig, but the value is the
            // same session timeout that was given to the session.
            response.ttl = APIConfigManager.getInstance().getApiConfig().getSessionTimeout();
            // A request that names no provider still succeeds, but it is answered through
            // deprecated(), with actions to add headers and log the use. Naming a provider gives a
            // plain 200.
            return sessionRequest.provider != null ?
                ok(response)
            :
                deprecated(request, ok(response), AddHeadersAction.ADD_HEADERS, LogAction.LOG);
        }
        catch (UnknownAuthenticationProviderException e)
        {
            // An unrecognized provider name is treated as a bad request field, so it maps to 400
            // rather than 401.
            logger.error("Authentication failed. Unrecognized provider.");
            apiAuditLogger.info("Authentication failed. Unrecognized provider.");
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR,
                "Unrecognized provider.");
        }
        catch (UnavailableAuthenticationProviderException e)
        {
            // A provider that is known but unavailable is also reported as 400 with a field error.
            logger.error("Authentication failed. Unavailable provider.");
            apiAuditLogger.info("Authentication failed. Unavailable provider.");
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR,
                "Unavailable provider.");
        }
        catch (AuthenticationFailedException e)
        {
            // A bad password and a locked account share one 401 message, so the response does not
            // tell them apart; the exception details go only to the debug log.
            logger.error("Authentication failed. Invalid credentials or account is locked.");
            logger.debug("Error details", e);
            apiAuditLogger.info("Authentication failed. Invalid credentials or account is locked.");
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                ErrorBody.ErrorCode.FIELD_ERROR,
                "Invalid credentials or account is locked.");
        }
        catch (AuthenticationFailedToFindDomainException ex)
        {
            // The username is logged here, but the client gets only the generic invalid username
            // or password message with 401.
            logger.error("Failed to find domain for " + sessionRequest.username);
            apiAuditLogger.info("Failed to find domain for " + sessionRequest.username);
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                ErrorBody.ErrorCode.FIELD_ERROR,
                "Invalid username or password.");
        }
        catch (UserNotFoundException e)
        {
            // A user who passed authentication but is not imported, directly or through an
            // imported group, gets 401 with that reason stated.
            logger.error("Authentication failed. User is not imported or doesn't belong to any imported group.");
            apiAuditLogger.info("Authentication failed. User is not imported or doesn't belong to any imported group.");
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                ErrorBody.ErrorCode.FIELD_ERROR,
                "User is not imported or doesn't belong to any imported group.");
        }
    }

    /**
     * Runs the same login flow as authenticate, but the caller chooses the session TTL. The call
     * is refused with 403 unless it comes from a loopback address.
     */
    public Result authenticateTtl(Http.Request request)
        throws Exception
    {
        boolean isLocalHost = false;
        // If the remote address cannot be resolved, isLocalHost stays false and the request is
        // refused.
        try { isLocalHost = InetAddress.getByName(request.remoteAddress()).isLoopbackAddress(); } catch (Exception e) {}

        if (!isLocalHost)
        {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                    ErrorBody.ErrorCode.SECURITY_ERROR,
                    null,
                    "The TTL version of authentication is for internal use only.");
        }
        else if (!isHTTPSRequest(request))
        {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                ErrorBody.ErrorCode.SECURITY_ERROR,
                null,
                "Authentication is allowed only using SSL connection.");
        }

        // Unlike authenticate, this audit line comes after both checks, so refused callers are not
        // recorded in the audit log.
        apiAuditLogger.info(request.method() + " " + request.path());

        SessionRequestTtl sessionRequest = parseBody(request, SessionRequestTtl.class);
        try
        {
            ValidationErrors vErrors = new ValidationErrors().required("username").validate(sessionRequest);
            if (vErrors.hasErrors())
            {
                apiAuditLogger.info("Invalid authentication data");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    vErrors.getErrors(),
                    "Username field is incorrect.");
            }
            Authenticator authenticator = new Authenticator(getAuthenticationConfig());
            AuthenticationRequest authRequest = new AuthenticationRequest(sessionRequest.username,
                sessionRequest.password, sessionRequest.provider);
            User user = authenticator.authenticate(authRequest);
            apiAuditLogger.info("Authenticated user is " + user.getUserName());

            RBACUserDAO rbacUserDAO = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders());
            RBACUser rbacUser = rbacUserDAO.convertUser(user, true);
            SessionResponse response = new SessionResponse();

            ApiServerConfig apiServerConfig = APIConfigManager.getInstance().getApiConfig();
            // The requested ttl takes the place of the configured session timeout; the maximum
            // timeout from config is still passed.
            Session session = new Session(rbacUser, sessionRequest.ttl, apiServerConfig.getMaxSessionTimeout());
            response.userId = rbacUser.getId();
            response.sessionId = session.serialize(apiServerConfig);
            session.refreshCapabilities();
            // The response echoes the requested ttl rather than the configured timeout.
            response.ttl = sessionRequest.ttl;
            return sessionRequest.provider != null ?
                    ok(response)
                    :
                    deprecated(request, ok(response), AddHeadersAction.ADD_HEADERS, LogAction.LOG);
        }
        catch (UnknownAuthenticationProviderException e)
        {
            logger.error("Authentication failed. Unrecognized provider.");
            apiAuditLogger.info("Authentication failed. Unrecognized provider.");
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    "Unrecognized provider.");
        }
        catch (UnavailableAuthenticationProviderException e)
        {
            logger.error("Authentication failed. Unavailable provider.");
            apiAuditLogger.info("Authentication failed. Unavailable provider.");
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    "Unavailable provider.");
        }
        catch (AuthenticationFailedException e)
        {
            logger.error("Authentication failed. Invalid credentials or account is locked.");
            logger.debug("Error details", e);
            apiAuditLogger.info("Authentication failed. Invalid credentials or account is locked.");
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    "Invalid credentials or account is locked.");
        }
        catch (AuthenticationFailedToFindDomainException ex)
        {
            logger.error("Failed to find domain for " + sessionRequest.username);
            apiAuditLogger.info("Failed to find domain for " + sessionRequest.username);
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    "Invalid username or password.");
        }
        catch (UserNotFoundException e)
        {
            logger.error("Authentication failed. User is not imported or doesn't belong to any imported group.");
            apiAuditLogger.info("Authentication failed. User is not imported or doesn't belong to any imported group.");
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    "User is not imported or doesn't belong to any imported group.");
        }
    }

    /**
     * Requires an existing authenticated session. Returns its user id and the configured session
     * timeout, not the time left on that session.
     */
    @Authentication.Authenticated
    public Result status(Http.Request request) throws MissingConfigurationException
    {
        SessionResponse response = new SessionResponse();
        response.userId = getUser(request).getId();
        response.ttl = APIConfigManager.getInstance().getApiConfig().getSessionTimeout();
        return ok(response);
    }

    /**
     * Kept under the deprecated life-cycle marker; it returns exactly what status returns.
     */
    @LifeCycle.Deprecated
    @Authentication.Authenticated
    public Result statusDeprecated(Http.Request request) throws MissingConfigurationException
    {
        return status(request);
    }

    /**
     * Requires no session; lists the provider names in fixed order: LOCAL, AD, then VIDM.
     */
    public Result getProviders(Http.Request request)
    {
        apiAuditLogger.info(request.method() + " " + request.path());

        AuthProvidersResponse response = new AuthProvidersResponse();
        response.providers = new String[]{
            AuthenticationProvider.LOCAL.getName(),
            AuthenticationProvider.AD.getName(),
            AuthenticationProvider.VIDM.getName()};
        return ok(response);
    }

    /**
     * Loopback callers always count as secure. Any other caller counts as HTTPS only when its
     * connection is TLS.
     */
    private static boolean isHTTPSRequest(Http.Request request)
    {
        boolean isLocalHost = false;
        // An address that fails to resolve falls through to the TLS check.
        try { isLocalHost = InetAddress.getByName(request.remoteAddress()).isLoopbackAddress(); } catch (Exception e) {}

        if (isLocalHost)
        {
            return true;
        }
        else
        {
            return request.secure();
        }
    }
}
