package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.environment.FileManager;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class LogPartitioningControllerTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // mkdirs also creates the parent folders and only returns false if the folder already
        // exists, so a second run does not fail here.
        new File(FileManager.getUnsafeLocationInApplication("nfs/filer/archive")).mkdirs();
    }

    @Test
    public void aPartitionIsAddedChangedAndDeletedWithNotes() {
        // Archiving to a missing location still creates the partition with 201, but the response
        // text carries a warning.
        Result added = call("POST", "/api/v1/partitioning", "{\"name\":\"web\",\"filter\":\"appname=web*\",\"retentionPeriod\":7,"
            + "\"archiveEnabled\":true,\"archiveLocation\":\"nfs://filer/missing\"}", session);
        assertEquals(201, added.status());
        assertTrue(Helpers.contentAsString(added).contains("Warning: Events can't be archived now"));
        // The first listed partition is taken as the one just made, which holds only while no
        // other partition exists.
        String id = json(call("GET", "/api/v1/partitioning", null, session)).get("partitions").get(0).get("id").asText();
        assertEquals(7, json(call("GET", "/api/v1/partitioning/" + id, null, session)).get("retentionPeriod").asInt());

        // PUT carries the id in the body rather than the path and changes only enabled and
        // archiveLocation.
        Result edited = call("PUT", "/api/v1/partitioning", "{\"id\":\"" + id + "\",\"enabled\":false,"
            + "\"archiveLocation\":\"nfs://filer/archive\"}", session);
        // Disabling appends an info line to the success message, joined by a newline and a space.
        assertEquals("Successfully updated the specified data partition.\n Info: The partition is disabled: no events are stored in it.",
            Helpers.contentAsString(edited));
        // The status endpoint reports DISABLED once enabled is false.
        assertEquals("DISABLED", json(call("GET", "/api/v1/partitioning/status/" + id, null, session)).get("state").asText());
        assertEquals(200, call("DELETE", "/api/v1/partitioning/" + id, null, session).status());
        assertEquals(404, call("GET", "/api/v1/partitioning/" + id, null, session).status());
    }

    @Test
    public void theArchiveTestWritesToTheMountedLocation() {
        assertTrue(json(call("POST", "/api/v1/partitioning/test-archive", "{\"archiveLocation\":\"nfs://filer/archive\"}", session))
            .get("success").asBoolean());
        assertFalse(json(call("POST", "/api/v1/partitioning/test-archive", "{\"archiveLocation\":\"nfs://filer/none\"}", session))
            .get("success").asBoolean());
        // A plain path without the nfs scheme is a bad request, while an absent nfs location
        // answers with success false.
        assertEquals(400, call("POST", "/api/v1/partitioning/test-archive", "{\"archiveLocation\":\"/local\"}", session).status());
    }

    @Test
    public void aPartitionNeedsAValidFilterAndAnId() {
        assertEquals(400, call("POST", "/api/v1/partitioning", "{\"name\":\"p\",\"filter\":\"garbage\"}", session).status());
        // A PUT without an id is refused.
        assertEquals(400, call("PUT", "/api/v1/partitioning", "{\"name\":\"p\"}", session).status());
    }
}
