package com.vmware.loginsight.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.vmware.loginsight.api.providers.certificate.TrustStore;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * A client of a cluster node's REST API: paths are relative to /api/v1/ on the base URL (the
 * node's secure port). It signs in with a session of this process, sent as a Bearer token: the
 * session of a user, or for the API server's own calls one that holds only the capability the call
 * needs. Any status other than a success fails with ApiException; so does a node that can't be
 * reached (BAD_GATEWAY).
 */
public class ApiClient {
    private static final String API_PATH = "/api/v1/";
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /** Seconds an internal call's session lives: it is checked when the call arrives. */
    private static final long INTERNAL_SESSION_TTL = 60;
    private static final RBACUser INTERNAL_USER = new RBACUser(new UUID(0, 0), new User("internal", "Local"));
    private static final ObjectMapper jsonMapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Nodes present the self-signed certificate each one makes at installation, which no CA signs:
     * the node is known by its address in the cluster membership, not by its certificate.
     */
    private static final SSLContext PEER_TLS = TrustStore.acceptingAnyCertificate();

    private final String baseUrl;
    private final String sessionId;

    /** Calls as the session's user, with the capabilities the user store gives it now. */
    public ApiClient(ApiServerConfig config, Session session, String baseUrl) {
        session.refreshCapabilities();
        this.sessionId = session.serialize(config);
        this.baseUrl = baseUrl;
    }

    /** Calls as the API server itself, holding only the capability. */
    public ApiClient(ApiServerConfig config, Capability capability, URL baseUrl) {
        Session session = new Session(INTERNAL_USER, INTERNAL_SESSION_TTL, INTERNAL_SESSION_TTL);
        session.setCapabilities(Collections.singleton(capability));
        this.sessionId = session.serialize(config);
        this.baseUrl = baseUrl.toString();
    }

    /** Sends the JSON body (none when null); answers the JSON reply, a null node when it is empty. */
    public JsonNode jsonRequest(String method, String path, JsonNode body) throws ApiException {
        try {
            byte[] bytes = body == null ? null : jsonMapper.writeValueAsBytes(body);
            byte[] reply = readAll(exchange(method, path, bytes, "application/json"));
            return reply.length == 0 ? NullNode.getInstance() : jsonMapper.readTree(reply);
        } catch (IOException e) {
            throw unreachable(e);
        }
    }

    public JsonNode jsonRequest(String method, String path) throws ApiException {
        return jsonRequest(method, path, null);
    }

    /** Sends the bytes as they are and reads the JSON reply into cls. */
    public <T> T request(Class<T> cls, String method, String relPath, byte[] body) throws ApiException {
        try {
            return jsonMapper.readValue(readAll(exchange(method, relPath, body, "application/octet-stream")), cls);
        } catch (IOException e) {
            throw unreachable(e);
        }
    }

    /**
     * Saves the file the GET answers at localFilePath and gives it; null when the node answers
     * without it (202 while it is still being made).
     */
    public File getFile(String pathWithQuery, String localFilePath) throws ApiException {
        try {
            HttpURLConnection connection = exchange("GET", pathWithQuery, null, null);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            File file = new File(localFilePath);
            try (InputStream in = body(connection)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } catch (IOException e) {
            throw unreachable(e);
        }
    }

    /** Sends the request; answers the connection when its status is a success. */
    private HttpURLConnection exchange(String method, String relPath, byte[] body, String contentType)
            throws IOException, ApiException {
        URL url = new URL(baseUrl.replaceAll("/+$", "") + API_PATH + relPath.replaceAll("^/+", ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(PEER_TLS.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, ssl) -> true);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + sessionId);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            InputStream error = connection.getErrorStream();
            String text = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
            String message = text;
            try {
                // The API's errors are an ErrorBody; other answers are shown as they are.
                message = jsonMapper.readTree(text).path("errorMessage").asText(text);
            } catch (IOException e) {
                // not JSON
            }
            throw new ApiException(status, message.isEmpty() ? "HTTP " + status + " from " + url : message);
        }
        return connection;
    }

    private static InputStream body(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(in) : in;
    }

    private static byte[] readAll(HttpURLConnection connection) throws IOException {
        try (InputStream in = body(connection)) {
            return in.readAllBytes();
        }
    }

    private ApiException unreachable(IOException e) {
        return new ApiException(HttpURLConnection.HTTP_BAD_GATEWAY, "No usable answer from " + baseUrl + ": " + e.getMessage());
    }
}
