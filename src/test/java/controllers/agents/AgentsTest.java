/*
 * Exercises the agent endpoints: status reports, listing and search, groups, configuration,
 * package upload and download, and auto-update. report and upload build their fake requests
 * directly. report sends a JSON body without a session. upload sends a multipart part named agent,
 * using the app's temporary file creator and materializer, with the admin session as a Bearer
 * header. Agents, groups left behind and settings such as the auto-update flag are not reset
 * between tests.
 */
package controllers.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.stream.Materializer;
import akka.stream.javadsl.Source;
import akka.util.ByteString;
import com.fasterxml.jackson.databind.JsonNode;

import controllers.ApiTest;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

public class AgentsTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /** An agent reports its status as JSON. */
    private static Result report(String agentId, String status) {
        // Json.parse would throw on text that is not JSON, so the test for a bad body goes through
        // call instead.
        return route(Helpers.fakeRequest("PUT", "/api/v1/agent/status/" + agentId).bodyJson(Json.parse(status)));
    }

    private static Result upload(String fileName, String content) {
        // A single ByteString source gives the part its whole content at once.
        Http.MultipartFormData.Part<Source<ByteString, ?>> part = new Http.MultipartFormData.FilePart<>("agent", fileName,
            "application/octet-stream", Source.single(ByteString.fromString(content)));
        return route(Helpers.fakeRequest("POST", "/api/v1/agent/packages").header("Authorization", "Bearer " + session)
            .bodyMultipart(Collections.singletonList(part), app.injector().instanceOf(Files.TemporaryFileCreator.class),
                app.injector().instanceOf(Materializer.class)));
    }

    @Test
    public void agentsReportStatusAndAreListedAndSearched() {
        Result reported = report("a1", "{\"hostname\":\"web-1\",\"os\":\"linux\"}");
        assertEquals(200, reported.status());
        // The response echoes the agent id from the path.
        assertEquals("a1", json(reported).get("agentId").asText());
        report("a2", "{\"hostname\":\"db-1\"}");
        // Status reads need no session.
        assertEquals("web-1", json(call("GET", "/api/v1/agent/status/a1", null, null)).get("hostname").asText());
        Result unknown = call("GET", "/api/v1/agent/status/nobody", null, null);
        assertEquals(404, unknown.status());
        assertEquals("AGENT_ERROR", json(unknown).get("errorCode").asText());
        // A body that is not JSON gives 400.
        assertEquals(400, call("PUT", "/api/v1/agent/status/a3", "not json", null).status());

        JsonNode all = json(call("GET", "/api/v1/agent", null, session));
        assertTrue(all.toString().contains("\"db-1\"") && all.toString().contains("\"web-1\""));
        // Search with no body returns as many agents as the full list.
        assertEquals(all.size(), json(call("POST", "/api/v1/agent/search", null, session)).size());
        // WEB-* matches web-1 despite the case difference, with * covering the rest of the name;
        // db-1 does not match.
        JsonNode found = json(call("POST", "/api/v1/agent/search", "{\"filter\":{\"hostname\":\"WEB-*\"}}", session));
        assertEquals(1, found.size());
        assertEquals("a1", found.get(0).get("agentId").asText());
    }

    @Test
    public void groupsAreAddedUpsertedAndDeleted() {
        // The config holds an escaped newline, so the group config is two lines.
        String group = "{\"name\":\"web\",\"filter\":{\"hostname\":\"web-*\"},\"config\":\"[group]\\nweb=1\"}";
        assertEquals(201, call("POST", "/api/v1/agent/groups", group, session).status());
        // Posting an existing name gives 409, and a body without a name gives 400.
        assertEquals(409, call("POST", "/api/v1/agent/groups", group, session).status());
        assertEquals(400, call("POST", "/api/v1/agent/groups", "{\"config\":\"x\"}", session).status());
        // PUT updates an existing group with 200 and creates a missing one with 201.
        assertEquals(200, call("PUT", "/api/v1/agent/groups/web", group, session).status());
        assertEquals(201, call("PUT", "/api/v1/agent/groups/db", "{\"namespace\":\"pack\"}", session).status());
        assertTrue(json(call("GET", "/api/v1/agent/groups", null, session)).toString().contains("\"namespace\":\"pack\""));
        // A group created with a namespace is deleted only through the path that includes it:
        // without it 404, with it 200.
        assertEquals(404, call("DELETE", "/api/v1/agent/groups/db", null, session).status());
        assertEquals(200, call("DELETE", "/api/v1/agent/groups/pack/db", null, session).status());
        assertEquals(200, call("DELETE", "/api/v1/agent/groups/web", null, session).status());
        assertTrue(!json(call("GET", "/api/v1/agent/groups", null, session)).toString().contains("\"web\""));
    }

    @Test
    public void anAgentFetchesItsConfigurationUntilItHoldsTheCurrentOne() {
        Result set = call("PUT", "/api/v1/agent/config", "{\"config\":\"[common]\\nlevel=1\"}", session);
        assertEquals(200, set.status());
        // An empty config is refused with 400.
        assertEquals(400, call("PUT", "/api/v1/agent/config", "{\"config\":\"\"}", session).status());
        report("cfg-agent", "{\"hostname\":\"app-7\"}");
        // The filter app-* matches the agent app-7 reported just before.
        call("PUT", "/api/v1/agent/groups/apps", "{\"filter\":{\"hostname\":\"app-*\"},\"config\":\"[apps]\\nx=2\"}", session);

        JsonNode config = json(call("GET", "/api/v1/agent/config/cfg-agent", null, null));
        // The agent receives the global config followed by the matching group's config, joined by
        // a newline.
        assertEquals("[common]\nlevel=1\n[apps]\nx=2", config.get("config").asText());
        // Sending back the hash it already holds gives 304 Not Modified.
        assertEquals(304, call("GET", "/api/v1/agent/config/cfg-agent?hash=" + config.get("hash").asText(), null, null).status());
        // An agent id with no report here matches no group, so its hash equals the global config's
        // hash returned by the PUT.
        assertEquals(json(set).get("hash"), json(call("GET", "/api/v1/agent/config/other", null, null)).get("hash"));
        call("DELETE", "/api/v1/agent/groups/apps", null, session);
    }

    @Test
    public void packagesAreUploadedDescribedDownloadedAndDeleted() {
        String name = "agent-9.0.0-5.x86_64.rpm";
        // The version 9.0.0-5 checked below comes from the package file name.
        assertEquals(200, upload(name, "rpm bytes").status());
        // An .exe file is refused with 400.
        assertEquals(400, upload("agent.exe", "x").status());

        JsonNode info = json(call("GET", "/api/v1/agent/packages/info/rpm?osBitness=64", null, null));
        assertEquals("9.0.0-5", info.get("agentInfo").get("version").asText());
        assertEquals("/api/v1/agent/packages/files/" + name, info.get("downloadPath").asText());
        // The same lookup without osBitness gives 404.
        assertEquals(404, call("GET", "/api/v1/agent/packages/info/rpm", null, null).status());
        // exe is refused as out of range, reported under packageType.
        assertEquals("FIELD_VALUE_IS_OUT_OF_RANGE", json(call("GET", "/api/v1/agent/packages/info/exe", null, null))
            .get("errorDetails").get("packageType").asText());

        Result file = call("GET", "/api/v1/agent/packages/files/" + name, null, null);
        assertEquals("rpm bytes", Helpers.contentAsString(file, app.injector().instanceOf(Materializer.class)));
        // The file is sent as an attachment named after the package.
        assertEquals("attachment; filename=" + name, file.header("Content-Disposition").get());
        // The install path for rpm and 64 bits serves the same bytes.
        assertEquals("rpm bytes", Helpers.contentAsString(call("GET", "/api/v1/agent/install-packages/rpm?osBitness=64", null, null),
            app.injector().instanceOf(Materializer.class)));

        // With auto-update on, an agent of an older version is told of the newer package.
        assertEquals("false", Helpers.contentAsString(call("GET", "/api/v1/internal/agent/autoupdate", null, session)));
        // While auto-update is off, the reply to this report has no availableVersion.
        String status = "{\"packageType\":\"rpm\",\"osBitness\":64,\"version\":\"8.2.0-1\"}";
        assertTrue(!json(report("old", status)).has("availableVersion"));
        assertEquals(200, call("POST", "/api/v1/internal/agent/autoupdate", "{\"enabled\":true}", session).status());
        // Enabling needs the enabled field; an empty body gives 400.
        assertEquals(400, call("POST", "/api/v1/internal/agent/autoupdate", "{}", session).status());
        assertEquals("true", Helpers.contentAsString(call("GET", "/api/v1/internal/agent/autoupdate", null, session)));
        // After enabling, the same report gets 9.0.0-5 as availableVersion.
        assertEquals("9.0.0-5", json(report("old", status)).get("availableVersion").asText());

        // A second delete and a later download both give 404.
        assertEquals(200, call("DELETE", "/api/v1/agent/packages/files/" + name, null, session).status());
        assertEquals(404, call("DELETE", "/api/v1/agent/packages/files/" + name, null, session).status());
        assertEquals(404, call("GET", "/api/v1/agent/packages/files/" + name, null, null).status());
    }
}
