/*
 * Checks the events API end to end against one deployment: anonymous and signed-in ingestion, its
 * legacy "messages" routes, simple, aggregated and posted queries, and how each answers bad input.
 * The class setup ingests two events, "disk error on web1" with code 42 one second ago and "login
 * ok" with code 7 now, and the query tests count on exactly these. The events other tests ingest
 * carry no code field, so they do not change what the code queries find, whatever order the tests
 * run in.
 */
package controllers.events;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.ApiTest;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class EventsControllerTest extends ApiTest {
    /**
     * Admin session from the class setup; calls passing null instead go out unauthenticated.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // An anonymous sender may ingest; the events carry the time they were sent (within the drift).
        long now = System.currentTimeMillis();
        Result result = call("POST", "/api/v1/events/ingest/agent-1", "{\"events\":["
            + "{\"text\":\"disk error on web1\",\"timestamp\":" + (now - 1000) + ",\"fields\":[{\"name\":\"code\",\"content\":\"42\"}]},"
            + "{\"text\":\"login ok\",\"timestamp\":" + now + ",\"fields\":[{\"name\":\"code\",\"content\":\"7\"}]}]}", null);
        // Compared as whole JSON text, so any change in field order or wording of the ingest
        // answer breaks it.
        assertEquals("{\"status\":\"ok\",\"message\":\"events ingested\",\"ingested\":2}", json(result).toString());
    }

    @Test
    public void legacyIngestAndFlushAnswerInTheirWords() {
        // The legacy route answers in its own words ("messages"), not "events".
        assertEquals("messages ingested", json(call("POST", "/api/v1/messages/ingest/a", "{\"messages\":[{\"text\":\"old\"}]}", null))
            .get("message").asText());
        assertEquals("ok", json(call("PUT", "/api/v1/events/flush/a", "{\"timeout\":10}", null)).get("status").asText());
        // A negative flush timeout is refused on the legacy route as well.
        assertEquals(400, call("PUT", "/api/v1/messages/flush/a", "{\"timeout\":-1}", null).status());
    }

    @Test
    public void ingestRejectsBadInput() {
        // Truncated JSON is refused before any event is looked at.
        assertEquals(400, call("POST", "/api/v1/events/ingest/a", "{\"events\":[", null).status());
        assertEquals("Missing events", json(call("POST", "/api/v1/events/ingest/a", "{}", null)).get("errorMessage").asText());
        // A field named "2x" is refused, even with an empty content.
        assertEquals(400, call("POST", "/api/v1/events/ingest/a", "{\"events\":[{\"fields\":[{\"name\":\"2x\",\"content\":\"\"}]}]}", null).status());
        // An unknown parser name fails the whole request.
        assertEquals(400, call("POST", "/api/v1/events/ingest/a", "{\"events\":[{\"text\":\"x\"}],\"parserName\":\"nope\"}", null).status());
        // Only a signed-in sender may keep its own timestamps unchecked.
        String unchecked = "{\"events\":[{\"text\":\"x\"}],\"timestampValidation\":false}";
        assertEquals(401, call("POST", "/api/v1/events/ingest/a", unchecked, null).status());
        assertEquals(200, call("POST", "/api/v1/events/ingest/a", unchecked, session).status());
    }

    @Test
    public void simpleQueryAnswersMatchingEventsNewestFirst() {
        // The path URL-decodes to code/>=7/text/NOT_CONTAINS nothing; both setup events match, and
        // the newer one, "login ok", comes first.
        JsonNode events = json(call("GET", "/api/v1/events/code/%3E%3D7/text/NOT_CONTAINS%20nothing?limit=5", null, session)).get("events");
        assertEquals(2, events.size());
        assertEquals("login ok", events.get(0).get("text").asText());
        // The constraint path may come as a query parameter; "ERROR" finds "disk error", so the
        // match ignores case.
        assertEquals("disk error on web1", json(call("GET", "/api/v1/events?path=text/CONTAINS%20ERROR", null, session))
            .get("events").get(0).get("text").asText());
        // An unknown operator is refused.
        assertEquals(400, call("GET", "/api/v1/events/text/SOUNDS_LIKE%20x", null, session).status());
        // A field without an operator is refused.
        assertEquals(400, call("GET", "/api/v1/events/text", null, session).status());
        // Queries need a session, unlike ingestion.
        assertEquals(401, call("GET", "/api/v1/events", null, null).status());
    }

    @Test
    public void aggregatedQueryAggregatesOverTimeBins() {
        // Bins are one day wide (86400000 ms) and sum the code field.
        JsonNode bins = json(call("GET", "/api/v1/aggregated-events/code/EXISTS?bin-width=86400000&aggregation-function=SUM"
            + "&aggregation-field=code", null, session)).get("bins");
        // Values are summed over all bins because the two events can land in different days near
        // midnight; 42 + 7 = 49.
        assertEquals(49.0, bins.findValues("value").stream().mapToDouble(JsonNode::asDouble).sum(), 0);
        assertEquals(400, call("GET", "/api/v1/aggregated-events?aggregation-function=MEDIAN", null, session).status());
        // MAX is refused here with no aggregation-field given, while the first call, which names
        // one, succeeds.
        assertEquals(400, call("GET", "/api/v1/aggregated-events?aggregation-function=MAX", null, session).status());
        assertEquals(400, call("GET", "/api/v1/aggregated-events?bin-width=0", null, session).status());
    }

    @Test
    public void postedQueryAnswersMatchingEvents() {
        // Both setup events match nothing but "login ok" starts with "login", and the limit of 1
        // caps the answer anyway.
        JsonNode events = json(call("POST", "/api/v1/events/query", "{\"constraints\":\"text/STARTS_WITH login\",\"limit\":1}", session))
            .get("events");
        assertEquals(1, events.size());
        assertEquals("login ok", events.get(0).get("text").asText());
        // Empty constraints with a zero limit are refused.
        assertEquals(400, call("POST", "/api/v1/events/query", "{\"constraints\":\"\",\"limit\":0}", session).status());
    }
}
