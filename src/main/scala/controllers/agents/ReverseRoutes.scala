/*
 * Builds Play Call values (an HTTP method plus a URL) for the agent API, with one class per
 * controller, each given a by-name prefix. Every method joins the prefix, the separator from
 * _defaultPrefix, the fixed "api/v1/" segment and its own route path. Path parameters go through
 * PathBindable and dynamicString. Query parameters are appended only when they differ from their
 * defaults. The prefix is the only shared input, and because it is by-name it is evaluated again
 * on each call.
 */
import play.api.mvc.{QueryStringBindable, PathBindable, Call}
import play.core.routing.queryString

// Reverse routes for the agent controllers
package controllers.agents {

  class ReverseAgentsController(_prefix: => String) {
    /**
     * Avoids a doubled or missing slash: prefix "/" gives "/api/v1/agent", while prefix "/app"
     * gives "/app/api/v1/agent".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Chooses between two URL shapes depending on whether a namespace is given; both use DELETE.
     */
    def deleteAgentsGroup(groupName:String, cpNameSpace:String): Call = {
      
      (groupName: @unchecked, cpNameSpace: @unchecked) match {
      
        // Without a namespace the route has no namespace segment
        case (groupName, cpNameSpace) if cpNameSpace == "" =>
          // The route context records the fixed cpNameSpace value that selected this shorter
          // route.
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("cpNameSpace", ""))); _rrc
          Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/" + "agent/groups/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("groupName", groupName)))
      
        case (groupName, cpNameSpace)  =>
          
          // The namespace comes before the group name, so groupName "g1" with cpNameSpace "ns" and
          // prefix "/" gives "/api/v1/agent/groups/ns/g1".
          Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/" + "agent/groups/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("cpNameSpace", cpNameSpace)) + "/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("groupName", groupName)))
      
      }
    
    }
  

    def getAgentsList(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent")
    }
  
    def getAgentGroups(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent/groups")
    }
  
    /**
     * Same path as getAgentGroups; only the HTTP method tells the two routes apart.
     */
    def addAgentsGroup(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/" + "agent/groups")
    }
  
    def searchAgents(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/" + "agent/search")
    }
  
    def upsertAgentsGroup(groupName:String): Call = {
      
      // Same path as the namespace-less delete route, but with PUT.
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/" + "agent/groups/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("groupName", groupName)))
    }
  
  }

  class ReverseAgentPackagesController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * 32 is the default bitness and is left out, so the URL then has no query string; 64 adds
     * "?osBitness=64".
     */
    def downloadByType(packageType:String, osBitness:Integer = 32): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent/install-packages/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("packageType", packageType)) + queryString(List(if(osBitness == 32) None else Some(implicitly[QueryStringBindable[Integer]].unbind("osBitness", osBitness)))))
    }
  
    def upload(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/" + "agent/packages")
    }
  
    def getInfo(packageType:String, version:String = "", osBitness:Integer = 32): Call = {
      
      // Each query parameter is dropped when it equals its default, and queryString joins the
      // rest, so version "1.2" with bitness 64 gives "?version=1.2&osBitness=64".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent/packages/info/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("packageType", packageType)) + queryString(List(if(version == "") None else Some(implicitly[QueryStringBindable[String]].unbind("version", version)), if(osBitness == 32) None else Some(implicitly[QueryStringBindable[Integer]].unbind("osBitness", osBitness)))))
    }
  
    def downloadByName(fileName:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent/packages/files/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("fileName", fileName)))
    }
  
    def deleteByName(fileName:String): Call = {
      
      // Shares its path with downloadByName and differs only in using DELETE.
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/" + "agent/packages/files/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("fileName", fileName)))
    }
  
  }

  /**
   * Both methods build the same per-agent path; set uses PUT and get uses GET.
   */
  class ReverseAgentStatusController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def set(agentId:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/" + "agent/status/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("agentId", agentId)))
    }
  
    def get(agentId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent/status/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("agentId", agentId)))
    }
  
  }

  /**
   * These routes live under "internal/agent" rather than "agent", on one path split into POST and
   * GET.
   */
  class ReverseAgentAutoUpdateController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def enableAutoUpdate(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/" + "internal/agent/autoupdate")
    }
  
    def isAutoUpdateEnabled(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "internal/agent/autoupdate")
    }
  
  }

  class ReverseAgentConfigController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def set(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/" + "agent/config")
    }
  
    def get(agentId:String, hash:String = ""): Call = {
      
      // The hash is sent only when non-empty, so get("a1") yields just "/api/v1/agent/config/a1"
      // with prefix "/".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/" + "agent/config/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("agentId", agentId)) + queryString(List(if(hash == "") None else Some(implicitly[QueryStringBindable[String]].unbind("hash", hash)))))
    }
  
  }

}
