/*
 * Keeps event forwarder configurations in an in-memory map keyed by a generated id, and lets a
 * client try a destination out before saving it. Add, edit and replace each copy a request's set
 * fields onto a config and run validate, which fills in server type, protocol, SSL and port
 * defaults and trims the host, before the config is stored. test runs the same validate on a
 * scratch copy and then sends one syslog message or one HTTP event. Readers get copies, and the
 * map itself is changed only under the instance lock.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps the event forwarder configurations (where this server sends copies of the events it
 * receives) and tries a destination out. The forwarding itself is the daemon's work.
 */
public class EventForwarderProvider {
    private static final EventForwarderProvider instance = new EventForwarderProvider();

    /**
     * Compared after validate upper-cases the server type, so "syslog" is accepted.
     */
    private static final List<String> SERVER_TYPES = Arrays.asList("LOG_INSIGHT_SERVER", "SYSLOG", "HTTP");
    /**
     * Compared after validate lower-cases the protocol.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("udp", "tcp", "tcps");
    /**
     * One limit in milliseconds, used for the TCP connect, socket reads, the HTTP connect and each
     * HTTP request.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Built once and reused by every test post.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(TIMEOUT_MS)).build();

    /**
     * Insertion order, so getAll lists forwarders in the order they were added; edit and replace
     * put under an existing key and keep its place.
     */
    private final Map<String, EventForwarderConfig> forwarders = new LinkedHashMap<>();
    private final AuditLogger auditLogger = new AuditLogger();

    public static EventForwarderProvider getInstance() {
        return instance;
    }

    public synchronized List<EventForwarderConfig> getAll() {
        List<EventForwarderConfig> all = new ArrayList<>();
        for (EventForwarderConfig config : forwarders.values()) {
            all.add(config.copy());
        }
        return all;
    }

    public synchronized EventForwarderConfig getById(String id) throws ApiProvidersException {
        return find(id).copy();
    }

