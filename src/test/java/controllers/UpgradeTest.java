/*
 * Exercises the upgrade, version and Cassandra endpoints with one admin session that
 * deployAndSignIn creates before any test. The licence refuses POST /api/v1/upgrades, so
 * recordUpgrade writes an upgrade through UpgradeDAO with the local node's token as its master and
 * single node. The tests then drive that upgrade through REST calls: EULA acceptance or refusal,
 * the node's completion report and the verified check. The session and master token are static
 * fields shared by every test, and the upgrades they record are not removed.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.stream.Materializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class UpgradeTest extends ApiTest {
    /**
     * Session token of the admin, set once in deployAndSignIn.
     */
    private static String session;
    /**
     * Token this node reports at /api/v1/upgrades/local; used as the master and node id of
     * recorded upgrades and in node paths.
     */
    private static String master;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        master = json(call("GET", "/api/v1/upgrades/local", null, session)).get("token").asText();
    }

    /** An upgrade recorded as POST /api/v1/upgrades would have, had the licence allowed it. */
    private static void recordUpgrade(String version) throws Exception {
        // The master token is passed both alone and as the single entry of the list, and the
        // package name is the version plus .pak, so 9.9.9 gives 9.9.9.pak.
        new UpgradeDAO(version).create(master, Collections.singletonList(master), version + ".pak", null);
    }

    private static JsonNode status(String version) {
        // Asserts 200 here, so callers pass only versions that exist.
        Result result = call("GET", "/api/v1/upgrades/" + version, null, session);
        assertEquals(200, result.status());
        return json(result).get("status");
    }

    @Test
    public void startingAnUpgradeIsRefusedWithoutALicence() {
        // The URL points at port 1 on loopback; the expected answer is the licence refusal, not a
        // download error.
        Result result = call("POST", "/api/v1/upgrades", "{\"pakUrl\":\"http://127.0.0.1:1/li.pak\"}", session);
        assertEquals(400, result.status());
        assertEquals("UPGRADE_ERROR", json(result).get("errorCode").asText());
        assertEquals("The setup is not licensed for upgrade.", json(result).get("errorMessage").asText());
        // Without a session the same path answers 401, even with an empty body.
        assertEquals(401, call("POST", "/api/v1/upgrades", "{}", null).status());
    }

    @Test
    public void versionsOfTheClusterAndOfThisNode() {
        // The cluster version and this node's version must match, and the full version string must
        // start with that value, so it may carry a suffix.
        String running = json(call("GET", "/api/v1/upgrades", null, session)).get("version").asText();
        assertEquals(running, json(call("GET", "/api/v1/upgrades/local", null, session)).get("version").asText());
        assertTrue(json(call("GET", "/api/v1/version", null, session)).get("version").asText().startsWith(running));
    }

    @Test
    public void anAcceptedUpgradeRunsUntilItsNodesReportCompletion() throws Exception {
        recordUpgrade("9.9.9");
        // Read through the alias current, the upgrade just recorded is expected to be Pending,
        // with a timestamp on its first node status.
        JsonNode pending = status("current");
        assertEquals("Pending", pending.get("clusterStatus").asText());
        assertTrue(pending.get("nodeStatuses").get(0).has("timestampString"));
        assertEquals("Pending", json(call("GET", "/api/v1/upgrades/9.9.9/nodes/" + master, null, session)).get("status").get("status").asText());
        // A node id that is not part of the upgrade gives 404.
        assertEquals(404, call("GET", "/api/v1/upgrades/9.9.9/nodes/other", null, session).status());

        // A body without accepted is refused with 400, and the state stays unchanged, since the
        // next acceptance still succeeds.
        assertEquals(400, call("PUT", "/api/v1/upgrades/current/eula", "{}", session).status());
        Result accepted = call("PUT", "/api/v1/upgrades/current/eula", "{\"accepted\":true}", session);
        assertEquals(200, accepted.status());
        assertTrue(json(accepted).get("status").has("startedString"));
        // Once the upgrade has started, a second acceptance through the version path gives 403 and
        // reports the state STARTED in errorDetails.
        Result again = call("PUT", "/api/v1/upgrades/9.9.9/eula", "{\"accepted\":true}", session);
        assertEquals(403, again.status());
        assertEquals("STARTED", json(again).get("errorDetails").get("state").asText());
        // verified answers 500 while the upgrade has not completed; after the completion report
        // below, it answers 200.
        assertEquals(500, call("GET", "/api/v1/upgrades/9.9.9/verified", null, session).status());

        // The single node reporting Completed moves the cluster status to Completed, after which
        // current no longer resolves (404).
        assertEquals(200, call("PUT", "/api/v1/upgrades/9.9.9/nodes/" + master, "{\"status\":\"Completed\",\"message\":\"done\"}", session).status());
        assertEquals("Completed", status("9.9.9").get("clusterStatus").asText());
        assertEquals(404, call("GET", "/api/v1/upgrades/current", null, session).status());
        assertEquals(200, call("GET", "/api/v1/upgrades/9.9.9/verified", null, session).status());
    }

    @Test
    public void aDeclinedEulaCancelsTheUpgrade() throws Exception {
        recordUpgrade("9.9.10");
        // Declining cancels at once; a later acceptance gives 403 with state CANCELLED.
        assertEquals("Cancelled", json(call("PUT", "/api/v1/upgrades/9.9.10/eula", "{\"accepted\":false}", session)).get("status").get("clusterStatus").asText());
        Result again = call("PUT", "/api/v1/upgrades/9.9.10/eula", "{\"accepted\":true}", session);
        assertEquals(403, again.status());
        assertEquals("CANCELLED", json(again).get("errorDetails").get("state").asText());
    }

    @Test
    public void unknownUpgradesAreNotFound() {
        // For an unknown version a read gives 404, but the node report and the verified call
        // answer 500.
        assertEquals(404, call("GET", "/api/v1/upgrades/1.2.3", null, session).status());
        assertEquals(500, call("PUT", "/api/v1/upgrades/1.2.3/nodes/" + master, "{\"status\":\"Completed\"}", session).status());
        assertEquals(500, call("GET", "/api/v1/upgrades/1.2.3/verified", null, session).status());
    }

    @Test
    public void cassandraVersionIsSetOnlyToTheSupportedOne() {
        // 4.0 is refused with 400, 3.11.11 is accepted, and the stored value is then read back.
        assertEquals(400, call("PUT", "/api/v1/cassandra/version", "{\"version\":\"4.0\"}", session).status());
        assertEquals(200, call("PUT", "/api/v1/cassandra/version", "{\"version\":\"3.11.11\"}", session).status());
        assertEquals("3.11.11", json(call("GET", "/api/v1/cassandra/version", null, session)).get("version").asText());
    }

    @Test
    public void loadedSSTablesAreStreamedBackAsTarGz() throws Exception {
        // A random keyspace name without dashes keeps runs apart; the folder layout
        // keyspace/events matches the keyspace.events path used in the URL.
        String keyspace = "ks" + UUID.randomUUID().toString().replace("-", "");
        File source = new File(Files.createTempDirectory("sstables").toFile(), keyspace + "/events");
        assertTrue(source.mkdirs());
        // One file stands for an SSTable; its contents are not checked, only that its name comes
        // back.
        Files.write(new File(source, "md-1-big-Data.db").toPath(), "rows".getBytes());
        String body = "{\"sourcePath\":\"" + source.getAbsolutePath() + "\"}";
        assertEquals(200, call("POST", "/api/v1/cassandra/sstables/" + keyspace + ".events", body, session).status());
        // A source path that does not exist gives 500.
        assertEquals(500, call("POST", "/api/v1/cassandra/sstables/x", "{\"sourcePath\":\"/nonexistent\"}", session).status());

        Result result = call("GET", "/api/v1/cassandra/sstables/" + keyspace + ".events/nodes/local", null, session);
        assertEquals(200, result.status());
        assertEquals("application/tar+gzip", result.contentType().get());
        // The body is read in full through the app's Materializer, then unpacked as gzip and then
        // tar to list the entry names.
        byte[] archive = Helpers.contentAsBytes(result, app.injector().instanceOf(Materializer.class)).toArray();
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                names.add(entry.getName());
            }
        }
        // The archive holds just the file name, with no folder prefix.
        assertEquals(Collections.singletonList("md-1-big-Data.db"), names);
        // A table that was never loaded gives 500, not 404.
        assertEquals(500, call("GET", "/api/v1/cassandra/sstables/" + keyspace + ".nope/nodes/local", null, session).status());
    }
}
