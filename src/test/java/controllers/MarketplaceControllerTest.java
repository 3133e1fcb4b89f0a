/*
 * Checks that a posted marketplace index is read back as the same JSON array, and that bodies of
 * another shape, or calls without a session, are refused.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class MarketplaceControllerTest extends ApiTest {
    private static final String INDEX = "/api/v1/marketplace/index";
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void thePostedIndexIsReadBack() {
        // 404 because no index is stored yet; this relies on nothing having posted a valid index
        // earlier.
        assertEquals(404, call("GET", INDEX, null, session).status());
        String index = "[{\"name\":\"Web\",\"version\":\"2.0\",\"fileName\":\"web.vlcp\",\"namespace\":\"org.example.web\"}]";
        assertEquals(200, call("POST", INDEX, index, session).status());
        Result result = call("GET", INDEX, null, session);
        assertEquals(200, result.status());
        assertEquals("web.vlcp", json(result).get(0).get("fileName").asText());
    }

    @Test
    public void anIndexOfAnotherShapeIsRefused() {
        // An entry with only a name is refused, and so is a single object in place of an array.
        assertEquals(400, call("POST", INDEX, "[{\"name\":\"Web\"}]", session).status());
        assertEquals(400, call("POST", INDEX, "{\"name\":\"Web\"}", session).status());
        // With a null session the post is expected to get 401, even though the body is only an
        // empty array.
        assertEquals(401, call("POST", INDEX, "[]", null).status());
    }
}
