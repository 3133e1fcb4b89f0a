/*
 * Exercises v2 alerts, system alerts, scheduled reports and usage reports against a deployment
 * whose notifications go to two local receivers. The class setup starts a loopback HTTP server
 * whose /hook path records each request body, and a small SMTP server thread that records each
 * mail, both into one shared queue; it then points the SMTP configuration at that server and
 * registers two webhooks. A hook URL with no query string is answered 204 and one with a query
 * string is answered 500, which makes the second webhook fail on every delivery. Tests that read
 * the queue clear it first and poll with a timeout, because deliveries arrive asynchronously.
 */
package controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;

import controllers.ApiTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class AlertsAndReportsTest extends ApiTest {
    /**
     * Id of the webhook whose deliveries succeed.
     */
    private static String hook;
    /**
     * Id of the webhook whose URL ends in "?fail", so its deliveries get a 500.
     */
    private static String brokenHook;
    /**
     * Filled by both the webhook handler and the SMTP thread; read by the tests that send alerts
     * or reports.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static String session;

    @BeforeClass
    public static void setUp() throws Exception {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // Port 0 takes any free port, read back below to build the hook URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            // A -1 length sends the status with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 204 : 500, -1);
            exchange.close();
        });
        http.start();
        // Port 0 again; the SMTP configuration is built from the port actually bound.
        ServerSocket smtp = new ServerSocket(0);
        new Thread(() -> serveSmtp(smtp)).start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
        APIConfigManager.getInstance().reconfigure(ConfigReader.readConfigSections("<config><SmtpConfig><server>127.0.0.1"
            + "</server><port>" + smtp.getLocalPort() + "</port></SmtpConfig></config>"), false);
        // The empty name gives the working hook and "?fail" the broken one; the same suffix ends
        // up in both the webhook's name and its URL.
        for (String name : new String[] {"", "?fail"}) {
            call("POST", "/api/v1/notification/webhook", "{\"name\":\"w" + name + "\",\"urls\":[\"" + url + name + "\"]}", session);
        }
        JsonNode hooks = json(call("GET", "/api/v1/notification/webhook", null, session));
        // Takes the first listed webhook as the working one, so this relies on the list keeping
        // creation order.
        hook = hooks.get(0).get("id").asText();
        brokenHook = hooks.get(1).get("id").asText();
    }

    /**
     * Speaks just enough SMTP for a client to send: a 220 greeting, 250 to each command, 354 after
     * DATA, then the lines up to a lone "." are recorded as one mail and 221 answers QUIT.
     * Connections are taken one after another until accepting or reading throws, which ends the
     * thread.
     */
    private static void serveSmtp(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.print("220 test\r\n");
                out.flush();
                // The loop's update step flushes the reply written for each line.
                for (String line; (line = in.readLine()) != null; out.flush()) {
                    if (line.startsWith("DATA")) {
                        out.print("354 go\r\n");
                        out.flush();
                        StringBuilder data = new StringBuilder();
                        for (String d; !(d = in.readLine()).equals("."); data.append(d).append('\n')) { }
                        received.add(data.toString());
                    }
                    // Also gives the 250 that follows the end of a DATA section.
                    out.print(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    @Test
    public void alertsAreManagedByTheirOwner() {
        // Links the new alert to the working webhook, which the webhook's alert list below checks.
        Result created = call("POST", "/api/v2/alerts", "{\"name\":\"v2\",\"query\":\"e\",\"webhookIds\":[\"" + hook + "\"]}",
            session);
        assertEquals(201, created.status());
        String id = json(created).get("id").asText();
        String uri = "/api/v2/alerts/" + id;
        assertEquals(id, json(call("GET", "/api/v2/alerts", null, session)).get(0).get("id").asText());
        assertEquals(id, json(call("GET", "/api/v1/notification/webhook/" + hook + "/alerts", null, session)).get(0)
            .get("id").asText());
        // The PATCH answers the updated alert.
        assertEquals(7, json(call("PATCH", uri, "{\"hitCount\":7}", session)).get("hitCount").asInt());
        // One known id and one unknown id: the known one is answered under "created", the unknown
        // one under "multistatus" with a 404.
        JsonNode batch = json(call("PATCH", "/api/v2/alerts/batch-subscribe",
            "{\"ids\":[\"" + id + "\",\"nope\"],\"enabled\":false}", session));
        assertFalse(batch.get("created").get(0).get("enabled").asBoolean());
        assertEquals("404", batch.get("multistatus").get(0).get("code").asText());
        // Stores history entry 9 for the alert; the list then holds that one entry.
        assertEquals(200, call("PUT", uri + "/history/9", "{\"hits\":1}", session).status());
        assertEquals(1, json(call("GET", uri + "/history", null, session)).size());
        assertEquals(1, json(call("GET", uri + "/history/9", null, session)).get("hits").asInt());
        // History needs a session.
        assertEquals(401, call("GET", uri + "/history/9", null, null).status());
        // The history entry is removed before its alert.
        assertEquals(200, call("DELETE", uri + "/history/9", null, session).status());
        assertEquals(200, call("DELETE", uri, null, session).status());
    }

    @Test
    public void aTestAlertGoesToTheWebhookAndTheMailServer() throws Exception {
        received.clear();
        Result result = call("POST", "/api/v2/alerts/test-alert", "{\"name\":\"t\",\"query\":\"q\",\"emails\":[\"a@b.c\"],"
            + "\"webhookIds\":[\"" + hook + "\"]}", session);
        // An empty array means no delivery failed.
        assertEquals(0, json(result).size());
        // Two polls, one for the mail and one for the webhook body, joined because their order is
        // not fixed; a timed-out poll adds "null" and the check below then fails.
        String both = received.poll(5, TimeUnit.SECONDS) + received.poll(5, TimeUnit.SECONDS);
        assertTrue(both.contains("Subject: Test alert: t") && both.contains("\"alertName\":\"t\""));
        // A broken webhook and an id that names no webhook each give one failure, so two entries.
        JsonNode failed = json(call("POST", "/api/v2/alerts/test-alert", "{\"name\":\"t\",\"query\":\"q\","
            + "\"webhookIds\":[\"" + brokenHook + "\",\"" + UUID.randomUUID() + "\"]}", session));
        assertEquals(2, failed.size());
        // With neither emails nor webhooks there is nothing to test-send.
        assertEquals(400, call("POST", "/api/v2/alerts/test-alert", "{\"name\":\"t\",\"query\":\"q\"}", session).status());
    }

    @Test
    public void vropsObjectsNeedVropsConfigured() {
        // 422 is expected when vRealize Operations is not configured in this deployment.
        assertEquals(422, call("GET", "/api/v2/alerts/vrops-objects", null, session).status());
    }

    @Test
    public void systemAlertsAreTurnedOnAndOff() {
        String id = json(call("GET", "/api/v2/systemalerts", null, session)).get(0).get("id").asText();
        String uri = "/api/v2/systemalerts/" + id;
        // The PUT answers the system alert with its new state.
        assertFalse(json(call("PUT", uri, "{\"enabled\":false}", session)).get("enabled").asBoolean());
        // A body without "enabled" is refused.
        assertEquals(400, call("PUT", uri, "{}", session).status());
        JsonNode batch = json(call("PATCH", "/api/v2/systemalerts/batch-update",
            "{\"ids\":[\"" + id + "\",\"nope\"],\"enabled\":true}", session));
        assertTrue(batch.get("created").get(0).get("enabled").asBoolean());
        // Only the unknown id "nope" produces a multistatus entry.
        assertEquals(1, batch.get("multistatus").size());
    }

    @Test
    public void scheduledReportsAreManagedAndChecked() {
        String uri = "/api/v2/reports/" + json(call("POST", "/api/v2/reports",
            "{\"name\":\"r\",\"query\":\"q\",\"frequency\":\"DAILY\"}", session)).get("id").asText();
        // The list leaves out query details; showDetails=true brings them back.
        assertFalse(json(call("GET", "/api/v2/reports", null, session)).get(0).has("query"));
        assertEquals("q", json(call("GET", uri + "?showDetails=true", null, session)).get("query").asText());
        // Switching to WEEKLY needs a dayOfWeek, and minute 60 is out of range; both errors come
        // back together, keyed by field.
        JsonNode invalid = json(call("PATCH", uri, "{\"frequency\":\"WEEKLY\",\"minute\":60}", session));
        assertEquals("{\"dayOfWeek\":\"FIELD_REQUIRED\",\"minute\":\"FIELD_VALUE_IS_OUT_OF_RANGE\"}",
            invalid.get("errorDetails").toString());
        assertEquals(200, call("PATCH", uri, "{\"frequency\":\"WEEKLY\",\"dayOfWeek\":1}", session).status());
        // "/api/v2/reports/" is 16 characters, so the substring is the report id.
        String batch = "{\"ids\":[\"" + uri.substring(16) + "\"],\"enabled\":false}";
        assertEquals(200, call("PATCH", "/api/v2/reports/batch-subscribe", batch, session).status());
        // Adding the unknown id "x" turns a 200 into 207 Multi-Status.
        assertEquals(207, call("PATCH", "/api/v2/reports/batch-subscribe", batch.replace("\"]", "\",\"x\"]"), session)
            .status());
        assertEquals(200, call("DELETE", uri, null, session).status());
        // A deleted report reads as 404.
        assertEquals(404, call("GET", uri, null, session).status());
    }

    @Test
    public void aTestReportAnswersItsFailedDeliveries() throws Exception {
        received.clear();
        String report = "{\"name\":\"tr\",\"query\":\"q\",\"frequency\":\"DAILY\",\"webhookIds\":[\"" + hook + "\"]}";
        // The working webhook gets the test report, so the call succeeds and its body reaches the
        // queue.
        assertEquals("Test Successful.", json(call("POST", "/api/v2/reports/test", report, session)).get("message").asText());
        assertTrue(received.poll(5, TimeUnit.SECONDS).contains("\"reportName\":\"tr\""));
        // Swapping in the broken webhook makes delivery fail, answered as 207.
        assertEquals(207, call("POST", "/api/v2/reports/test", report.replace(hook, brokenHook), session).status());
    }

    @Test
    public void usageIsCountedFromTheEventStore() {
        // Events at 1000, 2000 and 3000 ms with hostnames "h" + i/2 under integer division: h0,
        // h1, h1.
        for (int i = 1; i <= 3; i++) {
            EventStore.getInstance().append(Collections.singleton(new StoredEvent(i * 1000, "e",
                Collections.singletonMap("hostname", "h" + i / 2))));
        }
        // startTime=1500 drops the event at 1000, leaving the two events from host h1.
        JsonNode usage = json(call("GET", "/api/v2/usage-reports?startTime=1500&groupBy=hostname", null, session));
        assertEquals(2, usage.get("events").asInt());
        assertEquals("h1", usage.get("usage").get(0).get("value").asText());
        // A non-numeric endTime is refused.
        assertEquals(400, call("GET", "/api/v2/usage-reports?endTime=x", null, session).status());
    }
}
