/*
 * Covers listing, exporting and deleting a user's own content and shared content. save writes an
 * item through UserContentDAO with a fresh UUID as its id. sharedField stores an extracted field
 * through ExtractedFieldDAO and returns the id it was saved under. REST calls then read these
 * items back. Items saved for the admin User appear as user content, and items saved with a null
 * owner appear as shared content.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.UserContentDAO;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

/** User and shared content. Imports stay refused (no licence), so content is put in the stores directly. */
public class UserContentControllerTest extends ApiTest {
    private static final String USER = "/api/v1/content/usercontent";
    private static final String SHARED = "/api/v1/content/sharedcontent";
    private static String session;
    private static User admin;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // Built with the same name as the signed-in admin, so items saved for it show up in that
        // session's user content.
        admin = new User(ADMIN, "Local");
    }

    private static String save(User owner, String kind, String json) {
        String id = UUID.randomUUID().toString();
        // The id is written into the JSON before saving, so the test knows it without reading it
        // back.
        new UserContentDAO().saveItem(owner, kind, JsonUtils.parseToObject(json).put("id", id));
        return id;
    }

    private static String sharedField(String name) {
        // After Java and JSON unescaping the regex is \d+; getSavedId is read only after
        // saveExtractedField has run.
        ExtractedField field = new ExtractedField(null, JsonUtils.parseToObject("{\"name\":\"" + name + "\",\"regex\":\"\\\\d+\"}"));
        new ExtractedFieldDAO().saveExtractedField(field);
        return field.getSavedId().toString();
    }

    @Test
    public void importsAreRefusedWithoutLicence() {
        String pack = "{\"name\":\"Mine\",\"namespace\":\"com.vmware.mine\"}";
        // Both the user and the shared import answer 403.
        assertEquals(403, call("POST", USER, pack, session).status());
        assertEquals(403, call("POST", SHARED, pack, session).status());
    }

    @Test
    public void userContentIsListedExportedAndDeleted() {
        String dashboard = save(admin, UserContentDAO.DASHBOARDS, "{\"name\":\"Mine\"}");
        String query = save(admin, UserContentDAO.QUERIES, "{\"name\":\"Errors\"}");
        assertEquals("Mine", json(call("GET", USER + "/dashboard", null, session)).get(0).get("name").asText());
        // The URL segment bookmarkedquery lists what was saved under QUERIES.
        assertEquals(query, json(call("GET", USER + "/bookmarkedquery", null, session)).get(0).get("id").asText());

        Result export = call("GET", USER + "?namespace=org.example.mine", null, session);
        assertEquals(200, export.status());
        JsonNode pack = json(export);
        assertEquals("org.example.mine", pack.get("namespace").asText());
        assertEquals("Mine", pack.get("dashboards").get(0).get("name").asText());
        // The export leaves out item ids, so the pack carries names but not local ids.
        assertFalse(pack.get("dashboards").get(0).has("id"));

        assertEquals(200, call("DELETE", USER + "/dashboard/" + dashboard, null, session).status());
        // A second delete of the same dashboard gives 404, and so does deleting an unknown
        // extracted field id.
        assertEquals(404, call("DELETE", USER + "/dashboard/" + dashboard, null, session).status());
        assertEquals(200, call("DELETE", USER + "/bookmarkedquery/" + query, null, session).status());
        assertEquals(404, call("DELETE", USER + "/extractedfield/" + UUID.randomUUID(), null, session).status());
    }

    @Test
    public void theExportChecksNamespaceAndUser() {
        // A namespace that starts with a digit gives 400, a userId that is not a UUID gives 400,
        // and a well-formed but unknown userId gives 404.
        assertEquals(400, call("GET", USER + "?namespace=9bad", null, session).status());
        assertEquals(400, call("GET", USER + "?namespace=org.example.a&userId=nope", null, session).status());
        assertEquals(404, call("GET", USER + "?namespace=org.example.a&userId=" + UUID.randomUUID(), null, session).status());
    }

    @Test
    public void sharedContentCarriesTheFieldsItUsesAndGuardsThem() {
        String field = sharedField("status_code");
        // The widget names status_code, which ties the saved field to this shared dashboard.
        save(null, UserContentDAO.DASHBOARDS, "{\"name\":\"Status\",\"widgets\":[{\"field\":\"status_code\"}]}");
        assertEquals("status_code", json(call("GET", SHARED + "/extractedfield", null, session)).get(0).get("name").asText());
        assertEquals("Status", json(call("GET", SHARED + "/dashboard", null, session)).get(0).get("name").asText());

        Result export = call("GET", SHARED + "?namespace=org.example.shared", null, session);
        assertEquals(200, export.status());
        // The shared export is sent as text/plain even though its body parses as JSON.
        assertEquals("text/plain", export.contentType().get());
        JsonNode pack = json(export);
        assertEquals("1.0", pack.get("contentVersion").asText());
        assertEquals("status_code", pack.get("extractedFields").get(0).get("name").asText());

        // Deleting a field that a shared dashboard uses is refused with 409 unless force=true is
        // given.
        assertEquals(409, call("DELETE", SHARED + "/extractedfield/" + field, null, session).status());
        assertEquals(200, call("DELETE", SHARED + "/extractedfield/" + field + "?force=true", null, session).status());
        assertEquals(404, call("DELETE", SHARED + "/dashboard/" + UUID.randomUUID(), null, session).status());
    }
}
