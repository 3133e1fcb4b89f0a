package com.vmware.loginsight.api.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.certificate.TrustStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.SSLException;

/**
 * Calls the HTTPS API of a server that a request names (vCenter, vROps, NSX Manager), with the
 * user's credentials as HTTP Basic authentication. The server's certificate must be trusted (see
 * TrustStore); the failures become the answers the API gives.
 */
public class RemoteServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String host;
    private final int port;
    private final String authorization;

    public RemoteServer(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON the server answers to a GET of path; a refusal of the credentials is a 400. */
    public JsonNode get(String path) throws ApiProvidersException {
        return send("GET", path, null);
    }

    /** Sends body (JSON, or nothing when null) and gives the JSON answer, or null for an empty one. */
    public JsonNode send(String method, String path, JsonNode body) throws ApiProvidersException {
        HttpResponse<String> response;
        try {
            HttpClient client = HttpClient.newBuilder().sslContext(TrustStore.sslContext()).connectTimeout(TIMEOUT).build();
            HttpRequest.Builder request = HttpRequest.newBuilder(new URI("https", null, host, port, path, null, null))
                .timeout(TIMEOUT).header("Authorization", authorization).header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body.toString()));
            if (body != null) {
                request.header("Content-Type", "application/json");
            }
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            throw new ApiProvidersException(HttpResponseCode.GATEWAY_TIMEOUT, "No answer from " + host + ":" + port + ".");
        } catch (SSLException e) {
            throw certificateFailure(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw unreachable(e);
        } catch (Exception e) {
            throw unreachable(e);
        }
        int status = response.statusCode();
        if (status == 401 || status == 403) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                "The credentials were refused by " + host + ":" + port + ".");
        }
        if (status < 200 || status > 299) {
            throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY,
                host + ":" + port + " answered " + status + " to " + method + " " + path + ".");
        }
        try {
            return response.body().isEmpty() ? null : mapper.readTree(response.body());
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY,
                host + ":" + port + " answered something other than JSON to " + method + " " + path + ".");
        }
    }

    /** An untrusted certificate is a 495 the user can act on; other TLS failures are a 502. */
    private ApiProvidersException certificateFailure(SSLException e) {
        try {
            X509Certificate[] chain = TrustStore.fetchChain(host, port);
            if (!TrustStore.isTrusted(chain)) {
                return TrustStore.untrusted(host, port, chain[0]);
            }
        } catch (Exception notTls) {
            // the plain failure below says enough
        }
        return new ApiProvidersException(HttpResponseCode.BAD_GATEWAY,
            "TLS connection to " + host + ":" + port + " failed: " + e.getMessage());
    }

    private ApiProvidersException unreachable(Exception e) {
        return new ApiProvidersException(HttpResponseCode.BAD_GATEWAY,
            "Unable to connect to " + host + ":" + port + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
    }
}
