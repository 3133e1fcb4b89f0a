/*
 * Checks writing and reading the XML configuration on /api/v1/config. put wraps the XML unescaped
 * in a configBlob JSON field, so the XML must hold no double quotes.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class ConfigControllerTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    private static Result put(String query, String xml) {
        return call("PUT", "/api/v1/config" + query, "{\"configBlob\":\"" + xml + "\"}", session);
    }

    @Test
    public void setConfigChangesWhatReadsAndSignInSee() {
        // Sets sessionTimeout to 600, which must show in the read below and in the ttl of a new
        // sign-in.
        Result set = put("", "<config><ApiServerConfig><sessionTimeout>600</sessionTimeout></ApiServerConfig></config>");
        assertEquals(200, set.status());

        String changed = Helpers.contentAsString(call("GET", "/api/v1/config", null, session));
        assertTrue(changed.contains("<sessionTimeout>600</sessionTimeout>"));
        // A plain read shows only what was set; defaults=true adds defaults such as
        // maxSessionTimeout 28800.
        assertFalse(changed.contains("maxSessionTimeout"));
        assertTrue(Helpers.contentAsString(call("GET", "/api/v1/config?defaults=true", null, session))
            .contains("<maxSessionTimeout>28800</maxSessionTimeout>"));
        assertEquals(600, json(call("POST", "/api/v1/sessions",
            "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\",\"provider\":\"Local\"}", null)).get("ttl").asInt());
    }

    @Test
    public void setConfigRefusesXmlTheSchemaOrTheDaemonRejects() {
        // Unclosed XML and a root other than config are both refused with 400.
        assertEquals(400, put("", "<config><ApiServerConfig>").status());
        assertEquals(400, put("", "<settings/>").status());
        // validate=false lets the unknown section past the schema check, and it is refused later
        // with 500 and success false.
        Result unknown = put("?validate=false", "<config><NoSuchConfig/></config>");
        assertEquals(500, unknown.status());
        assertFalse(json(unknown).get("success").asBoolean());
    }
}
