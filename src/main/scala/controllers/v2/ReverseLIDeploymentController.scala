/*
 * Yields POST Calls for the deployment steps under api/v2/deployment. None of them take arguments,
 * so each URL is fixed apart from the by-name prefix, which is re-evaluated on every call.
 * Building a Call does not send a request.
 */
package controllers.v2

import play.api.mvc.Call

class ReverseLIDeploymentController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def joinDeployment(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/deployment/join")
  }

  def waitUntilStarted(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/deployment/waitUntilStarted")
  }

  def newDeployment(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/deployment/new")
  }

  def approveDeployment(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/deployment/approve")
  }

}
