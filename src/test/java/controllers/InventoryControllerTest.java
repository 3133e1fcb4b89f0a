/*
 * Checks the inventory API: sources that name an index field, clients derived from the hosts that
 * sent events, per-client items for each source, the client and timeout settings, and hostname
 * lookup. setUp ingests one event from db1 and one from web1, two seconds later, so the inventory
 * starts with those two clients.
 */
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

    /**
     * Prefixes the inventory route and adds the shared session. body is null for GET and DELETE.
     */
    private static Result inv(String method, String path, String body) {
        return call(method, "/api/v1/inventory/" + path, body, session);
    }

    @Test
    public void sourcesAreAddedReadUpdatedAndRemoved() {
        Result added = inv("POST", "source", "{\"id\":\"cmdb\",\"indexName\":\"cmdb_id\"}");
        assertEquals(201, added.status());
        // With no label given, the label defaults to the id.
        assertEquals("cmdb", json(added).get("label").asText());
        // Posting an existing id answers 200 instead of 201 and keeps the first indexName, so it
        // is not an update. Changes go through source/{id}, where an empty indexName is refused.
        assertEquals(200, inv("POST", "source", "{\"id\":\"cmdb\",\"indexName\":\"other\"}").status());
        assertEquals("cmdb_id", json(inv("GET", "sources", null)).get(0).get("indexName").asText());
        assertEquals(400, inv("POST", "source/cmdb", "{\"indexName\":\"\"}").status());
        assertEquals(200, inv("POST", "source/cmdb", "{\"label\":\"CMDB\"}").status());
        assertEquals("CMDB", json(inv("GET", "source/cmdb", null)).get("label").asText());
        assertEquals(200, inv("DELETE", "source/cmdb", null).status());
        assertEquals(404, inv("GET", "source/cmdb", null).status());
        assertEquals(404, inv("DELETE", "source/cmdb", null).status());
    }

    @Test
    public void sourceIdAndIndexNameFollowTheFieldRules() {
        // Errors come back as plain text. An index name that starts with a digit is invalid, and
        // reserved fields are matched ignoring case, so Text is refused.
        assertEquals("id must be set", Helpers.contentAsString(inv("POST", "source", "{\"indexName\":\"x\"}")));
        assertEquals("Invalid index name", Helpers.contentAsString(inv("POST", "source", "{\"id\":\"s\",\"indexName\":\"2x\"}")));
        assertEquals("Cannot use reserved field for index name 'text'",
            Helpers.contentAsString(inv("POST", "source", "{\"id\":\"s\",\"indexName\":\"Text\"}")));
    }

    @Test
    public void clientsAreTheHostsAndCarryOneItemPerSource() {
        inv("POST", "source", "{\"id\":\"asset\",\"indexName\":\"asset\"}");
        // web1 starts with no items. An unknown host or source gets 404.
        assertEquals(0, json(inv("GET", "items/web1", null)).size());
        assertEquals(404, inv("GET", "items/nohost", null).status());
        assertEquals(404, inv("POST", "item/web1/nosource", "{}").status());
        Result created = inv("POST", "item/web1/asset", "{\"remoteId\":\"A-1\"}");
        assertEquals(201, created.status());
        // An item created with only remoteId gets an empty label. The second POST to the same path
        // sets the label and keeps remoteId.
        assertEquals("", json(created).get("label").asText());
        assertEquals(200, inv("POST", "item/web1/asset", "{\"label\":\"Web\"}").status());
        JsonNode item = json(inv("GET", "item/web1/asset", null));
        assertEquals("A-1 Web", item.get("remoteId").asText() + " " + item.get("label").asText());
        // Deleting an item answers with the updated client, here web1 with no items left. The
        // source is then removed so that other tests see the same source list.
        JsonNode client = json(inv("DELETE", "item/web1/asset", null));
        assertEquals("web1 0", client.get("key").asText() + " " + client.get("items").size());
        assertEquals(404, inv("GET", "item/web1/asset", null).status());
        inv("DELETE", "source/asset", null);
    }

    @Test
    public void settingsChangeOnlyWherePositiveAndBoundTheClients() {
        assertEquals(2, json(inv("GET", "clients", null)).size());
        int timeout = json(inv("GET", "settings", null)).get("queryTimeoutMillis").asInt();
        // maxClients 1 is applied, but the 0 timeout is not, because only positive values change.
        // With one client allowed, the newer host web1 is kept.
        JsonNode changed = json(inv("POST", "settings", "{\"maxClients\":1,\"queryTimeoutMillis\":0}"));
        assertEquals(timeout, changed.get("queryTimeoutMillis").asInt());
        assertEquals("[web1]", json(inv("GET", "clients", null)).findValuesAsText("key").toString());
        // Restores a wide bound so tests that run later still see both clients.
        inv("POST", "settings", "{\"maxClients\":1000}");
    }

    @Test
    public void lookupResolvesTheHostname() {
        assertTrue(json(inv("GET", "lookup/localhost", null)).toString().contains("127.0.0.1"));
        // A name that cannot be resolved gives an empty list rather than an error.
        assertEquals(0, json(inv("GET", "lookup/nosuch.invalid", null)).size());
        assertEquals(401, call("GET", "/api/v1/inventory/lookup/localhost", null, null).status());
    }
}
