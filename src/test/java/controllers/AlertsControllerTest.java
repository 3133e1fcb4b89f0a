/*
 * Exercises the alert endpoints through ApiTest's call and json helpers, every request made as the
 * admin whose session the class setup stores before any test runs. Each test that needs an alert
 * creates its own through create, so no test reads another's data, though all share one
 * deployment.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class AlertsControllerTest extends ApiTest {
    /**
     * Admin session id, set once in deployAndSignIn and sent as the Bearer token by every request
     * in the class.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        // Must run before signing in, because the admin user that signIn uses is made by the
        // deployment.
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /**
     * Splices the name into the JSON unescaped, so it must hold no quotes or backslashes, and
     * gives back the id field of the create response.
     */
    private static String create(String name) {
        return json(call("POST", "/api/v1/alerts", "{\"name\":\"" + name + "\",\"query\":\"error\",\"hitCount\":5}",
            session)).get("id").asText();
    }

    @Test
    public void alertsAreCreatedListedReadLinkedAndDeleted() {
        String uri = "/api/v1/alerts/" + create("a1");
        // The new name must appear in both the caller's list and the /all list; findValuesAsText
        // searches every level, so the check does not depend on how entries are nested.
        assertTrue(json(call("GET", "/api/v1/alerts", null, session)).findValuesAsText("name").contains("a1"));
        assertTrue(json(call("GET", "/api/v1/alerts/all", null, session)).findValuesAsText("name").contains("a1"));
        assertEquals(5, json(call("GET", uri, null, session)).get("hitCount").asInt());
        String webhook = UUID.randomUUID().toString();
        // A random UUID keeps the webhook id unique, and the read below expects it as the first
        // array element.
        assertEquals(200, call("POST", uri + "/webhooks/" + webhook, null, session).status());
        assertEquals(webhook, json(call("GET", uri + "/webhooks", null, session)).get(0).asText());
        // After the delete the same URI must answer 404, showing the alert is really gone and not
        // just acknowledged.
        assertEquals(200, call("DELETE", uri, null, session).status());
        assertEquals(404, call("GET", uri, null, session).status());
    }

    @Test
    public void aDefinitionIsChecked() {
        // One body triggers two field errors at once: name is absent and hitOperator holds a value
        // outside the accepted set; errorDetails maps each field to its code.
        JsonNode missing = json(call("POST", "/api/v1/alerts", "{\"hitOperator\":\"ABOUT\"}", session));
        assertEquals("FIELD_REQUIRED", missing.get("errorDetails").get("name").asText());
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", missing.get("errorDetails").get("hitOperator").asText());
    }

    @Test
    public void historyRecordsArePagedNewestFirst() {
        String base = "/api/v1/alerts/" + create("h") + "/history";
        // Writes records at timestamps 100, 200 and 300 holding hits 1, 2 and 3.
        for (int t = 1; t <= 3; t++) {
            call("PUT", base + "/" + t * 100, "{\"hits\":" + t + "}", session);
        }
        // With fromTimestamp=250 and limit=2 the page holds the records at 200 and 100, newest
        // first; 300 falls outside it.
        JsonNode page = json(call("GET", base + "?limit=2&fromTimestamp=250", null, session));
        assertEquals(2, page.size());
        assertEquals(200, page.get(0).get("timestamp").asLong());
        assertEquals(3, json(call("GET", base + "/300", null, session)).get("hits").asInt());
        assertEquals(200, call("DELETE", base + "/300", null, session).status());
        assertEquals(404, call("GET", base + "/300", null, session).status());
        // A limit of zero is refused with 400 rather than giving an empty page.
        assertEquals(400, call("GET", base + "?limit=0", null, session).status());
    }
}
