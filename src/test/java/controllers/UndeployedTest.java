/*
 * Checks the node before and after it joins a cluster. While undeployed, a request such as sign-in
 * is refused with 503 mentioning bootstrapping. A join returns the master name and a worker token,
 * lets waitUntilStarted answer 200, and makes any second join a 409. Renaming either method can
 * change the run order both depend on.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import play.mvc.Result;

/** In name order: the first test needs the node undeployed, the second deploys it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UndeployedTest extends ApiTest {

    @Test
    public void a_everyOtherPathAnswers503UntilDeployed() {
        // The password is wrong and no session is sent, yet the expected answer is 503, not an
        // authentication error.
        Result result = call("POST", "/api/v1/sessions", "{\"username\":\"admin\",\"password\":\"x\"}", null);
        assertEquals(503, result.status());
        assertTrue(json(result).get("errorMessage").asText().contains("bootstrapped"));
    }

    @Test
    public void b_joinRecordsTheMasterAndEndsTheUnknownState() {
        Result result = call("POST", "/api/v2/deployment/join", "{\"masterFQDN\":\"master.example.com\"}", null);
        assertEquals(200, result.status());
        assertEquals("master.example.com", json(result).get("masterFQDN").asText());
        assertTrue(json(result).hasNonNull("workerToken"));
        assertEquals(200, call("POST", "/api/v1/deployment/waitUntilStarted", null, null).status());
        // Once joined, a different master name is refused with 409.
        assertEquals(409, call("POST", "/api/v2/deployment/join", "{\"masterFQDN\":\"other\"}", null).status());
    }
}
