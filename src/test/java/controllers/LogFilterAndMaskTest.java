/*
 * Exercises the log-filter and log-mask REST endpoints, signing in once as administrator and
 * reusing that session in every test. Filter rules are created, found by id in the listing, partly
 * updated, read back and deleted; mask rules follow the same path but are located by name in the
 * listing. Validation cases expect bad regular expressions, unknown operators and a pattern like
 * a* to be refused. They also expect a batch post with some refused items to answer 207 and list
 * each refusal with its own code.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class LogFilterAndMaskTest extends ApiTest {
    /**
     * Shared by all tests and set in deployAndSignIn, which JUnit runs once before any test
     * method.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void aFilterRuleIsAddedReadChangedAndDeleted() {
        Result added = call("POST", "/api/v1/log-filter", "{\"name\":\"debug\",\"operator\":\"CONTAINS\",\"value\":\"DEBUG\"}", session);
        assertEquals(201, added.status());
        // The 201 body is used as the new rule's id, so the GET, PATCH and DELETE calls below
        // address that rule directly.
        String id = Helpers.contentAsString(added);
        assertTrue(json(call("GET", "/api/v1/log-filter", null, session)).get("logFilters").toString().contains(id));
        // The PATCH sends only enabled, and value is still DEBUG when read back, so the update is
        // expected to be partial rather than a replacement.
        assertEquals(200, call("PATCH", "/api/v1/log-filter/" + id, "{\"enabled\":false}", session).status());
        JsonNode rule = json(call("GET", "/api/v1/log-filter/" + id, null, session));
        assertFalse(rule.get("enabled").asBoolean());
        assertEquals("DEBUG", rule.get("value").asText());
        assertEquals(200, call("DELETE", "/api/v1/log-filter/" + id, null, session).status());
        // 404 after the delete shows the rule is gone, not merely disabled.
        assertEquals(404, call("GET", "/api/v1/log-filter/" + id, null, session).status());
    }

    @Test
    public void filterRulesAreCheckedAndABatchReportsEachRefusal() {
        // An unbalanced "(" under MATCHES does not compile as a regular expression, so the rule is
        // refused.
        assertEquals(400, call("POST", "/api/v1/log-filter", "{\"name\":\"re\",\"operator\":\"MATCHES\",\"value\":\"(\"}", session).status());
        assertEquals(400, call("POST", "/api/v1/log-filter", "{\"name\":\"op\",\"operator\":\"LIKE\",\"value\":\"x\"}", session).status());
        // The two names differ only in case, and the test expects the second to be reported 409
        // while the first is still created, so one refusal does not abort the rest of the batch.
        Result batch = call("POST", "/api/v1/log-filter/batch", "[{\"name\":\"dup\",\"operator\":\"EQUALS\",\"value\":\"a\"},"
            + "{\"name\":\"DUP\",\"operator\":\"EQUALS\",\"value\":\"b\"}]", session);
        assertEquals(207, batch.status());
        assertEquals(1, json(batch).get("created").size());
        assertEquals("409", json(batch).get("multistatus").get(0).get("code").asText());
        // A batch with no refusals answers plain 201 rather than 207.
        assertEquals(201, call("POST", "/api/v1/log-filter/batch", "[{\"name\":\"c\",\"operator\":\"EQUALS\",\"value\":\"c\"}]", session).status());
    }

    @Test
    public void aMaskRuleIsAddedChangedAndDeleted() {
        // The JSON text carries an escaped backslash, so the pattern stored and read back below is
        // the regex \d{4}.
        assertEquals(201, call("POST", "/api/v1/log-mask", "{\"name\":\"cards\",\"pattern\":\"\\\\d{4}\"}", session).status());
        String id = null;
        // The id is not taken from the POST response but found by scanning the listing; the last
        // mask named cards wins, and id stays null if none matches.
        for (JsonNode mask : json(call("GET", "/api/v1/log-mask", null, session)).get("logMaskRules")) {
            id = mask.get("name").asText().equals("cards") ? mask.get("id").asText() : id;
        }
        // Only replacement is patched; the pattern check below shows that the other fields keep
        // their values.
        assertEquals(200, call("PATCH", "/api/v1/log-mask/" + id, "{\"replacement\":\"#\"}", session).status());
        JsonNode rule = json(call("GET", "/api/v1/log-mask/" + id, null, session));
        assertEquals("#", rule.get("replacement").asText());
        assertEquals("\\d{4}", rule.get("pattern").asText());
        assertEquals(200, call("DELETE", "/api/v1/log-mask/" + id, null, session).status());
        assertEquals(201, call("POST", "/api/v1/log-mask/batch", "[{\"name\":\"m\",\"pattern\":\"x+\"}]", session).status());
    }

    @Test
    public void aMaskPatternMustMatchSomething() {
        // "[" opens a character class that never closes, so it does not compile.
        assertEquals(400, call("POST", "/api/v1/log-mask", "{\"name\":\"bad\",\"pattern\":\"[\"}", session).status());
        // a* compiles and can match the empty string, and the test expects this to be refused as
        // well.
        assertEquals(400, call("POST", "/api/v1/log-mask", "{\"name\":\"empty\",\"pattern\":\"a*\"}", session).status());
        // An item without a pattern is refused inside the batch, so the call answers 207 instead
        // of failing as a whole.
        assertEquals(207, call("POST", "/api/v1/log-mask/batch", "[{\"name\":\"none\"}]", session).status());
    }
}
