/*
 * Builds Call values (an HTTP method plus a URL) for the current user's settings endpoint, one for
 * POST updates and one for GET reads. Each URL is rebuilt from the by-name prefix on every call.
 */
package controllers.v2

import play.api.mvc.{Call, QueryStringBindable}
import play.core.routing._

class ReverseUserSettingsController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def updateUserSettings(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/users/self/settings")
  }

  def getUserSettings(includeExtendedData:Boolean = false): Call = {
    
    // includeExtendedData is added only when true, so getUserSettings() gives
    // "api/v2/users/self/settings" with no query string.
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/self/settings" + queryString(List(if(!includeExtendedData) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("includeExtendedData", includeExtendedData)))))
  }

}
