/*
 * End-to-end checks of the v1 access-control API over HTTP: local users, roles and their
 * capabilities, data sets, directory user groups and self-deletion. The class deploys once and
 * signs in as the admin once. Every test reuses that session while creating its own users, roles
 * and data sets under names no other test uses. Requests go through helpers inherited from
 * ApiTest, and each assertion checks a status code or a field of the JSON answer.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class AccessControlTest extends ApiTest {
    /**
     * The admin session from setup, shared by every test.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        // Deploys before signing in, since the admin session is taken from the deployed server.
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    private static String createUser(String name) {
        // The name is spliced into the JSON unescaped, so callers pass plain names; the same name
        // also builds the e-mail address.
        Result result = call("POST", "/api/v1/users", "{\"username\":\"" + name + "\",\"password\":\"Pw1!\",\"email\":\"" + name + "@x.y\"}", session);
        assertEquals(201, result.status());
        // Returns the id the server assigned, read from the 201 body.
        return json(result).get("id").asText();
    }

    private static String createRole(String body) {
        Result result = call("POST", "/api/v1/roles", body, session);
        assertEquals(201, result.status());
        return json(result).get("id").asText();
    }

    @Test
    public void aCreatedUserSignsInUntilDeleted() {
        String id = createUser("ann");
        // User names clash regardless of case and of surrounding spaces: both variants of the
        // existing name get 409.
        assertEquals(409, call("POST", "/api/v1/users", "{\"username\":\"ANN\",\"password\":\"x\"}", session).status());
        assertEquals(409, call("POST", "/api/v1/users", "{\"username\":\" ann \",\"password\":\"x\"}", session).status());
        // A user without a password is refused with 400.
        assertEquals(400, call("POST", "/api/v1/users", "{\"username\":\"carl\"}", session).status());
        assertTrue(json(call("GET", "/api/v1/users?type=Local", null, session)).get("users").toString().contains("\"ann\""));
        // An unknown type filter is a 400, not an empty list.
        assertEquals(400, call("GET", "/api/v1/users?type=Nope", null, session).status());

        assertEquals(200, call("POST", "/api/v1/users/" + id, "{\"email\":\"new@x.y\"}", session).status());
        // Gives one capability to the user directly and another through a role; the two reads
        // below show that both take effect.
        assertEquals(200, call("PUT", "/api/v1/users/" + id + "/capabilities", "{\"capabilities\":[{\"id\":\"LICENSE\",\"access\":\"VIEW\"}]}", session).status());
        String role = createRole("{\"name\":\"Hosts\",\"capabilities\":[{\"id\":\"HOSTS\",\"access\":\"VIEW\"}]}");
        assertEquals(200, call("POST", "/api/v1/users/" + id, "{\"roleIds\":[\"" + role + "\"]}", session).status());
        assertEquals("VIEW", json(call("GET", "/api/v1/users/" + id + "/capabilities/LICENSE", null, session)).get("access").asText());
        assertEquals("VIEW", json(call("GET", "/api/v1/users/" + id + "/capabilities/HOSTS", null, session)).get("access").asText());
        // PATCH changes the password without losing the e-mail set earlier by POST, as the next
        // read confirms.
        assertEquals(200, call("PATCH", "/api/v1/users/" + id, "{\"password\":\"Changed2!\"}", session).status());
        assertEquals("new@x.y", json(call("GET", "/api/v1/users/" + id, null, session)).get("email").asText());
        // Signing in with the new password proves the change; this session is checked again after
        // the delete.
        String annSession = signIn("ann", "Changed2!");
        assertEquals(200, call("GET", "/api/v1/sessions/current", null, annSession).status());

        assertEquals(200, call("DELETE", "/api/v1/users/" + id, null, session).status());
        // Deleting the user ends its live session and refuses a fresh sign-in with the same
        // credentials.
        assertEquals(401, call("GET", "/api/v1/sessions/current", null, annSession).status());
        assertEquals(401, call("POST", "/api/v1/sessions", "{\"username\":\"ann\",\"password\":\"Changed2!\",\"provider\":\"Local\"}", null).status());
        assertEquals(404, call("GET", "/api/v1/users/" + id, null, session).status());
    }

    @Test
    public void aUserMayDoWhatItsRolesGive() {
        String id = createUser("bob");
        String bob = signIn("bob", "Pw1!");
        String approve = "{\"workerAddress\":\"10.0.0.9\"}";
        // Without any role, the new user gets 403 on both the approval and the user list.
        assertEquals(403, call("POST", "/api/v1/deployment/approve", approve, bob).status());
        assertEquals(403, call("GET", "/api/v1/users", null, bob).status());

        String role = createRole("{\"name\":\"Operators\",\"capabilities\":[{\"id\":\"CLUSTER\",\"access\":\"EDIT\"}]}");
        // Adding the user to a role with CLUSTER EDIT is enough for the approval to pass, with no
        // new sign-in.
        assertEquals(200, call("POST", "/api/v1/roles/" + role + "/users", "{\"userIds\":[\"" + id + "\"]}", session).status());
        assertEquals(200, call("POST", "/api/v1/deployment/approve", approve, bob).status());
        assertTrue(json(call("GET", "/api/v1/roles/" + role + "/users", null, session)).toString().contains(id));

        // Capabilities given to the user itself go to a role it owns.
        assertEquals(200, call("PUT", "/api/v1/users/" + id + "/capabilities", "{\"capabilities\":[{\"id\":\"ACCESS_CONTROL\",\"access\":\"VIEW\"}]}", session).status());
        assertEquals(200, call("GET", "/api/v1/users", null, bob).status());
        // VIEW on ACCESS_CONTROL allows listing users but not creating one; even an empty body
        // gets 403, so the access check comes before body validation.
        assertEquals(403, call("POST", "/api/v1/users", "{}", bob).status());
        assertEquals("VIEW", json(call("GET", "/api/v1/users/" + id + "/capabilities/ACCESS_CONTROL", null, session)).get("access").asText());
        // An unknown capability name reads as 404 but is refused as 400 when written.
        assertEquals(404, call("GET", "/api/v1/users/" + id + "/capabilities/NOPE", null, session).status());
        // Two roles: the one added above and the one holding the user's own capabilities.
        assertEquals(2, json(call("GET", "/api/v1/users/" + id + "/groups", null, session)).get("roles").size());
        assertEquals(400, call("POST", "/api/v1/users/" + id + "/capabilities", "{\"capabilities\":[{\"id\":\"NOPE\",\"access\":\"VIEW\"}]}", session).status());

        // Replacing the roles with an empty list takes away the approval right, yet the capability
        // given directly survives, so the user's own role is not among those replaced.
        assertEquals(200, call("PUT", "/api/v1/users/" + id + "/groups", "{\"roleIds\":[]}", session).status());
        assertEquals(403, call("POST", "/api/v1/deployment/approve", approve, bob).status());
        assertEquals("VIEW", json(call("GET", "/api/v1/users/" + id + "/capabilities/ACCESS_CONTROL", null, session)).get("access").asText());
        // A role id that does not exist is refused with 400.
        assertEquals(400, call("POST", "/api/v1/users/" + id + "/groups", "{\"roleIds\":[\"" + java.util.UUID.randomUUID() + "\"]}", session).status());
    }

    @Test
    public void rolesAndTheBuiltInRole() {
        JsonNode roles = json(call("GET", "/api/v1/roles", null, session)).get("roles");
        String superAdmin = null;
        // Keeps the id of the last role marked builtIn.
        for (JsonNode role : roles) {
            if (role.get("builtIn").asBoolean()) {
                superAdmin = role.get("id").asText();
            }
        }
        // The built-in role can be neither renamed nor deleted: both requests get 403.
        assertEquals(403, call("POST", "/api/v1/roles/" + superAdmin, "{\"name\":\"Mine\"}", session).status());
        assertEquals(403, call("DELETE", "/api/v1/roles/" + superAdmin, null, session).status());

        String role = createRole("{\"name\":\"Viewers\"}");
        // Role names are unique regardless of case.
        assertEquals(409, call("POST", "/api/v1/roles", "{\"name\":\"viewers\"}", session).status());
        Result updated = call("POST", "/api/v1/roles/" + role, "{\"description\":\"Look only\"}", session);
        assertEquals("Look only", json(updated).get("description").asText());
        // PUT replaces the capability list and answers with it.
        Result set = call("PUT", "/api/v1/roles/" + role + "/capabilities", "{\"capabilities\":[{\"id\":\"HOSTS\",\"access\":\"VIEW\"}]}", session);
        assertEquals("HOSTS", json(set).get("capabilities").get(0).get("id").asText());
        // Setting access to NONE through POST removes the capability, leaving none.
        assertEquals(200, call("POST", "/api/v1/roles/" + role + "/capabilities", "{\"capabilities\":[{\"id\":\"HOSTS\",\"access\":\"NONE\"}]}", session).status());
        assertEquals(0, json(call("GET", "/api/v1/roles/" + role + "/capabilities", null, session)).get("capabilities").size());

        String dataSet = json(call("POST", "/api/v1/datasets", "{\"name\":\"web\",\"filters\":[{\"field\":\"app\",\"operator\":\"CONTAINS\",\"values\":[\"nginx\"]}]}", session)).get("id").asText();
        // A data set is attached to a role by id and listed back by name.
        assertEquals(200, call("PUT", "/api/v1/roles/" + role + "/datasets", "{\"dataSetIds\":[\"" + dataSet + "\"]}", session).status());
        assertEquals("web", json(call("GET", "/api/v1/roles/" + role + "/datasets", null, session)).get("dataSets").get(0).get("name").asText());

        assertEquals(200, call("DELETE", "/api/v1/roles/" + role, null, session).status());
        assertEquals(404, call("GET", "/api/v1/roles/" + role, null, session).status());
    }

    @Test
    public void dataSets() {
        Result created = call("POST", "/api/v1/datasets", "{\"name\":\"db\",\"filters\":[{\"field\":\"hostname\",\"operator\":\"EQUAL\",\"values\":[\"db1\"]}]}", session);
        assertEquals(201, created.status());
        String id = json(created).get("id").asText();
        // A filter lacking operator and values, and a data set without a name, both get 400.
        assertEquals(400, call("POST", "/api/v1/datasets", "{\"name\":\"x\",\"filters\":[{\"field\":\"a\"}]}", session).status());
        assertEquals(400, call("POST", "/api/v1/datasets", "{\"filters\":[]}", session).status());
        // Renaming keeps the filters, as the next read shows.
        assertEquals("db-hosts", json(call("POST", "/api/v1/datasets/" + id, "{\"name\":\"db-hosts\"}", session)).get("name").asText());
        assertEquals("db1", json(call("GET", "/api/v1/datasets/" + id, null, session)).get("filters").get(0).get("values").get(0).asText());
        assertTrue(json(call("GET", "/api/v1/datasets", null, session)).toString().contains("db-hosts"));

        String user = createUser("dee");
        assertEquals(200, call("POST", "/api/v1/users/" + user + "/datasets", "{\"dataSetIds\":[\"" + id + "\"]}", session).status());
        assertEquals(1, json(call("GET", "/api/v1/users/" + user + "/datasets", null, session)).get("dataSets").size());
        // Deleting the data set also removes it from the user it was given to.
        assertEquals(200, call("DELETE", "/api/v1/datasets/" + id, null, session).status());
        assertEquals(0, json(call("GET", "/api/v1/users/" + user + "/datasets", null, session)).get("dataSets").size());
    }

    @Test
    public void directoryGroupsGetRoles() {
        String role = createRole("{\"name\":\"AD readers\"}");
        String other = createRole("{\"name\":\"AD writers\"}");
        // Creating a group answers 201 with a plain-text body rather than JSON.
        Result added = call("POST", "/api/v1/user-groups", "{\"provider\":\"ActiveDirectory\",\"domain\":\"corp.example\",\"name\":\"Ops\",\"roleIds\":[\"" + role + "\"]}", session);
        assertEquals(201, added.status());
        assertEquals("text/plain", added.contentType().get());
        // A group under the local provider is refused with 400.
        assertEquals(400, call("POST", "/api/v1/user-groups", "{\"provider\":\"Local\",\"domain\":\"d\",\"name\":\"n\"}", session).status());
        // Listing by provider counts only that provider's groups.
        assertEquals(1, json(call("GET", "/api/v1/user-groups/ActiveDirectory", null, session)).get("userGroups").size());
        assertEquals(0, json(call("GET", "/api/v1/user-groups/vIDM", null, session)).get("userGroups").size());

        // The group was created as Ops; this lowercase path still finds it, so the lookup ignores
        // case in the name.
        String path = "/api/v1/user-groups/ActiveDirectory/corp.example/ops";
        assertEquals(200, call("PUT", path, "{\"roleIds\":[\"" + other + "\"]}", session).status());
        // PUT replaced the role list rather than adding to it: only the second role remains.
        assertEquals("[\"" + other + "\"]", json(call("GET", path, null, session)).get("roleIds").toString());
        assertEquals(1, json(call("GET", "/api/v1/user-groups", null, session)).get("userGroups").size());
        assertEquals(200, call("DELETE", path, null, session).status());
        assertEquals(404, call("GET", path, null, session).status());
    }

    @Test
    public void noUserDeletesItself() {
        // The admin's own id comes from its current session.
        String self = json(call("GET", "/api/v1/sessions/current", null, session)).get("userId").asText();
        // Deleting oneself is refused with 400, and the account is still readable afterwards.
        assertEquals(400, call("DELETE", "/api/v1/users/" + self, null, session).status());
        assertEquals(200, call("GET", "/api/v1/users/" + self + "?includeExtendedData=true", null, session).status());
    }
}
