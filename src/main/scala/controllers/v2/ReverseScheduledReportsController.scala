/*
 * Produces Call objects for the scheduled-report routes under api/v2/reports. Collection-level
 * routes take no arguments, while per-report routes insert an id path segment. Because _prefix is
 * by-name, each method re-reads it, so a changed prefix shows up in the next Call built.
 */
package controllers.v2

import play.api.mvc.{Call, QueryStringBindable}
import play.core.routing._

class ReverseScheduledReportsController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def deleteScheduledReport(id:String): Call = {
    
    // The id goes through the String path binder and dynamicString, which escapes it as a single
    // path segment.
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/reports/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("id", id)))
  }

  def testScheduledReport(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/reports/test")
  }

  def batchSubscribe(): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/reports/batch-subscribe")
  }

  def getSpecificScheduledReport(id:String, showDetails:Boolean = false): Call = {
    
    // showDetails is appended only when true: getSpecificScheduledReport("r1") gives
    // "api/v2/reports/r1", and adding showDetails = true gives
    // "api/v2/reports/r1?showDetails=true".
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/reports/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("id", id)) + queryString(List(if(!showDetails) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("showDetails", showDetails)))))
  }

  def editScheduledReport(id:String): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/reports/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("id", id)))
  }

  def createScheduledReport(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/reports")
  }

  def getScheduledReports(showDetails:Boolean = false): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/reports" + queryString(List(if(!showDetails) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("showDetails", showDetails)))))
  }

}
