/*
 * Reads and saves the vIDM sign-in settings in the authentication configuration section and checks
 * that the vIDM host answers over HTTPS. configure merges a request into the stored settings field
 * by field. testConnection probes a host from a request without saving anything. getState probes
 * the stored host each time it is called. All three probes go through connect, which turns
 * network, certificate and server failures into ApiProvidersException.
 */
package com.vmware.loginsight.api.providers.vidm;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.certificate.TrustStore;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.AuthenticationConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Keeps the vIDM settings in the authentication configuration and tests the HTTPS connection to
 * the vIDM host.
 */
public class VIDMProvider {
    private static final VIDMProvider instance = new VIDMProvider();
    /**
     * Used for both the connect and the read timeout, so a probe of a silent host gives up instead
     * of holding the request.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /** DISABLED, or whether the configured host answers now: CONNECTED or UNREACHABLE with why. */
    public static class State {
        public String state;
        public String message;
    }

    public static VIDMProvider getInstance() {
        return instance;
    }

    /**
     * The password is not copied, so callers cannot read it back.
     */
    public VIDMConfigRequest getVIDMConfig() throws ApiProvidersException {
        AuthenticationConfig config = loadConfig();
        AuthenticationConfig.VidmSettings vidm = config.getVidmSettings();
        VIDMConfigRequest response = new VIDMConfigRequest();
        response.enabled = config.isVidmEnabled();
        response.host = vidm.host;
        response.port = vidm.port;
        response.tenant = vidm.tenant;
        response.username = vidm.username;
        response.acceptCert = vidm.acceptCert;
        return response;
    }

    /** Saves the settings; enabling needs a host, a tenant, an account and its password (the stored one when none is given). */
    public synchronized void configure(VIDMConfigRequest request) throws ApiProvidersException {
        // Only enabled is required, and validate refuses a missing value, so the unboxing of
        // request.enabled below cannot meet null.
        validate(request, "enabled");
        AuthenticationConfig config = loadConfig();
        AuthenticationConfig.VidmSettings vidm = config.getVidmSettings();
        // A null field keeps its stored value, so a request holding only enabled toggles sign-in
        // with the saved host and account. A given port is range-checked here, before anything is
        // saved.
        vidm.host = request.host != null ? request.host : vidm.host;
        vidm.port = request.port != null ? checkPort(request.port) : vidm.port;
        vidm.tenant = request.tenant != null ? request.tenant : vidm.tenant;
        vidm.username = request.username != null ? request.username : vidm.username;
        vidm.password = request.password != null ? request.password : vidm.password;
        vidm.acceptCert = request.acceptCert != null ? request.acceptCert : vidm.acceptCert;
        // Checked against the merged values, so enabling succeeds when the missing pieces are
        // already stored; disabling is never refused by this check.
        if (request.enabled && (StringUtils.empty(vidm.host) || StringUtils.empty(vidm.tenant)
                || StringUtils.empty(vidm.username) || StringUtils.empty(vidm.password))) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "Enabling vIDM needs its host, tenant, a username and a password.");
        }
        // Saved only after every check has passed, so a refused request leaves the stored section
        // unchanged.
        config.setVidmEnabled(request.enabled);
        ApiProvidersHelper.saveConfig(config);
    }

    public void testConnection(VIDMConfigRequest request) throws ApiProvidersException {
        // Only the host is required; the port defaults to 443, acceptCert defaults to false, and
        // nothing is stored.
        validate(request, "host");
        connect(request.host, request.port == null ? 443 : checkPort(request.port), request.acceptCert != null && request.acceptCert);
    }

    public State getState() throws ApiProvidersException {
        AuthenticationConfig config = loadConfig();
        AuthenticationConfig.VidmSettings vidm = config.getVidmSettings();
        State state = new State();
        state.state = "DISABLED";
        if (config.isVidmEnabled()) {
            try {
                connect(vidm.host, vidm.port, vidm.acceptCert);
                state.state = "CONNECTED";
            } catch (ApiProvidersException e) {
                state.state = "UNREACHABLE";
                state.message = e.getMessage();
            }
        }
        return state;
    }

    /** Asks the host for its front page over HTTPS; any answer but a server error shows it is there. */
    private static void connect(String host, int port, boolean acceptCert) throws ApiProvidersException {
        String address = host + ":" + port;
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, "/").openConnection();
            // With acceptCert the connection takes any certificate chain and any host name.
            if (acceptCert) {
                connection.setSSLSocketFactory(TrustStore.acceptingAnyCertificate().getSocketFactory());
                connection.setHostnameVerifier((name, session) -> true);
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Redirects are not followed, so a 3xx answer from the front page counts as an answer
            // by itself.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only status 500 and above fails: 200, 302, 401 or 404 all show the server answered,
            // while a 503 becomes BAD_GATEWAY with that status in the message.
            if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_GATEWAY,
                    "vIDM at " + address + " answered with status " + status + ".");
            }
        } catch (SSLException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
                "The certificate of vIDM at " + address + " is not trusted (accept it with acceptCert): " + e.getMessage());
        } catch (IOException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_GATEWAY,
                "Unable to reach vIDM at " + address + ": " + e.getMessage());
        }
    }


    private static AuthenticationConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(AuthenticationConfig.class);
    }

    /**
     * Example: 0 or 70000 fails with BAD_REQUEST, while 443 is returned unchanged.
     */
    private static int checkPort(int port) throws ApiProvidersException {
        if (port < 1 || port > 65535) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The port must be from 1 to 65535.");
        }
        return port;
    }

    /**
     * A null request is refused too, before validate is called on it.
     */
    private static void validate(VIDMConfigRequest request, String... required) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required(required);
        if (request == null || errors.validate(request).hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Required vIDM settings are missing.");
        }
    }
}
