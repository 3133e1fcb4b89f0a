/*
 * Tests support bundle generation, download, cancellation and deletion, and vm-support bundle
 * streaming. Every request uses one admin session. Bundle ids are per-second, so each test waits
 * into a new second first. bigLog writes a 20 MiB random file into the logs so that a generation
 * is still running when the test cancels it or waits on it. isGzip checks returned archives by
 * their first two bytes.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.stream.Materializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class SupportBundleControllerTest extends ApiTest {
    private static final String BUNDLES = "/api/v1/appliance/support-bundles";
    private static final String VM_BUNDLES = "/api/v1/appliance/vm-support-bundles";
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /** Bundle ids are epoch seconds: each test starts in a second of its own. */
    @Before
    public void nextSecond() throws InterruptedException {
        // 1100 ms rather than 1000 so that a new second has surely begun.
        Thread.sleep(1100);
    }

    private static boolean isGzip(Result result) {
        // The app's Materializer is needed to collect the streamed body.
        byte[] body = Helpers.contentAsBytes(result, app.injector().instanceOf(Materializer.class)).toArray();
        // Gzip data starts with bytes 0x1f 0x8b; a body of 2 bytes or fewer is rejected outright.
        return body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
    }

    /** A log big enough that collecting it takes a while; the caller deletes it. */
    private static File bigLog() throws Exception {
        // Written under app.data.dir/logs so that bundle collection picks it up.
        File log = new File(ConfigFactory.load().getString("app.data.dir"), "logs/big.log");
        // 20 << 20 is 20 × 1,048,576 = 20,971,520 random bytes, which gzip cannot shrink much.
        byte[] noise = new byte[20 << 20];
        new Random().nextBytes(noise);
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write(noise);
        }
        return log;
    }

    @Test
    public void aBundleIsMadeFetchedAndDeleted() {
        // Timeout 0 returns 202 at once with the bundle id instead of waiting for the archive.
        Result accepted = call("POST", BUNDLES, "{\"timeout\":0}", session);
        assertEquals(202, accepted.status());
        String uri = BUNDLES + "/" + json(accepted).get("id").asText();
        // The fetch waits up to 30 s and returns the archive with Content-Encoding gzip.
        Result file = call("GET", uri + "?timeout=30", null, session);
        assertEquals(200, file.status());
        assertEquals("gzip", file.header("Content-Encoding").get());
        assertTrue(isGzip(file));
        assertEquals(201, call("GET", BUNDLES + "/latest?timeout=0", null, session).status());
        assertEquals(200, call("DELETE", uri, null, session).status());
        // Deleting twice gives 404 the second time.
        assertEquals(404, call("DELETE", uri, null, session).status());
    }

    @Test
    public void aBundleOfAllNodesIsOneCompoundArchive() {
        // Collecting from ALL nodes with a 60 s timeout returns the archive itself, named
        // "-support-YYYY-MM-DD_HHMMSS" plus an extension.
        Result file = call("POST", BUNDLES, "{\"collect\":\"ALL\",\"timeout\":60}", session);
        assertEquals(200, file.status());
        assertTrue(file.header("Content-disposition").get().matches(".*-support-\\d{4}-\\d\\d-\\d\\d_\\d{6}\\..*"));
        // Listing a node that does not exist is refused with INVALID_PARAM_NODES.
        JsonNode none = json(call("POST", BUNDLES, "{\"collect\":\"LIST\",\"nodes\":[\"nope\"]}", session));
        assertEquals("INVALID_PARAM_NODES", none.get("errorDetails").get("error").asText());
    }

    @Test
    public void aRequestForTheNodesInProcessGetsTheirCompoundArchive() throws Exception {
        File log = bigLog();
        try {
            // The first request starts an ALL generation without waiting; the second, made while
            // it runs, waits up to 20 s for that generation's archive.
            call("POST", BUNDLES, "{\"collect\":\"ALL\",\"timeout\":0}", session);
            Result file = call("POST", BUNDLES, "{\"collect\":\"ALL\",\"timeout\":20}", session);
            assertTrue(file.header("Content-disposition").get().matches(".*-support-\\d{4}-.*"));
        } finally {
            log.delete();
        }
    }

    @Test
    public void badIdsAndTimeoutsAreRefused() {
        // A negative timeout in the body is a field error, and a non-numeric id is
        // INVALID_PARAM_ID.
        assertEquals("FIELD_ERROR", json(call("POST", BUNDLES, "{\"timeout\":-1}", session)).get("errorCode").asText());
        assertEquals("INVALID_PARAM_ID", json(call("GET", BUNDLES + "/abc", null, session)).get("errorDetails")
            .get("error").asText());
        assertEquals(400, call("GET", BUNDLES + "/5?timeout=-1", null, session).status());
        assertEquals(400, call("DELETE", BUNDLES + "/x", null, session).status());
        // A numeric id with no bundle gives 404.
        assertEquals(404, call("GET", BUNDLES + "/5?timeout=0", null, session).status());
    }

    @Test
    public void aGenerationCanBeCancelled() throws Exception {
        File log = bigLog();
        try {
            String uri = BUNDLES + "/" + json(call("POST", BUNDLES, "{\"timeout\":0}", session)).get("id").asText();
            // Deleting while the big log is still being collected cancels it, so a later fetch
            // gives 410.
            assertEquals(200, call("DELETE", uri, null, session).status());
            assertEquals(410, call("GET", uri + "?timeout=0", null, session).status());
        } finally {
            log.delete();
        }
    }

    @Test
    public void cancellingAGenerationLeavesTheNextOneToEnd() throws Exception {
        File log = bigLog();
        // A second copy doubles the data, keeping the first generation running while the second
        // starts.
        File copy = new File(log.getParent(), "big-copy.log");
        Files.copy(log.toPath(), copy.toPath());
        try {
            String first = BUNDLES + "/" + json(call("POST", BUNDLES, "{\"timeout\":0}", session)).get("id").asText();
            // The next second, so the next bundle gets an id of its own while the first is made.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000);
            String next = BUNDLES + "/" + json(call("POST", BUNDLES, "{\"collect\":\"ALL\",\"timeout\":0}", session)).get("id").asText();
            assertEquals(200, call("DELETE", first, null, session).status());
            // The first one's end may wake this wait; the next one then ends without this node's bundle.
            call("GET", next + "?timeout=20", null, session);
            // The second wait finds no bundle for the next id and gives 404.
            assertEquals(404, call("GET", next + "?timeout=20", null, session).status());
        } finally {
            log.delete();
            copy.delete();
        }
    }

    @Test
    public void vmSupportBundlesAreStreamedAndStopped() throws Exception {
        // The first manifest listed has id "logs".
        assertEquals("logs", json(call("GET", VM_BUNDLES + "/manifests", null, session)).get(0).get("id").asText());
        Result stream = call("POST", VM_BUNDLES, "{\"manifests\":[\"config\"]}", session);
        // A vm-support bundle streams back as a .tgz attachment holding gzip data.
        assertTrue(stream.header("Content-disposition").get().endsWith(".tgz"));
        assertTrue(isGzip(stream));
        assertEquals(400, call("POST", VM_BUNDLES, "{\"manifests\":[\"nope\"]}", session).status());
        // An unknown manifest and a name that is only ".tgz" are both refused.
        assertEquals(400, call("DELETE", VM_BUNDLES + "/.tgz", null, session).status());
        File log = bigLog();
        try {
            // The file name is the part of Content-disposition after "="; with the big log
            // present, the stream is still running when it is deleted.
            String name = call("POST", VM_BUNDLES, "{}", session).header("Content-disposition").get().split("=")[1];
            assertEquals(200, call("DELETE", VM_BUNDLES + "/" + name, null, session).status());
            // Stopping the same stream again gives 404.
            assertEquals(404, call("DELETE", VM_BUNDLES + "/" + name, null, session).status());
        } finally {
            log.delete();
        }
    }
}
