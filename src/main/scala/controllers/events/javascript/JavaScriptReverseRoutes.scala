/*
 * Produces JavaScript reverse routes. Each member pairs the controller action's name with
 * JavaScript function source that, run in the browser, builds the same method and URL as the Scala
 * Call builders. The prefix and separator are spliced in as literal text whenever a member is
 * read. Argument encoding happens later, inside the browser, when the function runs. The functions
 * call _wA and _qS, which must be in scope wherever this source is evaluated.
 */
package controllers.events.javascript

import play.api.routing.JavaScriptReverseRoute

// Builds JavaScript reverse routes for the events controller endpoints
class ReverseEventsController(_prefix: => String) {

  /**
   * Same rule as the Scala builders: a slash is inserted only when the prefix does not already end
   * with one.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * The runs of quotes close and reopen Scala raw strings so that the prefix and the
   * PathBindable's javascriptUnbind source are inserted verbatim. With prefix "/app" the URL text
   * becomes "/app/" + "api/v1/messages/ingest/" + encodeURIComponent((...)("agentId", agentId0)).
   */
  def ingestLegacy: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.ingestLegacy",
    """
        function(agentId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/messages/ingest/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("agentId", agentId0))})
        }
      """
    )

  /**
   * Same shape as ingestLegacy, but with PUT and the messages/flush path.
   */
  def flushLegacy: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.flushLegacy",
    """
        function(agentId0) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/messages/flush/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("agentId", agentId0))})
        }
      """
    )

  def ingest: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.ingest",
    """
        function(agentId0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/events/ingest/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("agentId", agentId0))})
          }
        
        }
      """
    )

  /**
   * Takes no arguments, so apart from the prefix the URL is fixed text.
   */
  def queryEvents: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.queryEvents",
    """
        function() {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/events/query"})
          }
        
        }
      """
    )

  /**
   * The Scala builder omits path when it is the empty string, but this function checks path0 ==
   * null instead. A missing value is passed to _qS as null inside the array.
   */
  def simpleQueryEvents: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.simpleQueryEvents",
    """
        function(path0) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/events" + _qS([(path0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("path", path0))])})
          }
        
        }
      """
    )

  def simpleQueryAggregatedEvents: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.simpleQueryAggregatedEvents",
    """
        function(path0) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/aggregated-events" + _qS([(path0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("path", path0))])})
          }
        
        }
      """
    )

  /**
   * Mirrors flushLegacy on the events/flush path, with agentId encoded as one segment.
   */
  def flush: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.events.EventsController.flush",
    """
        function(agentId0) {
        
          if (true) {
            return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/events/flush/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("agentId", agentId0))})
          }
        
        }
      """
    )

}
