/*
 * Checks the hosts listing, built from the events ingested once in setUp, for ordering, counts,
 * filtering and paging.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostsControllerTest extends ApiTest {
    private static String session;

    /** db1 sends one event, then web1 two. */
    @BeforeClass
    public static void setUp() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        StringBuilder events = new StringBuilder("{\"events\":[");
        String[] hosts = {"db1", "web1", "web1"};
        for (int i = 0; i < hosts.length; i++) {
            // Timestamps are now-3000, now-2000 and now-1000 ms for db1, web1 and web1, so web1 is
            // the newest host and has two events.
            events.append(i == 0 ? "" : ",").append("{\"text\":\"e\",\"timestamp\":").append(System.currentTimeMillis() - 3000 + i * 1000)
                .append(",\"fields\":[{\"name\":\"hostname\",\"content\":\"").append(hosts[i]).append("\"}]}");
        }
        call("POST", "/api/v1/events/ingest/a", events.append("]}").toString(), null);
    }

    @Test
    public void hostsThatSentEventsAreListedNewestFirst() {
        JsonNode all = json(call("POST", "/api/v1/hosts", "{}", session));
        assertEquals(2, all.get("total").asInt());
        // total counts hosts, not events: two hosts from three events.
        assertEquals("web1 2", all.get("hosts").get(0).get("hostname").asText() + " " + all.get("hosts").get(0).get("eventCount"));
    }

    @Test
    public void hostsAreFilteredAndPaged() {
        // The filter DB matches db1, so filtering ignores case. Offset 1 with limit 1 gives the
        // second host in newest-first order, db1, while total stays 2.
        assertEquals("[db1]", json(call("POST", "/api/v1/hosts", "{\"hostnameFilter\":\"DB\"}", session)).findValuesAsText("hostname").toString());
        JsonNode page = json(call("POST", "/api/v1/hosts", "{\"offset\":1,\"limit\":1}", session));
        assertEquals("2 [db1]", page.get("total") + " " + page.findValuesAsText("hostname"));
        assertEquals(400, call("POST", "/api/v1/hosts", "{\"limit\":-1}", session).status());
    }
}
