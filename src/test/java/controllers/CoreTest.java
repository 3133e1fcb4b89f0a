/*
 * Checks the core API through the routed application: CORS preflight and default headers, refusal
 * of a second deployment, worker approval, sign-in and its input checks, session status and
 * expiry, and the provider and version listings. One admin session is opened in the class setup
 * after deploy and shared by the tests. Calls that pass null in its place exercise the path with
 * no session.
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

public class CoreTest extends ApiTest {
    /**
     * Set once by deployAndSignIn and only read afterwards, so the tests can run in any order
     * without signing in again.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void preflightEchoesTheRequestAndCarriesTheDefaultHeaders() {
        // The path names no real resource. The preflight answer must echo back the origin, method
        // and headers the request asks for, not a fixed list.
        Result result = route(Helpers.fakeRequest("OPTIONS", "/api/v1/anything")
            .header("Origin", "http://client.example").header("Access-Control-Request-Method", "PUT")
            .header("Access-Control-Request-Headers", "X-Custom"));
        assertEquals(200, result.status());
        assertEquals("PUT", result.header("ACCESS-CONTROL-ALLOW-METHODS").get());
        assertEquals("X-Custom", result.header("ACCESS-CONTROL-ALLOW-HEADERS").get());
        assertEquals("http://client.example", result.header("ACCESS-CONTROL-ALLOW-ORIGIN").get());
        assertTrue(result.header("X-LI-Build").isPresent());
        assertTrue(result.header("Date").get().endsWith(" GMT"));
        // A plain GET must list X-LI-Build among the exposed headers, or browser scripts on
        // another origin could not read the build header checked above.
        assertTrue(call("GET", "/api/v1/auth-providers", null, null).header("ACCESS-CONTROL-EXPOSE-HEADERS").get()
            .contains("X-LI-Build"));
    }

    @Test
    public void deploymentIsRefusedOnceBootstrapped() {
        String body = "{\"user\":{\"userName\":\"other\",\"password\":\"x\"}}";
        // With the same body, v1 answers 403 and v2 answers 409 once a deployment exists.
        // waitUntilStarted answers 200 without any session.
        assertEquals(403, call("POST", "/api/v1/deployment/new", body, null).status());
        assertEquals(409, call("POST", "/api/v2/deployment/new", body, null).status());
        assertEquals(200, call("POST", "/api/v2/deployment/waitUntilStarted", null, null).status());
    }

    @Test
    public void approveAdmitsAWorkerForClusterEditors() {
        // Without a session the v1 route gets 401. The v2 route with the admin session echoes the
        // given workerToken. An empty body has no workerAddress and gets 400.
        assertEquals(401, call("POST", "/api/v1/deployment/approve", "{\"workerAddress\":\"10.0.0.2\"}", null).status());
        Result result = call("POST", "/api/v2/deployment/approve", "{\"workerAddress\":\"10.0.0.2\",\"workerToken\":\"t1\"}", session);
        assertEquals(200, result.status());
        assertEquals("t1", json(result).get("workerToken").asText());
        assertEquals(400, call("POST", "/api/v2/deployment/approve", "{}", session).status());
    }

    @Test
    public void signInAnswersASessionAndChecksItsInput() {
        Result result = call("POST", "/api/v1/sessions", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\",\"provider\":\"Local\"}", null);
        assertEquals(200, result.status());
        JsonNode body = json(result);
        // The ttl is in seconds, as the one-second session in aSessionExpiresAfterItsTtl shows, so
        // 1800 is thirty minutes.
        assertEquals(1800, body.get("ttl").asLong());
        assertTrue(body.hasNonNull("userId") && body.hasNonNull("sessionId"));
        assertFalse(result.header("Warning").isPresent());

        assertEquals(401, call("POST", "/api/v1/sessions", "{\"username\":\"admin\",\"password\":\"wrong\",\"provider\":\"Local\"}", null).status());
        // Leaving out username gives the generic FIELD_ERROR code plus a per-field map that marks
        // the missing field FIELD_REQUIRED.
        Result missing = call("POST", "/api/v1/sessions", "{\"password\":\"x\",\"provider\":\"Local\"}", null);
        assertEquals(400, missing.status());
        assertEquals("FIELD_ERROR", json(missing).get("errorCode").asText());
        assertEquals("FIELD_REQUIRED", json(missing).get("errorDetails").get("username").asText());
        assertEquals(400, call("POST", "/api/v1/sessions", "{\"username\":\"admin\",\"password\":\"x\",\"provider\":\"Nope\"}", null).status());
        // ActiveDirectory is among the listed providers, yet this sign-in gets 400, like the
        // unknown provider above.
        assertEquals(400, call("POST", "/api/v1/sessions", "{\"username\":\"admin\",\"password\":\"x\",\"provider\":\"ActiveDirectory\"}", null).status());

        // Omitting provider still signs in, but the answer carries the Deprecated life-stage
        // header.
        Result deprecated = call("POST", "/api/v1/sessions", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}", null);
        assertEquals(200, deprecated.status());
        assertEquals("Deprecated", deprecated.header(com.vmware.loginsight.api.LifeCycle.LIFE_STAGE_HEADER).get());

        // From another machine only over TLS, whatever port the Host header names.
        String signIn = "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\",\"provider\":\"Local\"}";
        // route with a fake request is used here instead of call, so that the remote address, Host
        // and TLS flag can be set.
        assertEquals(403, route(Helpers.fakeRequest("POST", "/api/v1/sessions").remoteAddress("10.1.2.3").host("li.example:443")
            .bodyText(signIn)).status());
        assertEquals(200, route(Helpers.fakeRequest("POST", "/api/v1/sessions").remoteAddress("10.1.2.3").secure(true)
            .bodyText(signIn)).status());
    }

    @Test
    public void badJsonAnswersJsonFormatError() {
        Result result = call("POST", "/api/v1/sessions", "{not json", null);
        assertEquals(400, result.status());
        assertEquals("JSON_FORMAT_ERROR", json(result).get("errorCode").asText());
    }

    @Test
    public void sessionStatusNeedsAValidSession() {
        Result current = call("GET", "/api/v1/sessions/current", null, session);
        assertEquals(200, current.status());
        // The current-session answer leaves out sessionId. GET on /api/v1/sessions still works but
        // is marked Deprecated.
        assertFalse(json(current).has("sessionId"));
        assertEquals("Deprecated", call("GET", "/api/v1/sessions", null, session).header(com.vmware.loginsight.api.LifeCycle.LIFE_STAGE_HEADER).get());
        assertEquals(401, call("GET", "/api/v1/sessions/current", null, null).status());
        assertEquals(401, call("GET", "/api/v1/sessions/current", null, "no-such-session").status());
    }

    @Test
    public void aSessionExpiresAfterItsTtl() throws InterruptedException {
        // Worked case: with a ttl of 1 second the session is valid right away. After sleeping 1100
        // ms it is 100 ms past its end and must get 401.
        Result result = call("POST", "/api/v2/sessions-ttl", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\",\"provider\":\"Local\",\"ttl\":1}", null);
        assertEquals(1, json(result).get("ttl").asLong());
        String shortSession = json(result).get("sessionId").asText();
        assertEquals(200, call("GET", "/api/v1/sessions/current", null, shortSession).status());
        Thread.sleep(1100);
        assertEquals(401, call("GET", "/api/v1/sessions/current", null, shortSession).status());
    }

    @Test
    public void ttlSessionsAreForLoopbackCallersOnly() {
        // A non-loopback remote address alone is enough to get 403 with SECURITY_ERROR.
        Result result = route(Helpers.fakeRequest("POST", "/api/v2/sessions-ttl").remoteAddress("10.1.2.3")
            .bodyText("{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\",\"ttl\":60}"));
        assertEquals(403, result.status());
        assertEquals("SECURITY_ERROR", json(result).get("errorCode").asText());
    }

    @Test
    public void providersAndVersion() {
        // The provider list is compared as exact JSON, so its order matters.
        assertEquals("[\"Local\",\"ActiveDirectory\",\"vIDM\"]", json(call("GET", "/api/v1/auth-providers", null, null)).get("providers").toString());
        Result version = call("GET", "/api/v1/version", null, session);
        assertEquals(200, version.status());
        // Version strings take the form 1.2.3-45: three dotted numbers, then a dash and a build
        // number.
        assertTrue(json(version).get("version").asText().matches("\\d+\\.\\d+\\.\\d+-\\d+"));
        assertEquals(401, call("GET", "/api/v1/version", null, null).status());
    }
}
