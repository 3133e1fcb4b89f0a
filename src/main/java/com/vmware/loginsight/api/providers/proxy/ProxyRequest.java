package com.vmware.loginsight.api.providers.proxy;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.net.URI;

/**
 * An HTTP proxy: where it is and the account it wants, if any. A test also names the URL to reach
 * through it.
 */
public class ProxyRequest {
    String name;
    String host;
    Integer port;
    String username;
    String password;
    /** http:// or https:// URL that a test reaches through the proxy. */
    String testUrl;

    /**
     * requireAll asks for every field a new proxy needs (an edit gives only what changes);
     * requireTestUrl asks for the URL a test reaches. Given fields are checked either way.
     */
    public void validateRequest(boolean requireAll, boolean requireTestUrl) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors();
        if (requireAll) {
            errors.required("name", "host", "port");
        }
        if (requireTestUrl) {
            errors.required("testUrl");
        }
        if (errors.validate(this).hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid proxy request.");
        }
        if (port != null && (port < 1 || port > 65535)) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid port " + port + ".");
        }
        if (testUrl != null && testTarget() == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid test URL " + testUrl + ".");
        }
    }

    /** The host:port of testUrl, or null when it is not an http(s) URL. */
    String testTarget() {
        try {
            URI uri = new URI(testUrl.trim());
            boolean https = "https".equalsIgnoreCase(uri.getScheme());
            if (!https && !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                return null;
            }
            return uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80);
        } catch (Exception e) {
            return null;
        }
    }
}
