/*
 * Exercises exporting the configuration as a tarball and importing it in two steps: a raw upload
 * of the archive, then a JSON request naming the sections to take from it. post sets both the raw
 * body and the Content-Type, which call cannot do.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

public class ConfigDataControllerTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    private static Result post(String contentType, byte[] body) {
        return route(Helpers.fakeRequest("POST", "/api/v1/config/data").header("Authorization", "Bearer " + session)
            .bodyRaw(body).header("Content-Type", contentType));
    }

    private static Result importSections(String sections) {
        return post("application/json", ("{\"sections\":" + sections + "}").getBytes());
    }

    @Test
    public void anUploadedExportImportsItsSections() {
        // An empty section list is refused with 400.
        assertEquals(400, importSections("[]").status());
        Result export = call("GET", "/api/v1/config/data", null, session);
        byte[] tarball = Helpers.contentAsBytes(export).toArray();
        // Changes sessionTimeout after the export, so the import below can be seen to undo it.
        call("PUT", "/api/v1/config", "{\"configBlob\":\"<config><ApiServerConfig><sessionTimeout>900</sessionTimeout>"
            + "</ApiServerConfig></config>\"}", session);

        assertEquals(200, post("application/octet-stream", tarball).status());
        Result imported = importSections("[\"ApiServerConfig\"]");
        assertEquals(200, imported.status());
        assertEquals("ApiServerConfig", json(imported).get("imported").get(0).asText());
        // The export had no sessionTimeout, so after importing ApiServerConfig the value set above
        // must be gone.
        assertTrue(!Helpers.contentAsString(call("GET", "/api/v1/config", null, session)).contains("sessionTimeout"));

        // When DistributedConfig fails in a mixed request the answer is 202 Accepted, with that
        // section under failed.
        Result partial = importSections("[\"LogUiConfig\",\"DistributedConfig\"]");
        assertEquals(Http.Status.ACCEPTED, partial.status());
        assertTrue(json(partial).get("failed").has("DistributedConfig"));
        // An unknown section name is refused with 400.
        assertEquals(400, importSections("[\"NoSuchConfig\"]").status());
    }

    @Test
    public void importRefusesOtherContent() {
        assertEquals(400, post("application/octet-stream", "not a tarball".getBytes()).status());
        // Bytes that are not a tarball give 400, while a text/plain body gives 500.
        assertEquals(500, post("text/plain", "x".getBytes()).status());
    }
}
