/*
 * Builds Play Call values, each an HTTP method plus URL, for the events endpoints, so callers get
 * URLs without writing paths by hand. Each method joins the by-name prefix, the separator from
 * _defaultPrefix, a fixed path, and either an encoded path segment or an optional query string.
 * Because the prefix is by-name, it is read again on every call.
 */
package controllers.events

import play.api.mvc.Call
import play.core.routing.queryString
import play.core.routing.dynamicString

// Builds reverse-routed calls for the events controller endpoints
class ReverseEventsController(_prefix: => String) {

  /**
   * Adds a slash only when the prefix lacks one. A prefix of "/app" gives
   * "/app/api/v1/events/query", while "/" gives "/api/v1/events/query" with no double slash.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def ingestLegacy(agentId:String): Call = {
    
    // agentId is unbound through Play's String PathBindable and wrapped in dynamicString, which
    // percent-encodes it as a single path segment.
    Call("POST", _prefix + { _defaultPrefix } + "api/v1/messages/ingest/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("agentId", agentId)))
  }

  def flushLegacy(agentId:String): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "api/v1/messages/flush/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("agentId", agentId)))
  }

  def ingest(agentId:String): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v1/events/ingest/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("agentId", agentId)))
  }

  def queryEvents(): Call = {
    
    () match {
      case () =>
        Call("POST", _prefix + { _defaultPrefix } + "api/v1/events/query")
    }
  }

  def simpleQueryEvents(path:String): Call = {
    
    // An empty path becomes None, so queryString drops the parameter and leaves a bare
    // "api/v1/events". Any other value appends an encoded "?path=...".
    Call("GET", _prefix + { _defaultPrefix } + "api/v1/events" + queryString(List(if(path == "") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("path", path)))))
  }

  def simpleQueryAggregatedEvents(path:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v1/aggregated-events" + queryString(List(if(path == "") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("path", path)))))
  }

  def flush(agentId:String): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "api/v1/events/flush/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("agentId", agentId)))
  }

}
