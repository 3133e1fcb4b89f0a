/*
 * Exercises the log-forwarder API: create, read, patch, replace and delete, field validation,
 * batch creation with partial success, connection tests, and the v2 cloud forwarder and channel
 * records. Each connection test opens its own listener on a free port and passes that port in the
 * request. It then reads back what the server sent, waiting at most five seconds, so a silent
 * server fails the test instead of hanging it.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class ForwardingTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /**
     * The create, patch and delete answers carry the forwarder id as plain text, not JSON, so
     * their bodies are read as strings.
     */
    private static String text(Result result) {
        return Helpers.contentAsString(result);
    }

    @Test
    public void forwardersAreAddedReadChangedAndDeleted() {
        // serverType is sent in lower case, yet the id starts with SYSLOG-. The password sent here
        // is never returned on read.
        Result added = call("POST", "/api/v1/log-forwarder", "{\"serverType\":\"syslog\",\"host\":\"receiver.example\",\"password\":\"p\"}", session);
        assertEquals(201, added.status());
        String id = text(added);
        assertTrue(id.startsWith("SYSLOG-"));
        JsonNode forwarder = json(call("GET", "/api/v1/log-forwarder/" + id, null, session));
        // No port or protocol was sent, so these are the syslog defaults, 514 and udp.
        assertEquals(514, forwarder.get("port").asInt());
        assertEquals("udp", forwarder.get("protocol").asText());
        assertTrue(!forwarder.has("password"));

        // PATCH changes only the fields given: port and protocol become 1514 and tcp, while host
        // stays as created.
        assertEquals(id, text(call("PATCH", "/api/v1/log-forwarder/" + id, "{\"port\":1514,\"protocol\":\"tcp\"}", session)));
        forwarder = json(call("GET", "/api/v1/log-forwarder", null, session)).get("forwarders").get(0);
        assertEquals("receiver.example", forwarder.get("host").asText());
        assertEquals(1514, forwarder.get("port").asInt());

        // PUT replaces the whole forwarder. With only host sent, serverType falls back to its
        // default and port becomes 9000 instead of keeping 1514.
        assertEquals(200, call("PUT", "/api/v1/log-forwarder/" + id, "{\"host\":\"other.example\"}", session).status());
        forwarder = json(call("GET", "/api/v1/log-forwarder/" + id, null, session));
        assertEquals("LOG_INSIGHT_SERVER", forwarder.get("serverType").asText());
        assertEquals(9000, forwarder.get("port").asInt());

        assertEquals(id, text(call("DELETE", "/api/v1/log-forwarder/" + id, null, session)));
        assertEquals(404, call("GET", "/api/v1/log-forwarder/" + id, null, session).status());
        assertEquals(404, call("DELETE", "/api/v1/log-forwarder/" + id, null, session).status());
    }

    @Test
    public void aForwarderNeedsAHostAndKnownValues() {
        // One request reports every bad field at once: host is missing, FTP is not a known server
        // type, and 70000 is above the largest port, 65535.
        Result result = call("POST", "/api/v1/log-forwarder", "{\"serverType\":\"FTP\",\"port\":70000}", session);
        assertEquals(400, result.status());
        JsonNode details = json(result).get("errorDetails");
        assertEquals("FIELD_REQUIRED", details.get("host").asText());
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", details.get("serverType").asText());
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", details.get("port").asText());
    }

    @Test
    public void aBatchReportsEachRefusedEntry() {
        // When every entry is valid the answer is 201 with the created forwarders in request
        // order. One entry without a host turns the answer into 207: it lists the created entries
        // plus a multistatus entry whose code is the string 400 and which echoes the refused
        // request. An empty array gets 400.
        Result all = call("POST", "/api/v1/log-forwarder/batch", "[{\"host\":\"a.example\"},{\"host\":\"b.example\",\"serverType\":\"HTTP\"}]", session);
        assertEquals(201, all.status());
        assertEquals("b.example", json(all).get("created").get(1).get("host").asText());
        Result some = call("POST", "/api/v1/log-forwarder/batch", "[{\"host\":\"c.example\"},{\"port\":3131,\"protocol\":\"udp\"}]", session);
        assertEquals(207, some.status());
        JsonNode body = json(some);
        assertEquals("c.example", body.get("created").get(0).get("host").asText());
        assertEquals("400", body.get("multistatus").get(0).get("code").asText());
        assertEquals(3131, body.get("multistatus").get(0).get("request").get("port").asInt());
        assertEquals(400, call("POST", "/api/v1/log-forwarder/batch", "[]", session).status());
    }

    @Test
    public void testConnectionSendsASyslogMessageOverTcpAndUdp() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The accept and read run on another thread because the connection-test call below
            // blocks. An exception is returned as text, so the future still completes and the
            // prefix check fails instead of waiting out the timeout.
            CompletableFuture<String> line = CompletableFuture.supplyAsync(() -> {
                try (Socket s = server.accept()) {
                    return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            Result result = call("POST", "/api/v1/log-forwarder/testconnection", "{\"serverType\":\"SYSLOG\",\"protocol\":\"tcp\",\"host\":\"localhost\",\"port\":"
                + server.getLocalPort() + "}", session);
            assertEquals(200, result.status());
            // The first line received must open with a syslog priority header of version 1.
            assertTrue(line.get(5, TimeUnit.SECONDS).startsWith("<14>1 "));
        }
        try (DatagramSocket receiver = new DatagramSocket(0)) {
            // Without this timeout, receive would block forever if no datagram arrived.
            receiver.setSoTimeout(5000);
            // No protocol is given, so the udp default applies. The name field is expected inside
            // the datagram text.
            assertEquals(200, call("POST", "/api/v1/log-forwarder/testconnection", "{\"serverType\":\"SYSLOG\",\"host\":\"localhost\",\"port\":"
                + receiver.getLocalPort() + ",\"name\":\"udp one\"}", session).status());
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            receiver.receive(packet);
            assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains("udp one"));
        }
    }

    @Test
    public void testConnectionPostsAnEventToAnotherServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        CompletableFuture<String> path = new CompletableFuture<>();
        server.createContext("/", exchange -> {
            path.complete(exchange.getRequestURI().getPath());
            // Only the root path gets 500, so the two calls below show which path each server type
            // posts to. The -1 length sends no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            String target = "\"host\":\"localhost\",\"port\":" + server.getAddress().getPort();
            // With no serverType, the default type posts to the target's ingest API.
            assertEquals(200, call("POST", "/api/v1/log-forwarder/testconnection", "{" + target + "}", session).status());
            assertTrue(path.get(5, TimeUnit.SECONDS).startsWith("/api/v1/events/ingest/"));
            // The HTTP type posts to the root path and gets 500, which the connection test reports
            // as 502 with HTTP 500 in the message.
            Result refused = call("POST", "/api/v1/log-forwarder/testconnection", "{\"serverType\":\"HTTP\"," + target + "}", session);
            assertEquals(502, refused.status());
            assertTrue(json(refused).get("errorMessage").asText().contains("HTTP 500"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void testConnectionReportsAnUnreachableDestination() throws Exception {
        int port;
        // The socket is bound only to learn a free port and is closed at once, so nothing listens
        // there when the connection test dials it.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Result result = call("POST", "/api/v1/log-forwarder/testconnection", "{\"serverType\":\"SYSLOG\",\"protocol\":\"tcp\",\"host\":\"localhost\",\"port\":" + port + "}", session);
        assertEquals(502, result.status());
    }

    @Test
    public void cloudForwardersAndChannelsAreKept() {
        // Both v2 kinds share the same routes and checks. Only the key of the listing differs:
        // channels or forwarders.
        for (String kind : new String[] {"cloud-forwarders", "cloud-channels"}) {
            String uri = "/api/v2/" + kind;
            Result created = call("POST", uri, "{\"name\":\"cloud\",\"url\":\"https://cloud.example/ingest\",\"apiToken\":\"t\"}", session);
            assertEquals(201, created.status());
            String id = json(created).get("id").asText();
            // apiToken is accepted on create but never echoed back.
            assertTrue(!json(created).has("apiToken"));
            assertEquals("cloud", json(call("GET", uri + "/" + id, null, session)).get("name").asText());
            // A PATCH with only enabled keeps the url given at creation.
            Result updated = call("PATCH", uri + "/" + id, "{\"enabled\":false}", session);
            assertEquals("https://cloud.example/ingest", json(updated).get("url").asText());
            assertTrue(!json(updated).get("enabled").asBoolean());
            String list = kind.equals("cloud-channels") ? "channels" : "forwarders";
            assertEquals(id, json(call("GET", uri, null, session)).get(list).get(0).get("id").asText());
            assertEquals(id, json(call("DELETE", uri + "/" + id, null, session)).get("id").asText());
            assertEquals(0, json(call("GET", uri, null, session)).get(list).size());
            assertEquals(404, call("PATCH", uri + "/" + id, "{\"enabled\":true}", session).status());
            // A url with the ftp scheme is flagged FIELD_VALUE_IS_OUT_OF_RANGE under url.
            Result bad = call("POST", uri, "{\"name\":\"cloud\",\"url\":\"ftp://cloud.example\"}", session);
            assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", json(bad).get("errorDetails").get("url").asText());
        }
    }
}
