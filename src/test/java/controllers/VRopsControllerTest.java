/*
 * Tests the endpoints under /api/v1/vrops against a local HTTPS stub from TlsServer that answers
 * the versions path with a release name and gives 401 for any other path or credentials. setUp
 * gives the program a new data folder, deploys, signs in, starts the stub and adds the first
 * certificate of its chain to TrustStore, so connection checks can succeed. good is the full
 * account body with the stub's port and credentials. The tests share one stored integration, and
 * each test deletes what it adds.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.loginsight.api.providers.certificate.TrustStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class VRopsControllerTest extends ApiTest {
    private static String session;
    private static HttpsServer vrops;
    private static String good;

    @BeforeClass
    public static void setUp() throws Exception {
        TlsServer.useTempDataDir();
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // Returning null for any other path makes the stub answer 401.
        vrops = TlsServer.start(exchange -> exchange.getRequestURI().getPath().equals("/suite-api/api/versions/current")
            ? "{\"releaseName\":\"Operations 8.10\"}" : null);
        // fetchChain reads the chain the stub presents; only its first certificate is added.
        TrustStore.add(TrustStore.fetchChain("localhost", vrops.getAddress().getPort())[0]);
        good = "{\"hostname\":\"localhost\",\"port\":" + vrops.getAddress().getPort() + ",\"username\":\"" + TlsServer.USER
            + "\",\"password\":\"" + TlsServer.PASSWORD + "\"}";
    }

    @AfterClass
    public static void tearDown() {
        vrops.stop(0);
    }

    @Test
    public void integrationIsAddedReadAndDeleted() {
        // 204 with no content means no integration is stored.
        assertEquals(204, call("GET", "/api/v1/vrops", null, session).status());
        Result added = call("POST", "/api/v1/vrops", good, session);
        assertEquals(201, added.status());
        // The created response ends with an info line built from the release name the stub
        // returned.
        assertTrue(Helpers.contentAsString(added).endsWith("\n Info: Connected to Operations 8.10."));
        // Adding a second integration while one is stored gives 409.
        assertEquals(409, call("POST", "/api/v1/vrops", good, session).status());
        JsonNode read = json(call("GET", "/api/v1/vrops", null, session));
        assertEquals("localhost", read.get("hostname").asText());
        // The stored password is left out of the read.
        assertFalse(read.has("password"));
        assertEquals(200, call("DELETE", "/api/v1/vrops", null, session).status());
        assertEquals(204, call("GET", "/api/v1/vrops", null, session).status());
        assertEquals(404, call("DELETE", "/api/v1/vrops", null, session).status());
    }

    @Test
    public void replaceAndUpdateReachTheServerBeforeSaving() {
        // PATCH with nothing stored gives 404, while PUT creates the integration.
        assertEquals(404, call("PATCH", "/api/v1/vrops", "{\"port\":443}", session).status());
        assertEquals(200, call("PUT", "/api/v1/vrops", good, session).status());
        // A changed username alone fails the stub's credential check, gives 400, and leaves the
        // stored username as it was.
        assertEquals(400, call("PATCH", "/api/v1/vrops", "{\"username\":\"other\"}", session).status());
        assertEquals(TlsServer.USER, json(call("GET", "/api/v1/vrops", null, session)).get("username").asText());
        Result updated = call("PATCH", "/api/v1/vrops", "{\"hostname\":\"127.0.0.1\"}", session);
        assertEquals(200, updated.status());
        assertEquals("127.0.0.1", json(call("GET", "/api/v1/vrops", null, session)).get("hostname").asText());
        // Clears the stored integration for the next test; the status is not checked.
        call("DELETE", "/api/v1/vrops", null, session);
    }

    @Test
    public void testConnectionNeedsTheWholeAccount() {
        assertEquals("Test Successful.\n Info: Connected to Operations 8.10.",
            Helpers.contentAsString(call("POST", "/api/v1/vrops/testconnection", good, session)));
        // A body with only the hostname gives 400, with FIELD_REQUIRED reported for password.
        Result missing = call("POST", "/api/v1/vrops/testconnection", "{\"hostname\":\"localhost\"}", session);
        assertEquals(400, missing.status());
        assertEquals("FIELD_REQUIRED", json(missing).get("errorDetails").get("password").asText());
    }
}
