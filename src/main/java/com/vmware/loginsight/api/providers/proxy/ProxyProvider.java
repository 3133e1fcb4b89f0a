/*
 * Keeps proxy settings in memory, keyed by random UUIDs, so they last only while the process runs;
 * the LinkedHashMap lists them in the order they were added. Add, edit, delete and the reads are
 * synchronized on the single instance, which guards the map. test is not synchronized and reads no
 * stored entry. The map holds the ProxyRequest objects that were received, and responses are built
 * from them without the password. A test opens a socket to the proxy, sends a CONNECT for the test
 * URL's host and port, and judges the proxy's status line.
 */
package com.vmware.loginsight.api.providers.proxy;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The proxy configurations, by id, for the life of the process. A test opens a tunnel
 * (HTTP CONNECT) through the proxy to the test URL's server for real.
 */
public class ProxyProvider {
    private static final ProxyProvider instance = new ProxyProvider();
    /**
     * Used for both the connect and the read timeout, ten seconds each.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private final Map<UUID, ProxyRequest> proxies = new LinkedHashMap<>();
    private final AuditLogger audit = new AuditLogger();

    public static ProxyProvider getInstance() {
        return instance;
    }

    public synchronized void add(ProxyRequest request, RBACUser user) throws ApiProvidersException {
        // With requireAll true, name, host and port must be present; testUrl is checked only when
        // given.
        request.validateRequest(true, false);
        // A null self means every existing name counts as a conflict.
        checkNameIsFree(request.name, null);
        // The generated id isn't returned by add.
        proxies.put(UUID.randomUUID(), request);
        audit.logAudit("Added proxy " + request.name, user);
    }

    /** Changes the fields given; the others keep their values. */
    public synchronized void edit(ProxyRequest request, UUID id, RBACUser user) throws ApiProvidersException {
        ProxyRequest stored = find(id);
        // Checks only the given fields, so a partial edit passes. Validation runs before any field
        // is copied, so a bad port leaves the stored entry as it was.
        request.validateRequest(false, false);
        if (request.name != null) {
            // Passing this id lets an edit keep its own name.
            checkNameIsFree(request.name, id);
            stored.name = request.name;
        }
        if (request.host != null) {
            stored.host = request.host;
        }
        if (request.port != null) {
            stored.port = request.port;
        }
        if (request.username != null) {
            stored.username = request.username;
        }
        if (request.password != null) {
            stored.password = request.password;
        }
        audit.logAudit("Updated proxy " + stored.name, user);
    }

    public synchronized List<ProxyResponse> getAllProxies() {
        List<ProxyResponse> result = new ArrayList<>();
        for (UUID id : proxies.keySet()) {
            result.add(view(id));
        }
        return result;
    }

    public synchronized ProxyResponse getProxy(UUID id) throws ApiProvidersException {
        // find throws NOT_FOUND for an unknown id before view runs, since view needs the id to
        // exist.
        find(id);
        return view(id);
    }

    /**
     * No integration of this program sends its traffic through a stored proxy, so none is ever in
     * use and force has nothing to override.
     */
    public synchronized void delete(UUID id, RBACUser user, boolean force) throws ApiProvidersException {
        ProxyRequest stored = find(id);
        proxies.remove(id);
        // force only marks the audit line.
        audit.logAudit("Removed proxy " + stored.name + (force ? " (forced)" : ""), user);
    }

    /** Asks the proxy to CONNECT to the test URL's host and port, with Basic credentials when given. */
    public ProxyTestResponse test(ProxyRequest request) throws ApiProvidersException {
        String target = request.testTarget();
        try (Socket socket = new Socket()) {
            // The timeout limits how long an unreachable proxy can hold the call.
            socket.connect(new InetSocketAddress(request.host, request.port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            // A CONNECT line and a Host header with the same host:port; the blank line appended at
            // write time ends the headers.
            StringBuilder connect = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
            if (request.username != null && !request.username.isEmpty()) {
                // The credentials are user:password encoded as UTF-8 and then Base64. A user
                // without a password sends "user:".
                String credentials = request.username + ":" + (request.password == null ? "" : request.password);
                connect.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(connect.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Only the status line is read. Headers and anything after them are ignored, and the
            // socket closes when the try ends.
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            if (status == null) {
                return new ProxyTestResponse(false, "The proxy closed the connection without an answer.");
            }
            // "HTTP/1.1 200 Connection established" splits into version, 200 and reason, so any
            // 2xx code counts as reached. "HTTP/1.1 407 Proxy Authentication Required" fails, and
            // the message shows "407 Proxy Authentication Required".
            String[] parts = status.split(" ", 3);
            boolean ok = parts.length >= 2 && parts[1].startsWith("2");
            return new ProxyTestResponse(ok, ok ? "Reached " + target + " through the proxy."
                : "The proxy answered: " + status.substring(parts[0].length()).trim());
        } catch (Exception e) {
            // Any failure, such as a refused connection, an unknown host or a timeout, becomes a
            // failed result instead of an error response. When the exception has no message, its
            // toString is used.
            return new ProxyTestResponse(false, "Unable to connect to the proxy " + request.host + ":" + request.port
                + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    private ProxyRequest find(UUID id) throws ApiProvidersException {
        ProxyRequest stored = proxies.get(id);
        if (stored == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No proxy configuration with id " + id + ".");
        }
        return stored;
    }

    /**
     * An exact, case-sensitive comparison. self is skipped, so an entry doesn't clash with itself.
     */
    private void checkNameIsFree(String name, UUID self) throws ApiProvidersException {
        for (Map.Entry<UUID, ProxyRequest> entry : proxies.entrySet()) {
            if (entry.getValue().name.equals(name) && !entry.getKey().equals(self)) {
                throw new ApiProvidersException(HttpResponseCode.CONFLICT, "A proxy named '" + name + "' exists.");
            }
        }
    }

    /**
     * Leaves out the password. The id must exist in the map.
     */
    private ProxyResponse view(UUID id) {
        ProxyRequest stored = proxies.get(id);
        return new ProxyResponse(id, stored.name, stored.host, stored.port, stored.username);
    }
}
