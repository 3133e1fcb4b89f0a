/*
 * Ingests three events at fixed offsets from one timestamp taken at class load. The tests then
 * check paged queries, cancel tokens, the stored time range, per-value counts over two ranges, the
 * field list with its ETag, and statistics. Event a is at now - 2000, b at now - 1000 and c at
 * now; a and b carry app=x and c carries app=y, and the later assertions are worked out from these
 * values.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

/** Interactive queries, fields and statistics, over events ingested first. */
public class QueriesControllerTest extends ApiTest {
    private static String session;
    /**
     * Fixed once when the class loads, so assertions can compute exact timestamps from it.
     */
    private static long now = System.currentTimeMillis();

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // Sent with a null session and no status check; the later tests depend on these three
        // events being stored.
        call("POST", "/api/v1/events/ingest/a", "{\"events\":[{\"text\":\"a\",\"timestamp\":" + (now - 2000)
            + ",\"fields\":[{\"name\":\"app\",\"content\":\"x\"}]},{\"text\":\"b\",\"timestamp\":" + (now - 1000)
            + ",\"fields\":[{\"name\":\"app\",\"content\":\"x\"}]},{\"text\":\"c\",\"timestamp\":" + now
            + ",\"fields\":[{\"name\":\"app\",\"content\":\"y\"}]}]}", null);
    }

    @Test
    public void queryPagesThroughResultsByRoutingToken() {
        // With pageSize 2 the first page holds two of the three matches, newest first (c), so
        // complete is false and a routing token covers the rest.
        JsonNode first = json(call("POST", "/api/v1/queries", "{\"constraints\":\"app/EXISTS\",\"pageSize\":2}", session));
        assertEquals(3, first.get("totalCount").asInt());
        assertEquals("c", first.get("events").get(0).get("text").asText());
        assertFalse(first.get("complete").asBoolean());
        String token = first.get("routingToken").asText();
        // The token returns the remaining page, whose first event is a, the oldest, and marks the
        // query complete.
        JsonNode second = json(call("GET", "/api/v1/queries/" + token + "?timeout=1000", null, session));
        assertEquals("a", second.get("events").get(0).get("text").asText());
        assertTrue(second.get("complete").asBoolean());
        assertEquals(404, call("GET", "/api/v1/queries/unknown", null, session).status());
        // LIKE is not an accepted operator in constraints.
        assertEquals(400, call("POST", "/api/v1/queries", "{\"constraints\":\"app/LIKE x\"}", session).status());
    }

    @Test
    public void queriesAreListedAndCanceledByToken() {
        // A cancel token is fetched first and attached to the query so the query can be found in
        // the listing and cancelled.
        String cancel = json(call("GET", "/api/v1/queries/token/new", null, session)).get("cancelToken").asText();
        call("POST", "/api/v1/queries", "{\"cancelToken\":\"" + cancel + "\"}", session);
        // findValuesAsText collects cancelToken values at any depth of the listing.
        assertTrue(json(call("GET", "/api/v1/queries", null, session)).findValuesAsText("cancelToken").contains(cancel));
        assertEquals(200, call("DELETE", "/api/v1/queries/" + cancel, null, session).status());
        assertFalse(json(call("GET", "/api/v1/queries", null, session)).findValuesAsText("cancelToken").contains(cancel));
        // A second cancel finds nothing and answers 404.
        assertEquals(404, call("DELETE", "/api/v1/queries/" + cancel, null, session).status());
    }

    @Test
    public void timeRangeSpansTheStoredEvents() {
        JsonNode range = json(call("GET", "/api/v1/queries/all/timerange", null, session));
        // startTime is the oldest event (now - 2000) and endTime the newest (now).
        assertEquals(now - 2000, range.get("startTime").asLong());
        assertEquals(now, range.get("endTime").asLong());
    }

    @Test
    public void compareCountsEachValueInBothRanges() {
        // The first range is now-2000 to now and the second now to now+1. x counts 2 in the first
        // range and y counts 1 only in the second, so c at now counts only in the second: a
        // range's end is exclusive and its start inclusive.
        String body = "{\"field\":\"app\",\"firstStartTime\":" + (now - 2000) + ",\"firstEndTime\":" + now
            + ",\"secondStartTime\":" + now + ",\"secondEndTime\":" + (now + 1) + "}";
        JsonNode results = json(call("POST", "/api/v1/queries/compare", body, session));
        assertEquals("[{\"value\":\"x\",\"firstCount\":2,\"secondCount\":0},{\"value\":\"y\",\"firstCount\":0,\"secondCount\":1}]",
            results.get("results").toString());
        String token = results.get("routingToken").asText();
        // The routing token re-reads the same results until it is deleted.
        assertEquals(results.get("results"), json(call("GET", "/api/v1/queries/compare/" + token, null, session)).get("results"));
        assertEquals(200, call("DELETE", "/api/v1/queries/compare/" + token, null, session).status());
        assertEquals(404, call("GET", "/api/v1/queries/compare/" + token, null, session).status());
        // The compare endpoint has its own cancel-token route, which is expected to return a
        // non-empty token.
        assertNotEquals("", json(call("GET", "/api/v1/queries/compare/token", null, session)).get("cancelToken").asText());
        // A first range that ends before it starts is refused.
        assertEquals(400, call("POST", "/api/v1/queries/compare", "{\"firstStartTime\":2,\"firstEndTime\":1}", session).status());
    }

    @Test
    public void fieldsListStaticAndIngestedFieldsWithAnETag() {
        Result result = call("GET", "/api/v1/fields", null, session);
        JsonNode fields = json(result);
        // The ingested app field is listed first and marked builtin false.
        assertEquals("{\"name\":\"app\",\"builtin\":false}", fields.get(0).toString());
        // Built-in fields such as hostname are listed as well.
        assertTrue(fields.findValuesAsText("name").contains("hostname"));
        String etag = result.header("ETag").get();
        // Built with route directly so the If-None-Match header can be added; the matching ETag
        // gives 304.
        assertEquals(304, route(Helpers.fakeRequest("GET", "/api/v1/fields").header("Authorization", "Bearer " + session)
            .header("If-None-Match", etag)).status());
        assertEquals(401, call("GET", "/api/v1/fields", null, null).status());
    }

    @Test
    public void statisticsAreUpdatedAndReadBack() {
        String stat = "/api/v1/stats/groups/g/types/t/names/";
        // mark 3 on m gives count 3, update 8 on h gives max 8, and inc 5 then dec 2 on c leaves
        // count 3.
        assertEquals(200, call("POST", stat + "m/events", "{\"mark\":3}", session).status());
        assertEquals(200, call("POST", stat + "h/events", "{\"update\":8}", session).status());
        assertEquals(200, call("PATCH", stat + "c", "{\"inc\":5}", session).status());
        assertEquals(200, call("PATCH", stat + "c", "{\"dec\":2}", session).status());
        // findValue searches the whole tree, so the field is found wherever the response nests it.
        assertEquals(3, json(call("GET", stat + "m", null, session)).findValue("count").asInt());
        assertEquals(8, json(call("GET", stat + "h", null, session)).findValue("max").asInt());
        assertEquals(3, json(call("GET", stat + "c", null, session)).findValue("count").asInt());
        // An empty body for events is reported through errorCode as a JSON format error.
        assertEquals("JSON_FORMAT_ERROR", json(call("POST", stat + "m/events", "{}", session)).get("errorCode").asText());
        // A PATCH with neither inc nor dec is refused.
        assertEquals(400, call("PATCH", stat + "c", "{}", session).status());
        // A name that was never written is not found.
        assertEquals(404, call("GET", stat + "none", null, session).status());
    }
}
