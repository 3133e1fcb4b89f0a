/*
 * Checks the trusted-certificate API: adding a PEM certificate, finding it in the v1 certificate
 * list by its subject, reading and deleting it by thumbprint, and fetching a certificate straight
 * from a TLS host. Bad bodies, an unreachable host and a session limited to viewing are each
 * refused with their own status.
 */
package controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sun.net.httpserver.HttpsServer;

import controllers.ApiTest;
import controllers.TlsServer;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class TrustedCertificatesControllerTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before deploy so the deployment starts with it already in effect.
        TlsServer.useTempDataDir();
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void trustedCertificateIsListedReadAndDeleted() throws Exception {
        // Built through Jackson so the PEM text is escaped properly inside the JSON string.
        String body = JsonNodeFactory.instance.objectNode().put("certificate", TlsServer.pem("ca.test", false)).toString();
        Result added = call("POST", "/api/v2/trusted-certificates", body, session);
        assertEquals(201, added.status());
        // This route answers plain text, not JSON.
        assertEquals("Certificate successfully added into truststore", Helpers.contentAsString(added));
        String thumbprint = null;
        // Keeps the thumbprint of the last entry with subject CN=ca.test; it stays null if none is
        // listed.
        for (JsonNode cert : json(call("GET", "/api/v1/certificates", null, session))) {
            thumbprint = cert.get("subject").asText().equals("CN=ca.test") ? cert.get("thumbprint").asText() : thumbprint;
        }
        assertEquals("CN=ca.test", json(call("GET", "/api/v1/certificates/" + thumbprint, null, session)).get("subject").asText());
        assertEquals(200, call("DELETE", "/api/v1/certificates/" + thumbprint, null, session).status());
        // After deletion the thumbprint reads as 404.
        assertEquals(404, call("GET", "/api/v1/certificates/" + thumbprint, null, session).status());
    }

    @Test
    public void onlyPemCertificatesAreTrusted() {
        // Text that is not a PEM certificate is refused.
        assertEquals(400, call("POST", "/api/v2/trusted-certificates", "{\"certificate\":\"junk\"}", session).status());
        assertEquals("FIELD_REQUIRED", json(call("POST", "/api/v2/trusted-certificates", "{}", session))
            .get("errorDetails").get("certificate").asText());
    }

    @Test
    public void hostCertificateIsFetchedFromTheHost() throws Exception {
        // A local TLS server whose certificate the host route fetches; the finally block stops it
        // even when an assertion fails.
        HttpsServer server = TlsServer.start(exchange -> "{}");
        try {
            int port = server.getAddress().getPort();
            assertEquals(200, call("POST", "/api/v2/trusted-certificates/host",
                "{\"hostname\":\"localhost\",\"port\":" + port + ",\"certificateProvider\":\"vsphere\"}", session).status());
            // The fetched certificate is the server's own, whose subject is CN=localhost.
            assertTrue(json(call("GET", "/api/v1/certificates", null, session)).toString().contains("\"CN=localhost\""));
        } finally {
            server.stop(0);
        }
        // Nothing answers on port 1, so the fetch fails upstream and is answered 502.
        assertEquals(502, call("POST", "/api/v2/trusted-certificates/host", "{\"hostname\":\"localhost\",\"port\":1}", session).status());
        // A request without a port is refused.
        assertEquals(400, call("POST", "/api/v2/trusted-certificates/host", "{\"hostname\":\"localhost\"}", session).status());
        // A session from signInWith with CERTIFICATES and VIEW may look but not add, so it gets
        // 403.
        assertEquals(403, call("POST", "/api/v2/trusted-certificates/host", "{\"hostname\":\"localhost\",\"port\":1}",
            signInWith(session, "CERTIFICATES", "VIEW")).status());
    }
}