    /** Adds each configuration on its own: one refused does not stop the others. */
    public BatchConfigResponse addBatch(EventForwarderRequestBatch batch, RBACUser user) throws ApiProvidersException {
        // An empty array is refused as a whole; otherwise each entry yields either a created
        // config or a failure carrying its exception, and the method itself returns normally.
        if (batch == null || batch.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "At least one forwarder configuration is required.");
        }
        BatchConfigResponse response = new BatchConfigResponse();
        for (EventForwarderRequest request : batch) {
            try {
                response.addCreated(addConfig(request, user));
            } catch (ApiProvidersException e) {
                response.addFailure(request, e);
            }
        }
        return response;
    }

    /** Gives the new forwarder's id. */
    public String add(EventForwarderRequest request, RBACUser user) throws ApiProvidersException {
        return addConfig(request, user).id;
    }

    /**
     * Only the map insert takes the lock; everything before it works on a config that no other
     * thread can reach yet.
     */
    private EventForwarderConfig addConfig(EventForwarderRequest request, RBACUser user) throws ApiProvidersException {
        EventForwarderConfig config = new EventForwarderConfig();
        requireBody(request).copySetFieldsTo(config);
        // Stamped before validate so it can feed both the default name and the id.
        config.creationTime = System.currentTimeMillis();
        validate(config);
        // Port is set by now because validate fills its default; a creation time of 1000 with the
        // default port 9000 gives the name "1000:9000".
        if (config.name == null || config.name.trim().isEmpty()) {
            config.name = config.creationTime + ":" + config.port;
        }
        // The server type is already upper-cased, so LOG_INSIGHT_SERVER gives
        // "LogInsightServer-<uuid>-<time>", while SYSLOG and HTTP are used as the prefix as they
        // are.
        config.id = ("LOG_INSIGHT_SERVER".equals(config.serverType) ? "LogInsightServer" : config.serverType)
            + "-" + UUID.randomUUID() + "-" + config.creationTime;
        synchronized (this) {
            forwarders.put(config.id, config);
        }
        auditLogger.logAudit("Added log forwarder " + config.id + " to " + config.host + ":" + config.port, user);
        // A copy, so the caller and the batch response never hold the stored object.
        return config.copy();
    }

    /** Changes only the fields the request sets. */
    public synchronized String edit(String id, EventForwarderRequest request, RBACUser user) throws ApiProvidersException {
        // Starts from a copy of the stored config, so fields the request leaves null keep their
        // values and a refused change leaves the stored one untouched.
        EventForwarderConfig config = find(id).copy();
        requireBody(request).copySetFieldsTo(config);
        return store(config, user);
    }

    /** Replaces the whole configuration; the id and creation time stay. */
    public synchronized String replace(String id, EventForwarderRequest request, RBACUser user) throws ApiProvidersException {
        // Fetched first so an unknown id fails with NOT_FOUND; apart from the name, nothing of the
        // old config is carried over, so omitted fields fall back to validate's defaults, e.g. a
        // SYSLOG replace without a port gets 514.
        EventForwarderConfig old = find(id);
        EventForwarderConfig config = new EventForwarderConfig();
        requireBody(request).copySetFieldsTo(config);
        config.id = id;
        config.creationTime = old.creationTime;
        // A missing name keeps the old one; unlike addConfig, no name is generated here.
        if (config.name == null) {
            config.name = old.name;
        }
        return store(config, user);
    }

    /**
     * Callers hold the instance lock; validate runs before the put, so an invalid config never
     * replaces the stored one.
     */
    private String store(EventForwarderConfig config, RBACUser user) throws ApiProvidersException {
        validate(config);
        forwarders.put(config.id, config);
        auditLogger.logAudit("Changed log forwarder " + config.id + " to " + config.host + ":" + config.port, user);
        return config.id;
    }

    public synchronized String delete(String id, RBACUser user) throws ApiProvidersException {
        // Called only for its NOT_FOUND exception.
        find(id);
        forwarders.remove(id);
        auditLogger.logAudit("Deleted log forwarder " + id, user);
        return id;
    }

    /**
     * Connects to the destination the way forwarding would: syslog sends one test message over
     * UDP, TCP or TLS; the other types post one test event over HTTP(S).
     */
    public String test(EventForwarderRequest request) throws ApiProvidersException {
        // A scratch copy, so validate's defaults and trimming never change the caller's request.
        EventForwarderRequest config = new EventForwarderRequest();
        requireBody(request).copySetFieldsTo(config);
        validate(config);
        String target = config.host + ":" + config.port;
        String message = "Test message from log forwarder " + (config.name == null ? target : config.name);
        try {
            if ("SYSLOG".equals(config.serverType)) {
                sendSyslog(config, message);
            } else {
                postEvent(config, message);
            }
        } catch (IOException e) {
            // A certificate the destination's identity cannot be verified with is told apart from a
            // destination that cannot be reached.
            boolean certificate = false;
            // An IOException with a GeneralSecurityException anywhere in its cause chain, such as
            // a failed certificate check, gives SSL_CERTIFICATE_ERROR; any other gives
            // BAD_GATEWAY.
            for (Throwable t = e; t != null; t = t.getCause()) {
                certificate |= t instanceof GeneralSecurityException;
            }
            throw new ApiProvidersException(certificate ? HttpResponseCode.SSL_CERTIFICATE_ERROR : HttpResponseCode.BAD_GATEWAY,
                "Unable to connect to " + target + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so code further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Test connection interrupted.");
        }
        return "Successfully connected to " + target + ".";
    }

    /**
     * Priority 14 is facility 1 times 8 plus severity 6; the line ends in a newline so stream
     * receivers can find where the message ends.
     */
    private static void sendSyslog(EventForwarderRequest config, String message) throws IOException {
        // RFC 5424: <PRI>VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA MSG
        byte[] line = ("<14>1 " + Instant.now() + " " + NetUtils.getIPForCurrentHost() + " log-forwarder - - - "
            + message + "\n").getBytes(StandardCharsets.UTF_8);
        // Resolved once for both transports; an unknown host throws an IOException, which test
        // reports as BAD_GATEWAY.
        InetAddress address = InetAddress.getByName(config.host);
        if ("udp".equals(config.protocol)) {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Connecting the datagram socket is what lets an ICMP error come back on this
                // socket during the receive below.
                socket.connect(address, config.port);
                socket.send(new DatagramPacket(line, line.length));
                // Syslog receivers do not answer; an ICMP "port unreachable" surfaces here as a
                // PortUnreachableException, silence means the message went out.
                socket.setSoTimeout(1000);
                try {
                    socket.receive(new DatagramPacket(new byte[1], 1));
                } catch (SocketTimeoutException e) {
                    // nothing came back
                }
            }
            return;
        }
        // The plain socket is connected with the timeout before any TLS, so an unreachable host
        // fails within TIMEOUT_MS.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, config.port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            // TLS is used for tcps, or whenever usingSsl is true, so tcp with usingSsl true also
            // does a handshake.
            if ("tcps".equals(config.protocol) || Boolean.TRUE.equals(config.usingSsl)) {
                // Layered on the connected socket with autoClose true, so closing the SSL socket
                // also closes the plain one.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, config.host, config.port, true);
                SSLParameters parameters = ssl.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check the certificate against
                // config.host, not only its chain.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
                // Reassigned so the write goes through TLS and the finally block closes the outer
                // socket.
                socket = ssl;
            }
            OutputStream out = socket.getOutputStream();
            out.write(line);
            out.flush();
        } finally {
            socket.close();
        }
    }

    private static void postEvent(EventForwarderRequest config, String message) throws IOException, InterruptedException {
        // Another server of this kind takes events on its ingestion API; an HTTP receiver at its root.
        String path = "HTTP".equals(config.serverType) ? "/" : "/api/v1/events/ingest/" + UUID.randomUUID();
        String body = JsonUtils.newObject().set("events", JsonUtils.newArray().add(
            JsonUtils.newObject().put("text", message).put("timestamp", System.currentTimeMillis()))).toString();
        // The scheme follows usingSsl alone; protocol plays no part for the HTTP types. With the
        // defaults, a LOG_INSIGHT_SERVER test without SSL posts over http to port 9000.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((Boolean.TRUE.equals(config.usingSsl) ? "https" : "http")
                + "://" + config.host + ":" + config.port + path))
            .timeout(Duration.ofMillis(TIMEOUT_MS))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body));
        // Basic credentials are sent only when userName is set; a null password is sent as an
        // empty one.
        if (config.userName != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (config.userName + ":" + (config.password == null ? "" : config.password)).getBytes(StandardCharsets.UTF_8)));
        }
        // The response body is discarded; any status outside 200 to 299 becomes an IOException, so
        // test reports it like a failed connection.
        int status = httpClient.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        if (status < 200 || status > 299) {
            throw new IOException("the receiver answered HTTP " + status);
        }
    }

    private EventForwarderConfig find(String id) throws ApiProvidersException {
        EventForwarderConfig config = forwarders.get(id);
        if (config == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No log forwarder with id " + id + ".");
        }
        return config;
    }

    private static EventForwarderRequest requireBody(EventForwarderRequest request) throws ApiProvidersException {
        if (request == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "A forwarder configuration is required.");
        }
        return request;
    }

    /** Checks the configuration and fills in the defaults of what it leaves out. */
    private static void validate(EventForwarderRequest config) throws ApiProvidersException {
        // Collected in one sorted map with the checks below, so a client gets every field error at
        // once rather than only the first.
        Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>(new ValidationErrors().required("host").validate(config).getErrors());
        // A missing server type defaults to LOG_INSIGHT_SERVER, and " syslog " becomes "SYSLOG"
        // before the check.
        config.serverType = config.serverType == null ? "LOG_INSIGHT_SERVER" : config.serverType.trim().toUpperCase(Locale.ROOT);
        if (!SERVER_TYPES.contains(config.serverType)) {
            errors.put("serverType", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        // Only SYSLOG gets a default protocol; the other types may keep a null protocol, which
        // passes the check below.
        if (config.protocol != null) {
            config.protocol = config.protocol.trim().toLowerCase(Locale.ROOT);
        } else if ("SYSLOG".equals(config.serverType)) {
            config.protocol = "udp";
        }
        if (config.protocol != null && !PROTOCOLS.contains(config.protocol)) {
            errors.put("protocol", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        // Defaults from the protocol, so tcps implies SSL; an explicit usingSsl is kept as sent.
        if (config.usingSsl == null) {
            config.usingSsl = "tcps".equals(config.protocol);
        }
        // The default port depends on server type and SSL: syslog 514 or 6514, HTTP 80 or 443,
        // otherwise 9000 or 9543; a given port outside 1 to 65535 is an error instead.
        if (config.port == null) {
            boolean ssl = config.usingSsl;
            config.port = "SYSLOG".equals(config.serverType) ? (ssl ? 6514 : 514)
                : "HTTP".equals(config.serverType) ? (ssl ? 443 : 80) : (ssl ? 9543 : 9000);
        } else if (config.port < 1 || config.port > 65535) {
            errors.put("port", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid forwarder configuration.");
        }
        // Trimmed only after every check has passed.
        config.host = config.host.trim();
    }
}
