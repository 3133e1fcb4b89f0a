package com.vmware.loginsight.api;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.libs.typedmap.TypedKey;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * Signs requests in from their session. A caller sends the sessionId that POST /api/v1/sessions
 * gave it as "Authorization: Bearer &lt;sessionId&gt;"; the actions here put its session and user
 * on the request, where getAuthenticatedUser and getAuthenticatedSession find them.
 */
public class Authentication {
    private static final TypedKey<Session> SESSION = TypedKey.create("authenticatedSession");
    private static final TypedKey<RBACUser> USER = TypedKey.create("authenticatedUser");
    private static final String BEARER = "Bearer ";

    /** The signed-in user, or null when the request has none. */
    public static RBACUser getAuthenticatedUser(Http.Request request) {
        return request.attrs().getOptional(USER).orElse(null);
    }

    public static Session getAuthenticatedSession(Http.Request request) {
        return request.attrs().getOptional(SESSION).orElse(null);
    }

    /** Only a signed-in caller may call the action. */
    @With(AuthenticatedAction.class)
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Authenticated {
        /** The action reads the user; every signed-in request carries it. */
        boolean wantUser() default false;
    }

    /** Anyone may call the action; a caller's session is read when it sends one. */
    @With(OptionallyAuthenticatedAction.class)
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OptionallyAuthenticated {
    }

    /** Only a signed-in caller holding the permission at the access level, or a higher one, may call. */
    @With(RestrictionAction.class)
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Restriction {
        String permission();
        Capability.Access access();
    }

    public static class AuthenticatedAction extends Action<Authenticated> {
        @Override
        public CompletionStage<Result> call(Http.Request request) {
            try {
                return delegate.call(signIn(request));
            } catch (ApiProvidersException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    public static class OptionallyAuthenticatedAction extends Action<OptionallyAuthenticated> {
        @Override
        public CompletionStage<Result> call(Http.Request request) {
            try {
                return delegate.call(signIn(request));
            } catch (ApiProvidersException e) {
                return delegate.call(request);
            }
        }
    }

    public static class RestrictionAction extends Action<Restriction> {
        @Override
        public CompletionStage<Result> call(Http.Request request) {
            try {
                Http.Request signedIn = signIn(request);
                Capability required = Capability.fromPermission(configuration.permission(), configuration.access());
                if (!getAuthenticatedSession(signedIn).hasCapability(required)) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                        ErrorBody.ErrorCode.SECURITY_ERROR,
                        "The user needs " + required.getAccess() + " access to " + required.getPermission() + ".");
                }
                return delegate.call(signedIn);
            } catch (ApiProvidersException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    /** The request with its session and user on it; a request that already has them is kept. */
    private static Http.Request signIn(Http.Request request) throws ApiProvidersException {
        if (request.attrs().containsKey(SESSION)) {
            return request;
        }
        String authorization = request.header(Http.HeaderNames.AUTHORIZATION).orElse("");
        Session session = authorization.startsWith(BEARER) ? Session.parse(authorization.substring(BEARER.length()).trim()) : null;
        if (session == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED,
                ErrorBody.ErrorCode.SECURITY_ERROR, "A valid session is required: sign in and send its id as a Bearer token.");
        }
        return request.addAttr(SESSION, session).addAttr(USER, session.getUser());
    }
}
