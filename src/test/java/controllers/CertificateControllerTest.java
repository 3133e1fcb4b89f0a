/*
 * Checks the certificate upload endpoint and the force-SSL switch through ApiTest's helpers, with
 * PEM bodies built by TlsServer.pem. The SSL test turns the switch on and back off within itself,
 * since all tests share one deployment and later plain requests would otherwise be refused.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class CertificateControllerTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void setUp() throws Exception {
        // Called before deploy, so it is already in effect when the node is deployed.
        TlsServer.useTempDataDir();
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void uploadedCertificateReplacesTheSelfSignedOne() throws Exception {
        JsonNode initial = json(call("GET", "/api/v1/certificate", null, session));
        // Before any upload the certificate's subject equals its issuer, which marks it as
        // self-signed.
        assertEquals(initial.get(0).get("subject").asText(), initial.get(0).get("issuer").asText());

        Result uploaded = call("POST", "/api/v1/certificate", TlsServer.pem("custom.test", true), session);
        assertEquals(201, uploaded.status());
        assertEquals("Custom certificate successfully uploaded", Helpers.contentAsString(uploaded));
        // The listing must now show the uploaded certificate's subject as its first entry.
        assertEquals("CN=custom.test", json(call("GET", "/api/v1/certificate", null, session)).get(0).get("subject").asText());
    }

    @Test
    public void aBadFileIsRefused() throws Exception {
        // An empty body is refused with this plain-text message.
        assertEquals("Invalid certificate file", Helpers.contentAsString(call("POST", "/api/v1/certificate", "", session)));
        assertEquals(400, call("POST", "/api/v1/certificate", TlsServer.pem("nokey.test", false), session).status());
        // The key of one pair with the certificate of another.
        String one = TlsServer.pem("a.test", true);
        String other = TlsServer.pem("b.test", true);
        // indexOf on the BEGIN CERTIFICATE marker splits each PEM; the part of one before the
        // marker is joined to the marker and everything after it from the other.
        String mixed = one.substring(0, one.indexOf("-----BEGIN CERTIFICATE")) + other.substring(other.indexOf("-----BEGIN CERTIFICATE"));
        Result refused = call("POST", "/api/v1/certificate", mixed, session);
        assertEquals(400, refused.status());
        // The message names the mismatch, not just a parse failure.
        assertTrue(json(refused).get("errorMessage").asText().contains("does not belong"));
    }

    @Test
    public void sslOnlyRefusesRemoteRequestsOnOtherPorts() {
        // Malformed JSON and a body without forceSsl are both refused with 400.
        assertEquals(400, call("PUT", "/api/v1/ssl/force", "{forceSsl", session).status());
        assertEquals(400, call("PUT", "/api/v1/ssl/force", "{}", session).status());
        Result on = call("PUT", "/api/v1/ssl/force", "{\"forceSsl\":true}", session);
        assertEquals("{\"success\":true}", Helpers.contentAsString(on));
        // route is used directly because call cannot set a remote address; this request has no
        // session, yet the SSL check answers 403 with its message.
        Result remote = route(Helpers.fakeRequest("GET", "/api/v1/version").remoteAddress("192.0.2.7"));
        assertEquals(403, remote.status());
        assertEquals("Only SSL connections are allowed", Helpers.contentAsString(remote));
        // A Host header naming port 443 does not count as SSL; only the request's secure flag lets
        // it through.
        assertEquals(403, route(Helpers.fakeRequest("GET", "/api/v1/version").remoteAddress("192.0.2.7").host("li.example:443")).status());
        assertEquals(200, route(Helpers.fakeRequest("GET", "/api/v1/version").remoteAddress("192.0.2.7").secure(true)
            .header("Authorization", "Bearer " + session)).status());
        // Turns the switch off again, after which the same plain remote request succeeds.
        assertEquals(200, call("PUT", "/api/v1/ssl/force", "{\"forceSsl\":false}", session).status());
        assertEquals(200, route(Helpers.fakeRequest("GET", "/api/v1/version").remoteAddress("192.0.2.7")
            .header("Authorization", "Bearer " + session)).status());
    }
}
