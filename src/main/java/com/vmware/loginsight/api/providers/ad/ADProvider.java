/*
 * Reads and writes the Active Directory part of the authentication configuration, and checks
 * settings with an LDAP simple bind through JNDI. A read maps the stored settings onto an
 * ADConfigRequest but leaves out the password. A save merges a request into the stored settings
 * field by field, then writes the section back through ApiProvidersHelper. A test uses only the
 * request's own values, not the stored ones. A missing or bad field is reported as BAD_REQUEST,
 * and an unreachable controller as BAD_GATEWAY.
 */
package com.vmware.loginsight.api.providers.ad;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.AuthenticationConfig;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Keeps the Active Directory settings in the authentication configuration and tests them with an
 * LDAP bind to the domain controller.
 */
public class ADProvider {
    /**
     * This is the one shared instance. The save method is synchronized on it, so two saves cannot
     * interleave their read, merge and write steps.
     */
    private static final ADProvider instance = new ADProvider();
    private static final String TIMEOUT_MILLIS = "10000";

    public static ADProvider getInstance() {
        return instance;
    }

    public ADConfigRequest getADAuthenticationConfig() throws ApiProvidersException {
        AuthenticationConfig config = loadConfig();
        AuthenticationConfig.AdSettings ad = config.getAdSettings();
        ADConfigRequest response = new ADConfigRequest();
        response.enableAD = config.isAdEnabled();
        response.domain = ad.domain;
        response.username = ad.username;
        response.host = ad.host;
        // A stored port of 0 is given back as null. testADAuthenticationConfig likewise treats 0
        // as "use the default port".
        response.port = ad.port == 0 ? null : ad.port;
        response.useSSL = ad.useSsl;
        return response;
    }

    /** Saves the settings; enabling needs a domain, an account and its password (the stored one when none is given). */
    public synchronized void saveADAuthenticationConfig(ADConfigRequest request) throws ApiProvidersException {
        // enableAD must be present before it is unboxed below. Without this check, a request that
        // lacks it would throw a NullPointerException.
        validate(request, "enableAD");
        AuthenticationConfig config = loadConfig();
        AuthenticationConfig.AdSettings ad = config.getAdSettings();
        // Each field the request leaves null keeps its stored value. So a client can change only
        // the host, or enable AD without sending the password again.
        ad.domain = request.domain != null ? request.domain : ad.domain;
        ad.username = request.username != null ? request.username : ad.username;
        ad.password = request.password != null ? request.password : ad.password;
        ad.host = request.host != null ? request.host : ad.host;
        ad.port = request.port != null ? checkPort(request.port) : ad.port;
        ad.useSsl = request.useSSL != null ? request.useSSL : ad.useSsl;
        // The check runs on the merged values. For example, enableAD true with no password in the
        // request passes when a password is already stored. Disabling skips the check.
        if (request.enableAD && (StringUtils.empty(ad.domain) || StringUtils.empty(ad.username) || StringUtils.empty(ad.password))) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "Enabling Active Directory needs its domain, a username and a password.");
        }
        // The flag is set only after every check, and the section is written only at the end. So a
        // refused request leaves the stored configuration as it was.
        config.setAdEnabled(request.enableAD);
        ApiProvidersHelper.saveConfig(config);
    }

    /** Binds to the domain controller with the account given; a refusal or no answer is an error. */
    public void testADAuthenticationConfig(ADConfigRequest request) throws ApiProvidersException {
        validate(request, "domain", "username", "password");
        // A null useSSL means plain LDAP.
        boolean ssl = request.useSSL != null && request.useSSL;
        String host = StringUtils.empty(request.host) ? request.domain : request.host;
        int port = request.port == null || request.port == 0 ? (ssl ? 636 : 389) : checkPort(request.port);
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // Active Directory takes the account as user@domain; a name that already says its domain is kept.
        boolean qualified = request.username.contains("@") || request.username.contains("\\");
        env.put(Context.SECURITY_PRINCIPAL, qualified ? request.username : request.username + "@" + request.domain);
        env.put(Context.SECURITY_CREDENTIALS, request.password);
        // Both timeouts are 10 seconds, so an unreachable controller fails the test instead of
        // holding the request open.
        env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MILLIS);
        env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MILLIS);
        try {
            // Opening the context performs the bind. It is closed at once, since only whether the
            // bind succeeds matters.
            new InitialDirContext(env).close();
        } catch (AuthenticationException e) {
            // AuthenticationException is a NamingException, so it must be caught first to give the
            // client a 400 rather than a 502.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "Active Directory refused the username or password.");
        } catch (NamingException e) {
            // The root cause's message is used when there is one, in place of the wrapper's
            // message.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_GATEWAY,
                "Unable to reach the domain controller " + host + ":" + port + ": "
                + (e.getRootCause() != null ? e.getRootCause().getMessage() : e.getMessage()));
        }
    }

    private static AuthenticationConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(AuthenticationConfig.class);
    }

    private static int checkPort(int port) throws ApiProvidersException {
        // This is only a range check. The port is returned so the method can be used inline.
        if (port < 0 || port > 65535) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The port must be from 1 to 65535.");
        }
        return port;
    }

    private static void validate(ADConfigRequest request, String... required) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required(required);
        // A null request is refused before validate could read its fields; in that case getErrors
        // is empty.
        if (request == null || errors.validate(request).hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Required Active Directory settings are missing.");
        }
    }
}
