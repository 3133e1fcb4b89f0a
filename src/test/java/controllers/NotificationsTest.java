/*
 * Covers notification channels, recipient emails and webhooks. Channel updates are checked by
 * connecting to the mail server named in the body. One test therefore runs a minimal SMTP
 * responder on a free port, and another uses a just-released port to get a refused connection. The
 * older /api/v1/notifications path still answers but is marked Deprecated through a life-stage
 * header. Webhook tests replace the alert lookup to make a webhook appear in use and restore an
 * empty lookup afterwards; the test-alert case serves a local HTTP endpoint and waits up to five
 * seconds for the post.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class NotificationsTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /** A mail server that greets, says 250 to every command and 221 to QUIT; it notes what it heard. */
    private static ServerSocket smtpServer(List<String> heard) throws Exception {
        // Port 0 lets the system choose a free port; callers read it back with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        // Runs in the background so the method returns at once; one connection is accepted, and
        // that socket closes when the try block ends.
        CompletableFuture.runAsync(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = s.getOutputStream();
                // The greeting comes first, because an SMTP client waits for 220 before it sends
                // EHLO.
                out.write("220 test ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
                // Every line, including any message text, gets a reply; the loop ends when the
                // client closes its side.
                for (String line; (line = in.readLine()) != null; ) {
                    heard.add(line);
                    out.write((line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes(StandardCharsets.US_ASCII));
                }
            } catch (Exception e) {
                // Errors are stored in heard as text, so a failing assertion can show them.
                heard.add(e.toString());
            }
        });
        return server;
    }

    @Test
    public void theEmailChannelIsCheckedAgainstItsServerAndKept() throws Exception {
        // Read before this test's PUT, so port 25 is the starting configuration.
        JsonNode channel = json(call("GET", "/api/v1/notification/channels", null, session)).get("channels").get(0);
        assertEquals("email", channel.get("type").asText());
        assertEquals(25, channel.get("config").get("port").asInt());

        List<String> heard = new CopyOnWriteArrayList<>();
        // The server closes when this block ends, after the PUT has returned, so the connection
        // check has to happen within the PUT itself.
        try (ServerSocket server = smtpServer(heard)) {
            String body = "{\"channels\":[{\"type\":\"email\",\"config\":{\"server\":\"localhost\",\"port\":" + server.getLocalPort()
                + ",\"sender\":\"alerts@example.com\",\"password\":\"p\"}}]}";
            assertEquals(200, call("PUT", "/api/v1/notification/channels", body, session).status());
        }
        // EHLO as the first line heard shows the PUT really opened an SMTP session with the
        // server.
        assertTrue(heard.get(0).startsWith("EHLO "));
        Result deprecated = call("GET", "/api/v1/notifications", null, session);
        // The deprecated path returns the channel data and sets the life-stage header to
        // Deprecated.
        assertEquals("Deprecated", deprecated.header(com.vmware.loginsight.api.LifeCycle.LIFE_STAGE_HEADER).get());
        JsonNode config = json(deprecated).get("channels").get(0).get("config");
        assertEquals("alerts@example.com", config.get("sender").asText());
        // The password sent in the PUT is not returned.
        assertTrue(!config.has("password"));
    }

    @Test
    public void channelUpdatesRefuseBadInput() throws Exception {
        // An empty channel list and an unknown channel type are both refused.
        assertEquals(400, call("PUT", "/api/v1/notification/channels", "{\"channels\":[]}", session).status());
        assertEquals(400, call("PUT", "/api/v1/notification/channels", "{\"channels\":[{\"type\":\"pager\",\"config\":{}}]}", session).status());
        // The deprecated path also takes PUT and reports a missing server per field as
        // FIELD_REQUIRED.
        Result noServer = call("PUT", "/api/v1/notifications", "{\"channels\":[{\"type\":\"email\",\"config\":{\"port\":25}}]}", session);
        assertEquals("FIELD_REQUIRED", json(noServer).get("errorDetails").get("server").asText());
        // Binding and then closing a socket gives a port that is very likely free and refusing
        // connections.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Result unreachable = call("PUT", "/api/v1/notification/channels",
            "{\"channels\":[{\"type\":\"email\",\"config\":{\"server\":\"localhost\",\"port\":" + port + "}}]}", session);
        assertEquals(400, unreachable.status());
        // The error names host and port, for example localhost:54321 if that was the released
        // port.
        assertTrue(json(unreachable).get("errorMessage").asText().contains("localhost:" + port));
    }

    @Test
    public void notificationEmailsAreReadAndReplaced() {
        // The PUT replaces the list and echoes it back.
        Result result = call("PUT", "/api/v1/notification/email", "{\"emails\":[\"ops@example.com\"]}", session);
        assertEquals("[\"ops@example.com\"]", json(result).get("emails").toString());
        assertEquals("[\"ops@example.com\"]", json(call("GET", "/api/v1/notification/email", null, session)).get("emails").toString());
        Result bad = call("PUT", "/api/v1/notification/email", "{\"emails\":[\"not an address\"]}", session);
        // An invalid address is reported per field as FIELD_VALUE_IS_OUT_OF_RANGE.
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", json(bad).get("errorDetails").get("emails").asText());
    }

    @Test
    public void webhooksAreCreatedEditedAndDeleted() {
        Result created = call("POST", "/api/v1/notification/webhook", "{\"name\":\"ops\",\"urls\":[\"https://hooks.example/a\"]}", session);
        // Creation answers with a plain message and not the id, so the id is read from the list.
        assertEquals("Successfully created webhook.", Helpers.contentAsString(created));
        String id = json(call("GET", "/api/v1/notification/webhook", null, session)).get(0).get("id").asText();
        String uri = "/api/v1/notification/webhook/" + id;
        // contentType reads JSON when none was given.
        assertEquals("JSON", json(call("GET", uri, null, session)).get("contentType").asText());
        assertEquals("ops2", json(call("PUT", uri, "{\"name\":\"ops2\",\"contentType\":\"xml\"}", session)).get("name").asText());
        // An ftp URL is refused.
        assertEquals(400, call("PUT", uri, "{\"urls\":[\"ftp://x\"]}", session).status());
        // With the default lookup the webhook has no alerts.
        assertEquals("[]", json(call("GET", uri + "/alerts", null, session)).toString());
        assertEquals("[\"http://notify.example\"]", json(call("PUT", "/api/v1/notification/webhook",
            "{\"urls\":[\"http://notify.example\"]}", session)).get("urls").toString());

        // The lookup ignores the webhook id and reports one alert named disk full, so any webhook
        // appears in use.
        NotificationWebhookConfigProvider.setAlertLookup(webhookId -> Collections.singletonList(Collections.singletonMap("name", "disk full")));
        try {
            assertEquals("disk full", json(call("GET", uri + "/alerts", null, session)).get(0).get("name").asText());
            // A plain DELETE of a webhook in use conflicts; force=true deletes it anyway.
            assertEquals(409, call("DELETE", uri, null, session).status());
            assertEquals(200, call("DELETE", uri + "?force=true", null, session).status());
        } finally {
            // Restored in finally so that a failed assertion cannot leave later tests seeing
            // alerts.
            NotificationWebhookConfigProvider.setAlertLookup(webhookId -> Collections.emptyList());
        }
        assertEquals(404, call("GET", uri, null, session).status());
        // A webhook without a name is refused.
        assertEquals(400, call("POST", "/api/v1/notification/webhook", "{\"urls\":[\"https://hooks.example/a\"]}", session).status());
    }

    @Test
    public void aTestAlertIsPostedToEveryUrl() throws Exception {
        // Backlog 0 selects the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only the first completion counts, so the later /fail request cannot overwrite what the
        // /hook request recorded.
        CompletableFuture<String> received = new CompletableFuture<>();
        server.createContext("/", exchange -> {
            received.complete(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 means no response body; the /fail path gets 503 so that the test alert fails.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 503 : 204, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            Result ok = call("POST", "/api/v1/notification/webhook/test-alert", "{\"urls\":[\"" + base + "/hook\"]}", session);
            assertEquals(200, ok.status());
            // The recorded text is the Content-Type, a space, then the posted body.
            assertTrue(received.get(5, TimeUnit.SECONDS).startsWith("application/json {\"alertName\":\"Test alert\""));
            Result failed = call("POST", "/api/v1/notification/webhook/test-alert", "{\"urls\":[\"" + base + "/fail\"]}", session);
            // A failing URL turns into 502, with the endpoint's status such as HTTP 503 named in
            // the message.
            assertEquals(502, failed.status());
            assertTrue(json(failed).get("errorMessage").asText().contains("HTTP 503"));
        } finally {
            server.stop(0);
        }
    }
}
