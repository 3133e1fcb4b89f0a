/*
 * Tests the /api/v1/vsphere endpoints against a local HTTPS stub that lists two hosts, esx1
 * connected and esx2 with no connection state, and answers 401 to other paths or credentials.
 * setUp first checks that an untrusted certificate gives status 495 naming the host. It then
 * trusts the stub's certificate and adds an integration named localhost that every test shares. vs
 * adds the API prefix and the shared session, and body builds a full account for a host name with
 * the stub's port and credentials.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.loginsight.api.providers.certificate.TrustStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class VSphereControllerTest extends ApiTest {
    private static String session;
    private static HttpsServer vcenter;

    @BeforeClass
    public static void setUp() throws Exception {
        TlsServer.useTempDataDir();
        deploy();
        session = signIn(ADMIN, PASSWORD);
        vcenter = TlsServer.start(exchange -> exchange.getRequestURI().getPath().equals("/api/vcenter/host")
            ? "[{\"host\":\"host-1\",\"name\":\"esx1\",\"connection_state\":\"CONNECTED\"},{\"host\":\"host-2\",\"name\":\"esx2\"}]" : null);
        // The certificate is untrusted until the administrator accepts it.
        Result untrusted = vs("POST", "/testconnection", body("localhost"));
        assertEquals(495, untrusted.status());
        assertEquals("localhost", json(untrusted).get("errorDetails").get("hostname").asText());
        // Trusting the first certificate of the chain the stub presents lets the same body now be
        // added with 201.
        TrustStore.add(TrustStore.fetchChain("localhost", vcenter.getAddress().getPort())[0]);
        assertEquals(201, vs("POST", "", body("localhost")).status());
    }

    @AfterClass
    public static void tearDown() {
        // Delay 0 stops the stub at once after all tests.
        vcenter.stop(0);
    }

    private static Result vs(String method, String path, String body) {
        return call(method, "/api/v1/vsphere" + path, body, session);
    }

    private static String body(String host) {
        return "{\"hostname\":\"" + host + "\",\"port\":" + vcenter.getAddress().getPort()
            + ",\"username\":\"" + TlsServer.USER + "\",\"password\":\"" + TlsServer.PASSWORD + "\"}";
    }

    @Test
    public void addedIntegrationIsListedWithoutItsPassword() {
        assertEquals("localhost", json(vs("GET", "", null)).get(0).get("hostname").asText());
        assertFalse(json(vs("GET", "/localhost", null)).has("password"));
        // A duplicate hostname gives 409, a body without a password reports FIELD_REQUIRED, and an
        // unknown hostname gives 404.
        assertEquals(409, vs("POST", "", body("localhost")).status());
        assertEquals("FIELD_REQUIRED", json(vs("POST", "", "{\"hostname\":\"x\"}")).get("errorDetails").get("password").asText());
        assertEquals(404, vs("GET", "/nowhere", null).status());
    }

    @Test
    public void testConnectionAndUpdateSignInToVCenter() {
        // The count 2 comes from the two entries in the stub's host list.
        assertEquals("Test Successful.\n Info: 2 ESXi hosts found.", Helpers.contentAsString(vs("POST", "/testconnection", body("localhost"))));
        // A wrong password makes the stub answer 401, which the connection test reports as 400.
        assertEquals(400, vs("POST", "/testconnection", body("localhost").replace(TlsServer.PASSWORD, "no")).status());
        // Updates are checked against the stub too: a wrong password gives 400, while a matching
        // username succeeds and reports the same host count.
        assertEquals(400, vs("PUT", "/localhost", "{\"password\":\"nope\"}").status());
        assertEquals("Successfully updated vCenter Server integration configuration for localhost\n Info: 2 ESXi hosts found.",
            Helpers.contentAsString(vs("PUT", "/localhost", "{\"username\":\"" + TlsServer.USER + "\"}")));
    }

    @Test
    public void esxiHostsAreConfiguredOneOrAllAndDeleteWarnsWhenTheyStay() {
        assertEquals(2, json(vs("GET", "/localhost/hosts", null)).size());
        // Hosts are addressed by name, esx1, not by the stub's host id.
        assertEquals("tcp", json(vs("PUT", "/localhost/hosts/esx1", "{\"protocol\":\"tcp\"}")).get("protocol").asText());
        // connectionState carries the stub's connection_state for that host.
        assertEquals("CONNECTED", json(vs("GET", "/localhost/hosts/esx1", null)).get("connectionState").asText());
        assertEquals(404, vs("GET", "/localhost/hosts/esx9", null).status());
        // An unknown protocol is refused for the bulk update.
        assertEquals(400, vs("PUT", "/localhost/hosts", "{\"protocol\":\"smoke\"}").status());

        // A second name for the same vCenter, removed without touching its hosts.
        vs("POST", "", body("127.0.0.1"));
        // An empty body applies to every host; esx2, which no call set to tcp, reports udp.
        JsonNode all = json(vs("PUT", "/127.0.0.1/hosts", "{}"));
        assertEquals("udp", all.get(1).get("protocol").asText());
        // removeEsxiHostsConfiguration=false keeps the hosts as they are, so the message warns
        // that both still forward logs; a second delete then gives 404.
        assertEquals("Successfully removed vCenter Server integration configuration for 127.0.0.1\n Warning: 2 ESXi hosts"
            + " still forward their logs to this server.", Helpers.contentAsString(vs("DELETE", "/127.0.0.1?removeEsxiHostsConfiguration=false", null)));
        assertEquals(404, vs("DELETE", "/127.0.0.1", null).status());
    }
}
