/*
 * Returns the Call for a GET of api/v2/usage-reports, joined to the by-name prefix each time it is
 * requested.
 */
package controllers.v2

import play.api.mvc.Call

class ReverseUsageReportsController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getUsage(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/usage-reports")
  }

}
