package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class InventoryControllerTest extends ApiTest {
    private static String session;

    /** Two hosts send events, so the inventory has two clients. */
    @BeforeClass
    public static void setUp() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        long now = System.currentTimeMillis();
        call("POST", "/api/v1/events/ingest/a", "{\"events\":[{\"text\":\"a\",\"timestamp\":" + (now - 2000)
            + ",\"fields\":[{\"name\":\"hostname\",\"content\":\"db1\"}]},{\"text\":\"b\",\"timestamp\":" + now
            + ",\"fields\":[{\"name\":\"hostname\",\"content\":\"web1\"}]}]}", null);
    }

    @Test
    public void sourcesAreAddedReadUpdatedAndRemoved() {
        Result added = call("POST", "/api/v1/inventory/source", "{\"id\":\"cmdb\",\"indexName\":\"cmdb_id\"}", session);
        assertEquals(201, added.status());
        assertEquals("cmdb", json(added).get("label").asText());
        assertEquals(200, call("POST", "/api/v1/inventory/source", "{\"id\":\"cmdb\",\"indexName\":\"other\"}", session).status());
        assertEquals("cmdb_id", json(call("GET", "/api/v1/inventory/sources", null, session)).get(0).get("indexName").asText());
        assertEquals(200, call("POST", "/api/v1/inventory/source/cmdb", "{\"label\":\"CMDB\"}", session).status());
        assertEquals("CMDB", json(call("GET", "/api/v1/inventory/source/cmdb", null, session)).get("label").asText());
        assertEquals(200, call("DELETE", "/api/v1/inventory/source/cmdb", null, session).status());
        assertEquals(404, call("GET", "/api/v1/inventory/source/cmdb", null, session).status());
        assertEquals(404, call("DELETE", "/api/v1/inventory/source/cmdb", null, session).status());
    }

    @Test
    public void sourceIdAndIndexNameFollowTheFieldRules() {
        assertEquals("id must be set", Helpers.contentAsString(call("POST", "/api/v1/inventory/source", "{\"indexName\":\"x\"}", session)));
        assertEquals("Invalid index name", Helpers.contentAsString(call("POST", "/api/v1/inventory/source", "{\"id\":\"s\",\"indexName\":\"2x\"}", session)));
        assertEquals("Cannot use reserved field for index name 'text'",
            Helpers.contentAsString(call("POST", "/api/v1/inventory/source", "{\"id\":\"s\",\"indexName\":\"Text\"}", session)));
        call("POST", "/api/v1/inventory/source", "{\"id\":\"s\",\"indexName\":\"s\"}", session);
        assertEquals(400, call("POST", "/api/v1/inventory/source/s", "{\"indexName\":\"\"}", session).status());
        assertEquals("s", json(call("GET", "/api/v1/inventory/source/s", null, session)).get("indexName").asText());
        call("DELETE", "/api/v1/inventory/source/s", null, session);
    }

    @Test
    public void clientsAreTheHostsAndCarryOneItemPerSource() {
        call("POST", "/api/v1/inventory/source", "{\"id\":\"asset\",\"indexName\":\"asset\"}", session);
        assertEquals(2, json(call("GET", "/api/v1/inventory/clients", null, session)).size());
        assertEquals(0, json(call("GET", "/api/v1/inventory/items/web1", null, session)).size());
        assertEquals(404, call("GET", "/api/v1/inventory/items/nohost", null, session).status());
        assertEquals(404, call("POST", "/api/v1/inventory/item/web1/nosource", "{}", session).status());

        Result created = call("POST", "/api/v1/inventory/item/web1/asset", "{\"remoteId\":\"A-1\"}", session);
        assertEquals(201, created.status());
        assertEquals("", json(created).get("label").asText());
        assertEquals(200, call("POST", "/api/v1/inventory/item/web1/asset", "{\"label\":\"Web\"}", session).status());
        JsonNode item = json(call("GET", "/api/v1/inventory/item/web1/asset", null, session));
        assertEquals("A-1", item.get("remoteId").asText());
        assertEquals("Web", item.get("label").asText());

        JsonNode client = json(call("DELETE", "/api/v1/inventory/item/web1/asset", null, session));
        assertEquals("web1", client.get("key").asText());
        assertEquals(0, client.get("items").size());
        assertEquals(404, call("GET", "/api/v1/inventory/item/web1/asset", null, session).status());
        call("DELETE", "/api/v1/inventory/source/asset", null, session);
    }

    @Test
    public void settingsChangeOnlyWherePositiveAndBoundTheClients() {
        int timeout = json(call("GET", "/api/v1/inventory/settings", null, session)).get("queryTimeoutMillis").asInt();
        JsonNode changed = json(call("POST", "/api/v1/inventory/settings", "{\"maxClients\":1,\"queryTimeoutMillis\":0}", session));
        assertEquals(1, changed.get("maxClients").asInt());
        assertEquals(timeout, changed.get("queryTimeoutMillis").asInt());
        JsonNode clients = json(call("GET", "/api/v1/inventory/clients", null, session));
        assertEquals(1, clients.size());
        assertEquals("web1", clients.get(0).get("key").asText());
        call("POST", "/api/v1/inventory/settings", "{\"maxClients\":1000}", session);
    }

    @Test
    public void lookupResolvesTheHostname() {
        assertTrue(json(call("GET", "/api/v1/inventory/lookup/localhost", null, session)).toString().contains("127.0.0.1"));
        assertEquals(0, json(call("GET", "/api/v1/inventory/lookup/nosuch.invalid", null, session)).size());
        assertEquals(401, call("GET", "/api/v1/inventory/lookup/localhost", null, null).status());
    }
}
