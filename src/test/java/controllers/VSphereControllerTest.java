package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    private static String vc;

    @BeforeClass
    public static void setUp() throws Exception {
        TlsServer.useTempDataDir();
        deploy();
        session = signIn(ADMIN, PASSWORD);
        vcenter = TlsServer.start(exchange -> exchange.getRequestURI().getPath().equals("/api/vcenter/host")
            ? "[{\"host\":\"host-1\",\"name\":\"esx1\",\"connection_state\":\"CONNECTED\"},{\"host\":\"host-2\",\"name\":\"esx2\"}]" : null);
        // The certificate is untrusted until the administrator accepts it.
        Result untrusted = call("POST", "/api/v1/vsphere/testconnection", body("localhost"), session);
        assertEquals(495, untrusted.status());
        assertEquals("localhost", json(untrusted).get("errorDetails").get("hostname").asText());
        TrustStore.add(TrustStore.fetchChain("localhost", vcenter.getAddress().getPort())[0]);
        vc = "localhost";
        assertEquals(201, call("POST", "/api/v1/vsphere", body(vc), session).status());
    }

    @AfterClass
    public static void tearDown() {
        vcenter.stop(0);
    }

    private static String body(String host) {
        return "{\"hostname\":\"" + host + "\",\"port\":" + vcenter.getAddress().getPort()
            + ",\"username\":\"" + TlsServer.USER + "\",\"password\":\"" + TlsServer.PASSWORD + "\"}";
    }

    @Test
    public void addedIntegrationIsListedWithoutItsPassword() {
        JsonNode list = json(call("GET", "/api/v1/vsphere", null, session));
        assertEquals(vc, list.get(0).get("hostname").asText());
        JsonNode one = json(call("GET", "/api/v1/vsphere/" + vc, null, session));
        assertEquals(TlsServer.USER, one.get("username").asText());
        assertTrue(!one.has("password"));
        assertEquals(409, call("POST", "/api/v1/vsphere", body(vc), session).status());
        Result missing = call("POST", "/api/v1/vsphere", "{\"hostname\":\"x\"}", session);
        assertEquals(400, missing.status());
        assertEquals("FIELD_REQUIRED", json(missing).get("errorDetails").get("password").asText());
        assertEquals(404, call("GET", "/api/v1/vsphere/nowhere", null, session).status());
    }

    @Test
    public void testConnectionSignsInToVCenter() {
        Result ok = call("POST", "/api/v1/vsphere/testconnection", body(vc), session);
        assertEquals(200, ok.status());
        assertEquals("Test Successful.\n Info: 2 ESXi hosts found.", Helpers.contentAsString(ok));
        String wrong = body(vc).replace(TlsServer.PASSWORD, "nope");
        assertEquals(400, call("POST", "/api/v1/vsphere/testconnection", wrong, session).status());
    }

    @Test
    public void updateChecksTheNewAccount() {
        assertEquals(400, call("PUT", "/api/v1/vsphere/" + vc, "{\"password\":\"nope\"}", session).status());
        Result ok = call("PUT", "/api/v1/vsphere/" + vc, "{\"username\":\"" + TlsServer.USER + "\"}", session);
        assertEquals(200, ok.status());
        assertTrue(Helpers.contentAsString(ok).startsWith("Successfully updated vCenter Server integration configuration for " + vc));
    }

    @Test
    public void esxiHostsAreConfiguredOneOrAllAndDeleteWarnsWhenTheyStay() {
        assertEquals(2, json(call("GET", "/api/v1/vsphere/" + vc + "/hosts", null, session)).size());
        JsonNode one = json(call("PUT", "/api/v1/vsphere/" + vc + "/hosts/esx1", "{\"configure\":true,\"protocol\":\"tcp\"}", session));
        assertEquals("tcp", one.get("protocol").asText());
        assertEquals("CONNECTED", json(call("GET", "/api/v1/vsphere/" + vc + "/hosts/esx1", null, session)).get("connectionState").asText());
        assertEquals(404, call("GET", "/api/v1/vsphere/" + vc + "/hosts/esx9", null, session).status());
        assertEquals(400, call("PUT", "/api/v1/vsphere/" + vc + "/hosts", "{\"protocol\":\"smoke\"}", session).status());
        JsonNode all = json(call("PUT", "/api/v1/vsphere/" + vc + "/hosts", "{\"configure\":true}", session));
        assertTrue(all.get(1).get("configured").asBoolean());

        // A second name for the same vCenter, removed without touching its hosts.
        assertEquals(201, call("POST", "/api/v1/vsphere", body("127.0.0.1"), session).status());
        call("PUT", "/api/v1/vsphere/127.0.0.1/hosts", "{}", session);
        Result kept = call("DELETE", "/api/v1/vsphere/127.0.0.1?removeEsxiHostsConfiguration=false", null, session);
        assertEquals("Successfully removed vCenter Server integration configuration for 127.0.0.1"
            + "\n Warning: 2 ESXi hosts still forward their logs to this server.", Helpers.contentAsString(kept));
        assertEquals(404, call("DELETE", "/api/v1/vsphere/127.0.0.1", null, session).status());
    }
}
