package com.vmware.loginsight.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.vmware.loginsight.config.ApiServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

/**
 * A client of a cluster node's REST API: paths are relative to /api/v1/ on the base URL, and the
 * calls carry the session as a Bearer token. Any status but a success fails with an IOException.
 */
public class ApiClient {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String baseUrl;
    private final String sessionId;

    public ApiClient(ApiServerConfig config, Session session, String baseUrl) {
        session.refreshCapabilities();
        this.sessionId = session.serialize(config);
        this.baseUrl = baseUrl;
    }

    /** Sends the JSON body; answers the JSON reply (of a 2xx, 202 included), a null node when empty. */
    public JsonNode jsonRequest(String method, String path, JsonNode body) throws IOException {
        HttpResponse<String> response = send(method, path, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body.toString()), HttpResponse.BodyHandlers.ofString());
        return response.body().isEmpty() ? NullNode.getInstance() : mapper.readTree(response.body());
    }

    public JsonNode jsonRequest(String method, String path) throws IOException {
        return jsonRequest(method, path, null);
    }

    /**
     * Saves the file the path answers to localFilePath (decoding a gzip Content-Encoding) and
     * gives it; null when the reply is not the file (any success but 200, such as 202).
     */
    public File getFile(String pathWithQuery, String localFilePath) throws IOException {
        HttpResponse<InputStream> response = send("GET", pathWithQuery, HttpRequest.BodyPublishers.noBody(),
            HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                return null;
            }
            boolean gzip = response.headers().firstValue("Content-Encoding").orElse("").equalsIgnoreCase("gzip");
            Files.copy(gzip ? new GZIPInputStream(body) : body, Paths.get(localFilePath),
                StandardCopyOption.REPLACE_EXISTING);
        }
        return new File(localFilePath);
    }

    private <T> HttpResponse<T> send(String method, String path, HttpRequest.BodyPublisher body,
            HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpResponse<T> response;
        try {
            response = http.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/" + path))
                .timeout(Duration.ofMinutes(5)).header("Authorization", "Bearer " + sessionId)
                .header("Content-Type", "application/json").method(method, body).build(), handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling " + baseUrl, e);
        }
        if (response.statusCode() / 100 != 2) {
            if (response.body() instanceof InputStream) {
                ((InputStream) response.body()).close();
            }
            throw new IOException(method + " " + path + " on " + baseUrl + " answered " + response.statusCode());
        }
        return response;
    }
}
