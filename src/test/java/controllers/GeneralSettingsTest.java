/*
 * Checks three settings areas through the API with one shared admin session: the
 * retention-threshold notification config, phone-home participation and interval, and the
 * production checks with their results.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

import play.test.Helpers;

/** Retention threshold, phone home and production checks. */
public class GeneralSettingsTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void theRetentionThresholdChangesOnlyTheFieldsGiven() {
        String uri = "/api/v1/notification/config/retention-threshold";
        // Only dataInterval and intervalUnit are sent, yet sendNotification still reads true, so
        // the fields left out keep their values. An unknown unit such as YEARS gets 400.
        assertEquals(200, call("PUT", uri, "{\"dataInterval\":3,\"intervalUnit\":\"DAYS\"}", session).status());
        JsonNode config = json(call("GET", uri, null, session));
        assertEquals(3, config.get("dataInterval").asInt());
        assertTrue(config.get("sendNotification").asBoolean());
        assertEquals(400, call("PUT", uri, "{\"intervalUnit\":\"YEARS\"}", session).status());
    }

    @Test
    public void phoneHomeParticipationAndIntervalChange() {
        assertEquals(200, call("PUT", "/api/v1/ceip", "{\"enabled\":true}", session).status());
        assertTrue(json(call("GET", "/api/v1/ceip", null, session)).get("enabled").asBoolean());
        // Both PUTs reject input they cannot use: an empty body with no enabled flag, and an
        // interval of 0 hours.
        assertEquals(400, call("PUT", "/api/v1/ceip", "{}", session).status());
        assertEquals(200, call("PUT", "/api/v2/ceip/interval", "{\"intervalHours\":12}", session).status());
        assertEquals(12, json(call("GET", "/api/v2/ceip/interval", null, session)).get("intervalHours").asInt());
        assertEquals(400, call("PUT", "/api/v2/ceip/interval", "{\"intervalHours\":0}", session).status());
    }

    @Test
    public void productionChecksRunOnThisNode() {
        JsonNode names = json(call("GET", "/api/v1/diag/checks", null, session));
        JsonNode results = json(call("GET", "/api/v1/diag/results", null, session)).get("checks");
        // Every listed check has one result. The first is cluster-membership, green on this node,
        // and the summary is exactly one of two strings.
        assertEquals(names.size(), results.size());
        assertEquals("cluster-membership", results.get(0).get("name").asText());
        assertEquals("green", results.get(0).get("status").asText());
        String summary = Helpers.contentAsString(call("GET", "/api/v1/diag/results/summary", null, session));
        assertTrue(summary.equals("OK") || summary.equals("NOT OK"));
    }
}
