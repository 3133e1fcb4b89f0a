/*
 * Holds one reverse router for each of the five agent controllers, so other code can build URLs
 * for their actions from the controller name. The nested javascript class holds the matching
 * JavaScript reverse routers.
 */
package controllers.agents;

import router.RoutesPrefix;

public class routes {
  
  /**
   * Every reverse router is built with the same RoutesPrefix.byNamePrefix() value, so URLs built
   * through them share one prefix.
   */
  public static final controllers.agents.ReverseAgentsController AgentsController = new controllers.agents.ReverseAgentsController(RoutesPrefix.byNamePrefix());
  public static final controllers.agents.ReverseAgentPackagesController AgentPackagesController = new controllers.agents.ReverseAgentPackagesController(RoutesPrefix.byNamePrefix());
  public static final controllers.agents.ReverseAgentStatusController AgentStatusController = new controllers.agents.ReverseAgentStatusController(RoutesPrefix.byNamePrefix());
  public static final controllers.agents.ReverseAgentAutoUpdateController AgentAutoUpdateController = new controllers.agents.ReverseAgentAutoUpdateController(RoutesPrefix.byNamePrefix());
  public static final controllers.agents.ReverseAgentConfigController AgentConfigController = new controllers.agents.ReverseAgentConfigController(RoutesPrefix.byNamePrefix());

  /**
   * The JavaScript reverse routers for the same five controllers, each built with the same prefix.
   */
  public static class javascript {
    
    public static final controllers.agents.javascript.ReverseAgentsController AgentsController = new controllers.agents.javascript.ReverseAgentsController(RoutesPrefix.byNamePrefix());
    public static final controllers.agents.javascript.ReverseAgentPackagesController AgentPackagesController = new controllers.agents.javascript.ReverseAgentPackagesController(RoutesPrefix.byNamePrefix());
    public static final controllers.agents.javascript.ReverseAgentStatusController AgentStatusController = new controllers.agents.javascript.ReverseAgentStatusController(RoutesPrefix.byNamePrefix());
    public static final controllers.agents.javascript.ReverseAgentAutoUpdateController AgentAutoUpdateController = new controllers.agents.javascript.ReverseAgentAutoUpdateController(RoutesPrefix.byNamePrefix());
    public static final controllers.agents.javascript.ReverseAgentConfigController AgentConfigController = new controllers.agents.javascript.ReverseAgentConfigController(RoutesPrefix.byNamePrefix());
  }

}
