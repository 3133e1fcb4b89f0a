/*
 * Tests the manager-integration endpoints against a local TLS server from TlsServer.start. Its
 * handler records each request as method, path and body in calls and always answers with the same
 * node_version JSON. Setup switches to a temporary data directory before deploy, then trusts the
 * server's certificate so the application can connect to it. Tests cover the single manager entry
 * (add, read, patch, delete), the connection test, and log providers, whose creation, edit and
 * removal are checked through the recorded requests.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.loginsight.api.providers.certificate.TrustStore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class NSXControllerTest extends ApiTest {
    private static String session;
    private static HttpsServer nsx;
    private static String good;
    /** What the manager was asked: method, path and body. */
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before deploy, so whatever it sets is already in place when the application starts.
        TlsServer.useTempDataDir();
        deploy();
        session = signIn(ADMIN, PASSWORD);
        nsx = TlsServer.start(exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return "{\"node_version\":\"4.1\"}";
        });
        // Adds the first certificate of the chain served on this port to TrustStore, so TLS
        // connections from the application to localhost on this port can verify.
        TrustStore.add(TrustStore.fetchChain("localhost", nsx.getAddress().getPort())[0]);
        // good holds a complete account of hostname, port, username and password, and each test
        // reuses it.
        good = "{\"hostname\":\"localhost\",\"port\":" + nsx.getAddress().getPort() + ",\"username\":\"" + TlsServer.USER
            + "\",\"password\":\"" + TlsServer.PASSWORD + "\"}";
    }

    @AfterClass
    public static void tearDown() {
        nsx.stop(0);
    }

    @Test
    public void managerIsAddedReadUpdatedAndDeleted() {
        // 204 means no manager is configured yet; the provider test deletes its manager at the
        // end, which keeps this starting state for other tests.
        assertEquals(204, call("GET", "/api/v2/nsx", null, session).status());
        assertEquals(201, call("POST", "/api/v2/nsx", good, session).status());
        // Only one manager may exist, so posting the same account again conflicts.
        assertEquals(409, call("POST", "/api/v2/nsx", good, session).status());
        JsonNode read = json(call("GET", "/api/v2/nsx", null, session));
        assertEquals(TlsServer.USER, read.get("username").asText());
        // Reads never echo the password.
        assertFalse(read.has("password"));
        // Switching to a password the server would not accept is expected to fail with 400.
        assertEquals(400, call("PATCH", "/api/v2/nsx", "{\"password\":\"wrong\"}", session).status());
        assertEquals(200, call("PATCH", "/api/v2/nsx", "{\"hostname\":\"127.0.0.1\"}", session).status());
        assertEquals("127.0.0.1", json(call("GET", "/api/v2/nsx", null, session)).get("hostname").asText());
        assertEquals(200, call("DELETE", "/api/v2/nsx", null, session).status());
        assertEquals(404, call("DELETE", "/api/v2/nsx", null, session).status());
    }

    @Test
    public void testConnectionNeedsTheWholeAccount() {
        assertEquals(200, call("POST", "/api/v2/nsx/testconnection", good, session).status());
        assertEquals(400, call("POST", "/api/v2/nsx/testconnection", "{\"hostname\":\"localhost\"}", session).status());
        assertEquals(403, call("POST", "/api/v2/nsx/testconnection", good, signInWith(session, "NSX_INTEGRATION", "VIEW")).status());
    }

    @Test
    public void logProvidersAreSyslogExportersOnTheManager() {
        String provider = "{\"name\":\"li\",\"target\":\"logs.local\",\"protocol\":\"tcp\"}";
        // 422 while no manager is configured, since a provider needs a manager to be created on.
        assertEquals(422, call("POST", "/api/v2/nsx/providers", provider, session).status());
        call("POST", "/api/v2/nsx", good, session);
        // The manager exists but has no providers yet, so the list answers 204.
        assertEquals(204, call("GET", "/api/v2/nsx/providers", null, session).status());
        // Cleared just before the POST so that calls.get(0) is the exporter request it triggers.
        calls.clear();
        Result added = call("POST", "/api/v2/nsx/providers", provider, session);
        assertEquals(201, added.status());
        String id = json(added).get("id").asText();
        // The provider is sent as a syslog exporter: name becomes exporter_name, target becomes
        // server, tcp becomes TCP, and port 514 and level INFO are filled in.
        assertEquals("POST /api/v1/node/services/syslog/exporters {\"exporter_name\":\"li\",\"server\":\"logs.local\","
            + "\"port\":514,\"protocol\":\"TCP\",\"level\":\"INFO\"}", calls.get(0));
        assertEquals(409, call("POST", "/api/v2/nsx/providers", provider, session).status());
        assertEquals(id, json(call("GET", "/api/v2/nsx/providers", null, session)).get(0).get("id").asText());

        // An unknown level is refused; debug is accepted and returned upper-cased as DEBUG.
        assertEquals(400, call("PATCH", "/api/v2/nsx/providers/" + id, "{\"level\":\"loud\"}", session).status());
        Result edited = call("PATCH", "/api/v2/nsx/providers/" + id, "{\"level\":\"debug\"}", session);
        assertEquals("DEBUG", json(edited).get("level").asText());
        // The edit reaches the manager as a delete of the exporter by name, with an empty body and
        // hence the trailing space, followed by one more request, so the delete is second from
        // last.
        assertEquals("DELETE /api/v1/node/services/syslog/exporters/li ", calls.get(calls.size() - 2));
        assertEquals("DEBUG", json(call("GET", "/api/v2/nsx/providers/" + id, null, session)).get("level").asText());

        Result deleted = call("DELETE", "/api/v2/nsx/providers/" + id, null, session);
        assertEquals("Provider with id '" + id + "' was successfully deleted", Helpers.contentAsString(deleted));
        assertEquals(404, call("GET", "/api/v2/nsx/providers/" + id, null, session).status());
        // Removes the manager so other tests again start with none configured.
        call("DELETE", "/api/v2/nsx", null, session);
    }
}
