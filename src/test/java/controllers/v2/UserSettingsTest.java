/*
 * Checks that a signed-in user can change and read back its own settings but is refused when
 * trying to set its own roles, that the extended read shows the one role it still holds, and that
 * an anonymous read gets 401.
 */
package controllers.v2;

import static org.junit.Assert.assertEquals;

import controllers.ApiTest;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserSettingsTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    @Test
    public void aUserKeepsItsOwnSettingsButNotItsRoles() {
        assertEquals(200, call("POST", "/api/v2/users/self/settings", "{\"email\":\"me@x.y\"}", session).status());
        assertEquals("me@x.y", json(call("GET", "/api/v2/users/self/settings", null, session)).get("email").asText());
        assertEquals(403, call("POST", "/api/v2/users/self/settings", "{\"roleIds\":[]}", session).status());
        assertEquals(1, json(call("GET", "/api/v2/users/self/settings?includeExtendedData=true", null, session)).get("roleIds").size());
        assertEquals(401, call("GET", "/api/v2/users/self/settings", null, null).status());
    }
}
