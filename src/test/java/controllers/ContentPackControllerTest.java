/*
 * Installs, reads, overwrites and removes content packs, and packs on the vropspacks endpoint,
 * through ApiTest's helpers with the admin session set at class setup. pack builds a pack with one
 * dashboard named Overview, one alert with the given name and one agent class, splicing the
 * namespace and alert name into the JSON unescaped.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

/** Content packs and vROps packs. Installs use the vendor namespace the controller exempts from the licence check. */
public class ContentPackControllerTest extends ApiTest {
    /**
     * Base path shared by the content pack routes.
     */
    private static final String PACKS = "/api/v1/content/contentpack";
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    private static String pack(String namespace, String alert) {
        // The icon field is what the install writes to a file, as the first test checks.
        return "{\"name\":\"Sample\",\"namespace\":\"" + namespace + "\",\"version\":\"1.0\",\"icon\":\"iVBORw0KGgo=\","
            + "\"dashboards\":[{\"name\":\"Overview\"}],\"alerts\":[{\"name\":\"" + alert + "\",\"query\":\"error\"}],"
            + "\"agentClasses\":[{\"name\":\"web\"}]}";
    }

    @Test
    public void installListReadAndUninstall() {
        String ns = "com.vmware.sample";
        // The icon is expected at contentpacks/<namespace>.png under the app.data.dir setting; the
        // test checks it appears on install and is gone after uninstall.
        File icon = new File(ConfigFactory.load().getString("app.data.dir"), "contentpacks/" + ns + ".png");
        Result installed = call("POST", PACKS, pack(ns, "Errors"), session);
        assertEquals(200, installed.status());
        // The response leaves out the icon and tags each agent class with the pack's namespace.
        assertFalse(json(installed).has("icon"));
        assertEquals(ns, json(installed).get("agentClasses").get(0).get("contentPackNamespace").asText());
        assertTrue(icon.isFile());

        assertEquals(ns, json(call("GET", PACKS, null, session)).get(0).get("namespace").asText());
        assertEquals("Sample", json(call("GET", PACKS + "/" + ns, null, session)).get("name").asText());
        assertEquals("Overview", json(call("GET", PACKS + "/" + ns + "/dashboards", null, session)).get(0).get("name").asText());
        // The dashboards listing across packs names each dashboard's pack namespace.
        assertEquals(ns, json(call("GET", PACKS + "/dashboards", null, session)).get(0).get("namespace").asText());

        // Reinstalling a namespace without overwrite gives 409 with the installed pack, whose
        // alert is still Errors; overwrite=true then replaces it.
        Result conflict = call("POST", PACKS, pack(ns, "Other"), session);
        assertEquals(409, conflict.status());
        assertEquals("Errors", json(conflict).get("alerts").get(0).get("name").asText());
        assertEquals(200, call("POST", PACKS + "?overwrite=true", pack(ns, "Other"), session).status());

        assertEquals(200, call("DELETE", PACKS + "/" + ns, null, session).status());
        assertEquals(404, call("GET", PACKS + "/" + ns, null, session).status());
        assertFalse(icon.exists());
        // Without a session the list answers 401.
        assertEquals(401, call("GET", PACKS, null, null).status());
    }

    @Test
    public void aPackOutsideTheVendorNamespaceIsRefusedAsUnlicensed() {
        // This namespace is not the exempt one, so the install fails the licence check with 403
        // and nothing is stored.
        Result result = call("POST", PACKS, pack("org.example.sample", "Errors"), session);
        assertEquals(403, result.status());
        assertTrue(Helpers.contentAsString(result).contains("license"));
        assertEquals(404, call("GET", PACKS + "/org.example.sample", null, session).status());
    }

    @Test
    public void anInvalidPackIsRefusedWithTheValidatorsMessage() {
        // The validator's message comes back as plain text; a namespace starting with a digit and
        // a dashboard with no fields are refused too.
        Result result = call("POST", PACKS, "{\"namespace\":\"com.vmware.x\"}", session);
        assertEquals(400, result.status());
        assertEquals("Content pack has no name", Helpers.contentAsString(result));
        assertEquals(400, call("POST", PACKS, "{\"name\":\"x\",\"namespace\":\"9.bad\"}", session).status());
        assertEquals(400, call("POST", PACKS, "{\"name\":\"x\",\"namespace\":\"com.vmware.x\",\"dashboards\":[{}]}", session).status());
    }

    /**
     * Counts the alerts in the caller's user content export.
     */
    private static int alertsOfTheCaller() {
        Result export = call("GET", "/api/v1/content/usercontent?namespace=com.example.mine", null, session);
        return json(export).get("alerts").size();
    }

    @Test
    public void vropsPacksInstallTheirAlertsForTheCallerAndRemoveThem() {
        String ns = "com.vmware.vrops";
        // installAlerts=true adds the pack's alert to the caller's own alerts, so it shows in the
        // export and in the alert list.
        assertEquals(200, call("POST", "/api/v1/vropspacks?installAlerts=true", pack(ns, "Errors"), session).status());
        assertEquals(1, alertsOfTheCaller());
        assertEquals("Errors", json(call("GET", "/api/v1/alerts", null, session)).get(0).get("name").asText());
        // Installing again with overwrite leaves one alert, not two.
        assertEquals(200, call("POST", "/api/v1/vropspacks?installAlerts=true&overwrite=true", pack(ns, "Errors"), session).status());
        assertEquals(1, alertsOfTheCaller());

        assertEquals(ns, json(call("GET", "/api/v1/vropspacks/" + ns, null, session)).get("namespace").asText());
        JsonNode list = json(call("GET", "/api/v1/vropspacks", null, session));
        // The overwrite did not add a second pack.
        assertEquals(1, list.size());

        // removeAlerts=true takes the alert away with the pack; a second delete finds nothing and
        // gives 404.
        assertEquals(200, call("DELETE", "/api/v1/vropspacks/" + ns + "?removeAlerts=true", null, session).status());
        assertEquals(0, alertsOfTheCaller());
        assertEquals(404, call("DELETE", "/api/v1/vropspacks/" + ns, null, session).status());
    }
}
