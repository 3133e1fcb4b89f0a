/*
 * Builds Call objects for system-alert routes under api/v2/systemalerts: a collection GET, a batch
 * PATCH, and a GET and PUT on a single alert whose alertid is escaped as one path segment.
 */
package controllers.v2

import play.api.mvc.Call
import play.core.routing._

class ReverseSystemAlertsController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getSpecificSystemAlert(alertid:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/systemalerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertid", alertid)))
  }

  def batchUpdate(): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/systemalerts/batch-update")
  }

  def getSystemAlerts(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/systemalerts")
  }

  def editSystemAlert(alertid:String): Call = {
    
    // This Call carries PUT, unlike the PATCH used by batchUpdate.
    Call("PUT", _prefix + { _defaultPrefix } + "api/v2/systemalerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertid", alertid)))
  }

}
