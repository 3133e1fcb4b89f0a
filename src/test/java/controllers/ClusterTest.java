/*
 * Covers the cluster API: virtual IPs, membership nodes, internal cluster actions and routes, and
 * licence keys, all through ApiTest's helpers with the admin session stored at class setup. Tests
 * share one deployment, so VIPs added in one test remain for the others; each test uses addresses
 * of its own so the conflict checks do not clash. vipUsageNamesTheSectionsThatNameIt also installs
 * a config section through ConfigReader's static setter, which stays in place for the rest of the
 * class.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.config.ConfigReader;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class ClusterTest extends ApiTest {
    /**
     * Admin session id, set once in deployAndSignIn.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /**
     * Asserts the 200 at once, so a failed add stops the test here, and gives back the parsed
     * response, whose uuid the callers use.
     */
    private static JsonNode addVip(String ip, String fqdn) {
        Result result = call("POST", "/api/v1/cluster/vips", "{\"ipAddress\":\"" + ip + "\",\"fqdn\":\"" + fqdn + "\"}", session);
        assertEquals(200, result.status());
        return json(result);
    }

    @Test
    public void vipsAreAddedReadEditedAndDeleted() {
        String uuid = addVip("10.0.0.50", "vip.example.com").get("uuid").asText();
        assertEquals("10.0.0.50", json(call("GET", "/api/v1/cluster/vips/" + uuid, null, session)).get("ipAddress").asText());
        // The PUT sends only fqdn; the read below checks that ipAddress keeps its old value, so an
        // update changes just the fields it names.
        assertEquals(200, call("PUT", "/api/v1/cluster/vips/" + uuid, "{\"fqdn\":\"other.example.com\"}", session).status());
        JsonNode vip = json(call("GET", "/api/v1/cluster/vips/" + uuid, null, session));
        assertEquals("other.example.com", vip.get("fqdn").asText());
        assertEquals("10.0.0.50", vip.get("ipAddress").asText());
        // The list wraps its entries in a vips field; findValuesAsText collects every uuid under
        // it.
        assertTrue(json(call("GET", "/api/v1/cluster/vips", null, session)).get("vips").findValuesAsText("uuid").contains(uuid));
        assertEquals(200, call("DELETE", "/api/v1/cluster/vips/" + uuid, null, session).status());
        assertEquals(404, call("GET", "/api/v1/cluster/vips/" + uuid, null, session).status());
    }

    @Test
    public void vipsTakeOnlyAFreeAddressLiteral() {
        // A host name in ipAddress is out of range: only an address literal is accepted.
        Result bad = call("POST", "/api/v1/cluster/vips", "{\"ipAddress\":\"vip.example.com\"}", session);
        assertEquals(400, bad.status());
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", json(bad).get("errorDetails").get("ipAddress").asText());
        // An empty body, with no address, is refused.
        assertEquals(400, call("POST", "/api/v1/cluster/vips", "{}", session).status());
        // Both an IPv6 and an IPv4 literal are accepted; the two are kept to test conflicts below.
        String uuid = addVip("fd00::7", "v6.example.com").get("uuid").asText();
        addVip("10.0.0.51", "b.example.com");
        // Adding an address another VIP holds gives 409, and so does moving a VIP onto such an
        // address.
        assertEquals(409, call("POST", "/api/v1/cluster/vips", "{\"ipAddress\":\"fd00::7\"}", session).status());
        assertEquals(409, call("PUT", "/api/v1/cluster/vips/" + uuid, "{\"ipAddress\":\"10.0.0.51\"}", session).status());
        // A PUT with no field to change is refused with 400.
        assertEquals(400, call("PUT", "/api/v1/cluster/vips/" + uuid, "{}", session).status());
        // Without a session the list answers 401.
        assertEquals(401, call("GET", "/api/v1/cluster/vips", null, null).status());
    }

    @Test
    public void vipUsageNamesTheSectionsThatNameIt() throws Exception {
        // readConfigSections gives a list of parsed sections, and get(0) installs the only one,
        // whose hostName is used.example.com.
        ConfigReader.setConfigSection(ConfigReader.readConfigSections(
            "<config><LogUiConfig><hostName>used.example.com</hostName></LogUiConfig></config>").get(0));
        String used = addVip("10.0.0.60", "used.example.com").get("uuid").asText();
        String unused = addVip("10.0.0.6", "example.com").get("uuid").asText();
        assertEquals("LogUiConfig", json(call("GET", "/api/v1/cluster/vips/usage/" + used, null, session)).get("dependencies").get(0).asText());
        assertEquals(0, json(call("GET", "/api/v1/cluster/vips/usage/" + unused, null, session)).get("dependencies").size());
        // An unknown uuid gives 404 rather than an empty list.
        assertEquals(404, call("GET", "/api/v1/cluster/vips/usage/nope", null, session).status());
    }

    @Test
    public void nodesOfTheMembershipAreListedAndManaged() {
        // Approves a worker with token w1; the nodes list then holds two entries.
        call("POST", "/api/v1/deployment/approve", "{\"workerAddress\":\"10.0.0.9\",\"workerToken\":\"w1\"}", session);
        JsonNode nodes = json(call("GET", "/api/v1/cluster/nodes", null, session)).get("nodes");
        assertEquals(2, nodes.size());
        // The first node is the deployed one, role STANDALONE; its token is kept to try deleting
        // it below.
        String master = nodes.get(0).get("token").asText();
        assertEquals("STANDALONE", nodes.get(0).get("role").asText());

        // Maintenance mode is set by POST and cleared by DELETE on the same path; the restart
        // action afterwards must leave it off and set restartRequested above zero.
        assertEquals(200, call("POST", "/api/v1/cluster/nodes/w1/maintenance", null, session).status());
        assertTrue(json(call("GET", "/api/v1/cluster/nodes/w1", null, session)).get("maintenanceMode").asBoolean());
        assertEquals(200, call("DELETE", "/api/v1/cluster/nodes/w1/maintenance", null, session).status());
        assertEquals(200, call("PATCH", "/api/v1/cluster/nodes/w1", "{\"action\":\"restart\"}", session).status());
        JsonNode worker = json(call("GET", "/api/v1/cluster/nodes/w1", null, session));
        assertEquals(false, worker.get("maintenanceMode").asBoolean());
        assertTrue(worker.get("restartRequested").asLong() > 0);

        // An unknown action gives 400 with the general FIELD_ERROR code.
        Result unknown = call("PATCH", "/api/v1/cluster/nodes/w1", "{\"action\":\"explode\"}", session);
        assertEquals(400, unknown.status());
        assertEquals("FIELD_ERROR", json(unknown).get("errorCode").asText());
        // The deployed node cannot be removed (409) while the worker can; after that every w1
        // route answers 404, maintenance included.
        assertEquals(409, call("DELETE", "/api/v1/cluster/nodes/" + master, null, session).status());
        assertEquals(200, call("DELETE", "/api/v1/cluster/nodes/w1", null, session).status());
        assertEquals(404, call("GET", "/api/v1/cluster/nodes/w1", null, session).status());
        assertEquals(404, call("POST", "/api/v1/cluster/nodes/w1/maintenance", null, session).status());
    }

    @Test
    public void internalClusterActionChecksAndRestartsANode() {
        // Token of the first listed node, the deployed one.
        String master = json(call("GET", "/api/v1/cluster/nodes", null, session)).get("nodes").get(0).get("token").asText();
        // CHECK_NODE answers with the node's details, here its role.
        Result check = call("POST", "/api/v1/internal/cluster/action", "{\"action\":\"CHECK_NODE\",\"token\":\"" + master + "\"}", session);
        assertEquals(200, check.status());
        assertEquals("STANDALONE", json(check).get("role").asText());
        assertEquals(200, call("POST", "/api/v1/internal/cluster/action", "{\"action\":\"RESTART\",\"token\":\"" + master + "\"}", session).status());
        // An unknown action and a missing token are reported together in errorDetails, one entry
        // per field.
        Result bad = call("POST", "/api/v1/internal/cluster/action", "{\"action\":\"NOPE\"}", session);
        assertEquals(400, bad.status());
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", json(bad).get("errorDetails").get("action").asText());
        assertEquals("FIELD_REQUIRED", json(bad).get("errorDetails").get("token").asText());
    }

    @Test
    public void internalRoutesPingAndForceErrors() {
        // The ping and force-error routes answer without a session.
        assertEquals(200, call("GET", "/api/v1/internal/ping", null, null).status());
        // A numeric code gives that status, with a sample FIELD_REQUIRED detail on field1.
        Result forced = call("GET", "/api/v1/internal/force-error/404", null, null);
        assertEquals(404, forced.status());
        assertEquals("FIELD_REQUIRED", json(forced).get("errorDetails").get("field1").asText());
        // Named codes, given here once in upper and once in lower case, map to 400 and 500.
        assertEquals(400, call("GET", "/api/v1/internal/force-error/ALTERNATE_BAD_REQUEST", null, null).status());
        assertEquals(500, call("GET", "/api/v1/internal/force-error/alternate_internal_error", null, null).status());
        // The -auth variant needs a session: without one it answers 401 before the forced code,
        // with one it gives 409.
        assertEquals(401, call("GET", "/api/v1/internal/force-error-auth/409", null, null).status());
        assertEquals(409, call("GET", "/api/v1/internal/force-error-auth/409", null, session).status());
    }

    @Test
    public void licenceKeysAreRefusedAndTheSystemStaysUnlicensed() {
        // The key is refused with 400 and this fixed message.
        Result added = call("POST", "/api/v1/licenses", "{\"key\":\"AAAAA-BBBBB-CCCCC-DDDDD-EEEEE\"}", session);
        assertEquals(400, added.status());
        assertEquals("The licence server refused the key.", json(added).get("errorMessage").asText());
        assertEquals("FIELD_REQUIRED", json(call("POST", "/api/v1/licenses", "{}", session)).get("errorDetails").get("key").asText());
        // Deleting an id that was never added gives 404.
        assertEquals(404, call("DELETE", "/api/v1/licenses/" + java.util.UUID.randomUUID(), null, session).status());
        // With no key accepted the state stays UNLICENSED, with no licences and no capabilities.
        JsonNode state = json(call("GET", "/api/v1/licenses", null, session));
        assertEquals("UNLICENSED", state.get("licenseState").asText());
        assertEquals(0, state.get("licenses").size());
        JsonNode system = json(call("GET", "/api/v1/licenses/systemState", null, session));
        assertEquals(0, system.get("capabilities").size());
        assertEquals(401, call("GET", "/api/v1/licenses", null, null).status());
    }
}
