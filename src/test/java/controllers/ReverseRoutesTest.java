/*
 * Checks that Play's generated reverse routers give the expected URL, HTTP method or JavaScript
 * route name for actions in the root, v2 and agents controller packages, by calling each router
 * directly.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReverseRoutesTest {

    @Test
    public void reverseRoutersBuildTheirCalls() {
        assertEquals("/api/v1/version", routes.VersionController.get().url());
        assertEquals("DELETE", routes.ProxyController.delete("p1", true).method());
        // The path argument fills the proxy id segment, and the boolean becomes the query string
        // force=true.
        assertEquals("/api/v2/proxies/p1?force=true", routes.ProxyController.delete("p1", true).url());
        assertEquals("controllers.VersionController.get", routes.javascript.VersionController.get().name());
        assertEquals("/api/v2/deployment/new", controllers.v2.routes.LIDeploymentController.newDeployment().url());
        assertEquals("/api/v1/agent/groups", controllers.agents.routes.AgentsController.getAgentGroups().url());
    }
}
