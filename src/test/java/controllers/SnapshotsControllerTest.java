/*
 * Tests a user's snapshot list, reached as users/self and as users/<admin id>, which name the same
 * list. create and labels record the order through creation, update, moves and deletes. Tests
 * clear the list at the end so that later runs start empty.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class SnapshotsControllerTest extends ApiTest {
    private static final String SELF = "/api/v1/users/self/snapshots";
    private static String session;
    /**
     * The admin's snapshots addressed by user id, which should hold the same list as SELF.
     */
    private static String byId;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        JsonNode signedIn = json(call("POST", "/api/v1/sessions",
            "{\"username\":\"" + ADMIN + "\",\"password\":\"" + PASSWORD + "\",\"provider\":\"Local\"}", null));
        session = signedIn.get("sessionId").asText();
        byId = "/api/v1/users/" + signedIn.get("userId").asText() + "/snapshots";
    }

    private static String create(String base, String label) {
        // The url is derived from the label, so tests can check it survives a label change.
        Result result = call("POST", base, "{\"snapshot\":{\"label\":\"" + label + "\",\"url\":\"/explorer?" + label + "\"}}", session);
        assertEquals(201, result.status());
        // Creation answers 201 with the new snapshot's id.
        return json(result).get("snapshot").get("id").asText();
    }

    /**
     * Joins the labels in list order, e.g. "ab" for snapshots labelled a then b.
     */
    private static String labels() {
        StringBuilder labels = new StringBuilder();
        json(call("GET", SELF, null, session)).get("snapshots").forEach(s -> labels.append(s.get("label").asText()));
        return labels.toString();
    }

    @Test
    public void createUpdateMoveAndDelete() {
        String a = create(SELF, "a");
        String b = create(byId, "b");
        // A snapshot created through byId shows up in the self list, after the one created first.
        assertEquals("ab", labels());

        Result updated = call("PATCH", SELF + "/" + a, "{\"snapshot\":{\"label\":\"c\"}}", session);
        assertEquals(200, updated.status());
        // The patch sends only a label, so the url stays "/explorer?a".
        assertEquals("/explorer?a", json(updated).get("snapshot").get("url").asText());
        // Moving b to index 0 puts it before c, giving "bc".
        assertEquals(200, call("PUT", byId + "/" + b + "/position", "{\"index\":0}", session).status());
        assertEquals("bc", labels());

        assertEquals(200, call("DELETE", SELF + "/" + b, null, session).status());
        assertEquals("c", labels());
        // A snapshot deleted through SELF is also gone through byId.
        assertEquals(404, call("DELETE", byId + "/" + b, null, session).status());
        // DELETE on the list path removes every snapshot.
        assertEquals(200, call("DELETE", byId, null, session).status());
        assertEquals("", labels());
    }

    @Test
    public void aSnapshotWithoutUrlIsRefused() {
        assertEquals(400, call("POST", SELF, "{\"snapshot\":{\"label\":\"x\"}}", session).status());
    }

    @Test
    public void unknownSnapshotsUsersAndPositionsAreRefused() {
        String id = create(SELF, "p");
        // An index past the end of the list is refused with 400, while an unknown snapshot id
        // gives 404.
        assertEquals(400, call("PUT", SELF + "/" + id + "/position", "{\"index\":5}", session).status());
        assertEquals(404, call("PUT", SELF + "/" + UUID.randomUUID() + "/position", "{\"index\":0}", session).status());
        assertEquals(404, call("PATCH", SELF + "/" + UUID.randomUUID(), "{\"snapshot\":{}}", session).status());
        assertEquals(404, call("GET", "/api/v1/users/" + UUID.randomUUID() + "/snapshots", null, session).status());
        // Clears the list so the created snapshot does not affect other tests.
        assertEquals(200, call("DELETE", SELF, null, session).status());
    }
}
