package controllers;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostsControllerTest extends ApiTest {
    private static String session;

    @BeforeClass
    public static void setUp() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        long now = System.currentTimeMillis();
        StringBuilder events = new StringBuilder("{\"events\":[");
        String[] hosts = {"db1", "web1", "web1"};
        for (int i = 0; i < hosts.length; i++) {
            events.append(i == 0 ? "" : ",").append("{\"text\":\"e\",\"timestamp\":").append(now - 3000 + i * 1000)
                .append(",\"fields\":[{\"name\":\"hostname\",\"content\":\"").append(hosts[i]).append("\"}]}");
        }
        call("POST", "/api/v1/events/ingest/a", events.append("]}").toString(), null);
    }

    @Test
    public void hostsThatSentEventsAreListedNewestFirst() {
        JsonNode all = json(call("POST", "/api/v1/hosts", "{}", session));
        assertEquals(2, all.get("total").asInt());
        assertEquals("web1", all.get("hosts").get(0).get("hostname").asText());
        assertEquals(2, all.get("hosts").get(0).get("eventCount").asInt());
    }

    @Test
    public void hostsAreFilteredAndPaged() {
        assertEquals("db1", json(call("POST", "/api/v1/hosts", "{\"hostnameFilter\":\"DB\"}", session)).get("hosts").get(0).get("hostname").asText());
        JsonNode page = json(call("POST", "/api/v1/hosts", "{\"offset\":1,\"limit\":1}", session));
        assertEquals(2, page.get("total").asInt());
        assertEquals("db1", page.get("hosts").get(0).get("hostname").asText());
        assertEquals(400, call("POST", "/api/v1/hosts", "{\"limit\":-1}", session).status());
        assertEquals(400, call("POST", "/api/v1/hosts", "{\"limit\":", session).status());
    }
}
