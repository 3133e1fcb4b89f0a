/*
 * Checks the log-export API end to end: ordering tasks, input validation, search, reads by id,
 * cancel, and the mails sent when a task ends or on request. setUp starts a minimal SMTP listener
 * on a free port, points the SMTP config at it, and ingests three events for the export queries to
 * match. Exports and notifications finish on other threads, so the tests poll for task status and
 * for received mail.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.SmtpConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class LogExportControllerTest extends ApiTest {
    private static String session;
    /**
     * Closed in stopSmtp, which makes accept throw and ends the accept loop.
     */
    private static ServerSocket smtp;
    /** The mails the SMTP listener took; it greets a client only once the gate is open. */
    private static final List<String> mails = new CopyOnWriteArrayList<>();
    /**
     * Starts at count 0, so awaiting it passes at once; cancelStopsAQueuedTaskOnly swaps in a
     * closed gate. It is volatile because the test thread replaces it while serving threads read
     * it.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    @BeforeClass
    public static void setUp() throws Exception {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        smtp = new ServerSocket(0);
        // Each accepted connection gets its own thread, so a client held at the gate does not
        // block later connections.
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = smtp.accept();
                    new Thread(() -> serve(client)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        ConfigReader.setConfigSection(new SmtpConfig("127.0.0.1", smtp.getLocalPort()));
        // Two of the three events contain disk, one of them with a comma, and one is login. The
        // export tests below rely on these counts.
        call("POST", "/api/v1/events/ingest/a", "{\"events\":[{\"text\":\"disk full\"},{\"text\":\"disk ok, again\"},{\"text\":\"login\"}]}", null);
    }

    private static void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // The 220 greeting is sent only after the gate opens, so a mail sender waits here
            // until then.
            gate.await();
            out.print("220 test\r\n");
            out.flush();
            StringBuilder mail = null;
            // Outside DATA every command gets 250, and QUIT gets 221. Inside DATA each line is
            // kept until a lone dot, which stores the mail and answers 250.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (mail != null) {
                    if (line.equals(".")) {
                        mails.add(mail.toString());
                        mail = null;
                        out.print("250 ok\r\n");
                    } else {
                        mail.append(line).append('\n');
                    }
                } else if (line.startsWith("DATA")) {
                    mail = new StringBuilder();
                    out.print("354 go on\r\n");
                } else {
                    out.print(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                }
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    @AfterClass
    public static void stopSmtp() throws Exception {
        smtp.close();
    }

    /**
     * Builds the JSON by concatenation with no escaping, so query must already be escaped for
     * JSON. Notification is enabled exactly when email is non-empty. Asserts 200 and returns the
     * new task id.
     */
    private static String order(String name, String query, String format, String email) {
        Result result = call("POST", "/api/v1/log-export", "{\"name\":\"" + name + "\",\"storagePath\":\"nfs://nas/exports\",\"query\":\""
            + query + "\",\"exportFormat\":\"" + format + "\",\"email\":\"" + email + "\",\"emailNotificationEnabled\":" + !email.isEmpty() + "}", session);
        assertEquals(200, result.status());
        return json(result).get("id").asText();
    }

    /**
     * Polls every 100 ms, at most 100 times (about ten seconds), until the task reports the wanted
     * status.
     */
    private static JsonNode waitFor(String id, int status) throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonNode task = json(call("GET", "/api/v1/log-export/" + id, null, session));
            if (task.get("status").asInt() == status) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Task " + id + " never reached status " + status);
    }

    /**
     * Waits the same way, up to about ten seconds, for any stored mail containing text, then
     * checks once more.
     */
    private static boolean mailed(String text) throws Exception {
        for (int i = 0; i < 100 && mails.stream().noneMatch(m -> m.contains(text)); i++) {
            Thread.sleep(100);
        }
        return mails.stream().anyMatch(m -> m.contains(text));
    }

    @Test
    public void orderedTaskWritesTheMatchingEventsAndMailsItsEnd() throws Exception {
        String id = order("disks", "text/CONTAINS disk", "csv", "ops@example.com");
        JsonNode task = waitFor(id, 2);
        List<String> lines = Files.readAllLines(Paths.get(task.get("filePath").asText()));
        // The query matches two of the three events, so the file holds a header line plus two
        // rows. The comma inside "disk ok, again" forces that field to be quoted.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("timestamp,text,"));
        assertTrue(lines.stream().anyMatch(line -> line.contains(",\"disk ok, again\",")));
        assertTrue(mailed("Subject: Log export task \"disks\": COMPLETED"));
        assertEquals(100, task.get("progress").asInt());
    }

    @Test
    public void orderChecksItsInput() {
        String ok = "\"name\":\"n\",\"storagePath\":\"nfs://nas/x\",\"query\":\"text/CONTAINS a\",\"exportFormat\":\"raw\"";
        assertEquals(200, call("POST", "/api/v1/log-export", "{" + ok + "}", session).status());
        // Each bad pair is appended after the valid fields, so it repeats a key, and the test
        // relies on the later value taking effect. The last pair enables notification with no
        // email. The pair serves as the assert message, so a failure names it.
        for (String bad : new String[] {"\"name\":\"\"", "\"storagePath\":\"/local/x\"", "\"query\":\"text/LIKE a\"",
                "\"query\":\"\"", "\"exportFormat\":7", "\"exportFormat\":\"xml\"", "\"email\":\"nobody\"", "\"emailNotificationEnabled\":true"}) {
            Result result = call("POST", "/api/v1/log-export", "{" + ok + "," + bad + "}", session);
            assertEquals(bad, 400, result.status());
        }
        assertEquals(400, call("POST", "/api/v1/log-export", "not json", session).status());
    }

    @Test
    public void searchFiltersAndOrdersTasks() throws Exception {
        // The query is itself JSON text, escaped twice: once for the Java string and once for the
        // request JSON.
        waitFor(order("zeta", "{\\\"constraints\\\":[{\\\"field\\\":\\\"text\\\",\\\"operator\\\":\\\"=\\\",\\\"value\\\":\\\"login\\\"}]}", "json", ""), 2);
        waitFor(order("alpha", "text/EXISTS", "raw", ""), 2);
        JsonNode tasks = json(call("POST", "/api/v1/log-export/search", "{\"orderByColumn\":\"name\",\"asc\":true,"
            + "\"stringFilters\":[{\"columnName\":\"name\",\"value\":\"A\"}]}", session)).get("tasks");
        // The filter value A matches both names ignoring case. No task name from the other tests
        // contains an a, so only alpha and zeta remain, sorted ascending.
        assertEquals("[alpha, zeta]", tasks.findValuesAsText("name").toString());
        assertEquals(400, call("POST", "/api/v1/log-export/search", "{bad", session).status());
        assertEquals(500, call("POST", "/api/v1/log-export/search", "{\"orderByColumn\":\"size\"}", session).status());
    }

    @Test
    public void taskIsReadByUuid() {
        String id = order("one", "text/EXISTS", "raw", "");
        assertEquals("one", json(call("GET", "/api/v1/log-export/" + id, null, session)).get("name").asText());
        // An id not in UUID form gets 400, while a well-formed id that names no task gets 404.
        assertEquals(400, call("GET", "/api/v1/log-export/not-a-uuid", null, session).status());
        assertEquals(404, call("GET", "/api/v1/log-export/00000000-0000-0000-0000-000000000000", null, session).status());
    }

    @Test
    public void cancelStopsAQueuedTaskOnly() throws Exception {
        // The first task holds the export worker while its notification waits for the mail server.
        gate = new CountDownLatch(1);
        String running = order("held", "text/EXISTS", "raw", "ops@example.com");
        String queued = order("queued", "text/EXISTS", "raw", "");
        // While the held task waits at the gate, the queued one has not started, so its delete
        // succeeds.
        assertEquals(200, call("DELETE", "/api/v1/log-export/" + queued, null, session).status());
        gate.countDown();
        // Read just after the gate opens, the cancelled task reports status 4. Once the held task
        // is done, deleting the cancelled one again gets 400 because it is no longer queued.
        assertEquals(4, json(call("GET", "/api/v1/log-export/" + queued, null, session)).get("status").asInt());
        waitFor(running, 2);
        assertEquals(400, call("DELETE", "/api/v1/log-export/" + queued, null, session).status());
        assertEquals(404, call("DELETE", "/api/v1/log-export/00000000-0000-0000-0000-000000000000", null, session).status());
    }

    @Test
    public void notificationSettingsAreUpdated() {
        String id = order("notify", "text/EXISTS", "raw", "");
        String uri = "/api/v1/log-export/" + id + "/email-notification";
        // The PUT stores the new email. An invalid address gets 400, and an unknown task gets 404.
        assertEquals(200, call("PUT", uri, "{\"email\":\"new@example.com\",\"emailNotificationEnabled\":true}", session).status());
        assertEquals("new@example.com", json(call("GET", "/api/v1/log-export/" + id, null, session)).get("email").asText());
        assertEquals(400, call("PUT", uri, "{\"email\":\"bad\"}", session).status());
        assertEquals(404, call("PUT", "/api/v1/log-export/00000000-0000-0000-0000-000000000000/email-notification", "{}", session).status());
    }

    @Test
    public void testNotificationIsMailed() throws Exception {
        Result result = call("POST", "/api/v1/log-export/test-email-notification", "{\"email\":\"tester@example.com\"}", session);
        // The answer is the plain text Email sent, and the mail is found by its To header. A body
        // without email gets 400.
        assertEquals("Email sent", Helpers.contentAsString(result));
        assertTrue(mailed("To: tester@example.com"));
        assertEquals(400, call("POST", "/api/v1/log-export/test-email-notification", "{}", session).status());
    }
}
