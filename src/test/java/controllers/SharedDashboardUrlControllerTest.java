/*
 * Drives the shared dashboard URL API as the local admin, whose session id and user id come from
 * one sign-in. It covers the full create, list, read, update and delete cycle, request validation,
 * and the refusal of calls without a session.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class SharedDashboardUrlControllerTest extends ApiTest {
    private static final String BASE = "/api/v1/sharedDashboardUrl";
    private static String session;
    private static String adminId;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        // Signs in through the sessions endpoint so that the response also gives the user id
        // checked as owner below.
        JsonNode signedIn = json(call("POST", "/api/v1/sessions",
            "{\"username\":\"" + ADMIN + "\",\"password\":\"" + PASSWORD + "\",\"provider\":\"Local\"}", null));
        session = signedIn.get("sessionId").asText();
        adminId = signedIn.get("userId").asText();
    }

    @Test
    public void createListReadUpdateDelete() {
        Result created = call("POST", BASE, "{\"url\":\"/dashboard/ops\",\"name\":\"Ops\"}", session);
        assertEquals(200, created.status());
        String shortName = json(created).get("shortName").asText();
        // With no ownerId given, the owner is the signed-in user.
        assertEquals(adminId, json(created).get("ownerId").asText());

        assertEquals(shortName, json(call("GET", BASE, null, session)).get(0).get("shortName").asText());
        // /all lists every shared URL; exactly one is expected, the one just created.
        assertEquals(1, json(call("GET", BASE + "/all", null, session)).size());
        assertEquals("Ops", json(call("GET", BASE + "/" + shortName, null, session)).get("name").asText());

        // The update sends only name; url is kept.
        Result updated = call("PUT", BASE + "/" + shortName, "{\"name\":\"Operations\"}", session);
        assertEquals(200, updated.status());
        assertEquals("Operations", json(updated).get("name").asText());
        assertEquals("/dashboard/ops", json(updated).get("url").asText());

        assertEquals(200, call("DELETE", BASE + "/" + shortName, null, session).status());
        // After deletion, both a read and a second delete give 404.
        assertEquals(404, call("GET", BASE + "/" + shortName, null, session).status());
        assertEquals(404, call("DELETE", BASE + "/" + shortName, null, session).status());
    }

    @Test
    public void aUrlIsRequiredAndTheOwnerMustBeAUser() {
        Result missing = call("POST", BASE, "{\"name\":\"x\"}", session);
        assertEquals(400, missing.status());
        // errorDetails maps each failing field to its error code.
        assertEquals("FIELD_REQUIRED", json(missing).get("errorDetails").get("url").asText());
        // A random UUID as ownerId matches no user and is refused.
        assertEquals(400, call("POST", BASE, "{\"url\":\"/d\",\"ownerId\":\"" + UUID.randomUUID() + "\"}", session).status());
    }

    @Test
    public void aSessionIsRequired() {
        assertEquals(401, call("GET", BASE, null, null).status());
    }
}
