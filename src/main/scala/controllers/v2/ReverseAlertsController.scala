/*
 * Builds Call objects for alert routes under api/v2/alerts. These cover alert definitions
 * addressed by alertId, their history records addressed by alertId plus a numeric timestamp, and a
 * paged object lookup. Optional query parameters are left out of the URL whenever they equal their
 * declared defaults, so a Call built with defaults matches the bare route. The prefix is by-name
 * and is re-read for every Call.
 */
package controllers.v2

import play.api.mvc.{Call, QueryStringBindable}
import play.core.routing._

class ReverseAlertsController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def loadVropsObjects(nameFilter:String = "", activeOnly:Boolean = false, pageSize:Integer = 0, pageNumber:Integer = 0): Call = {
    
    // Each of the four filters is dropped when it is at its default (empty name, false, 0, 0). For
    // example, loadVropsObjects(activeOnly = true, pageSize = 50) gives
    // "api/v2/alerts/vrops-objects?activeOnly=true&pageSize=50", and with all defaults there is no
    // "?" at all.
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/alerts/vrops-objects" + queryString(List(if(nameFilter == "") None else Some(implicitly[QueryStringBindable[String]].unbind("nameFilter", nameFilter)), if(!activeOnly) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("activeOnly", activeOnly)), if(pageSize == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)))))
  }

  def sendTestAlert(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/alerts/test-alert")
  }

  def createAlert(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/alerts")
  }

  def deleteAlertHistoryRecord(alertId:String, recordTimestamp:Long): Call = {
    
    // The timestamp is a Long rendered by the Long path binder, so deleteAlertHistoryRecord("a1",
    // 42) targets "api/v2/alerts/a1/history/42". The GET and PUT history routes use the same path
    // shape.
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)) + "/history/" + dynamicString(play.api.mvc.PathBindable.bindableLong.unbind("recordTimestamp", recordTimestamp)))
  }

  def batchSubscribe(): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/alerts/batch-subscribe")
  }

  def updateAlert(alertId:String): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)))
  }

  def getAlertHistoryRecord(alertId:String, recordTimestamp:Long): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)) + "/history/" + dynamicString(play.api.mvc.PathBindable.bindableLong.unbind("recordTimestamp", recordTimestamp)))
  }

  def getAlerts(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/alerts")
  }

  def getAlert(alertId:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)))
  }

  def updateAlertHistoryRecord(alertId:String, recordTimestamp:Long): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)) + "/history/" + dynamicString(play.api.mvc.PathBindable.bindableLong.unbind("recordTimestamp", recordTimestamp)))
  }

  def getAlertHistoryRecords(alertId:String, limit:Integer = 20, fromTimestamp:Long = Long.MaxValue): Call = {
    
    // A limit of 20 and a fromTimestamp of Long.MaxValue are the defaults and are omitted, so
    // getAlertHistoryRecords("a1", fromTimestamp = 500) gives
    // "api/v2/alerts/a1/history?fromTimestamp=500".
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)) + "/history" + queryString(List(if(limit == 20) None else Some(implicitly[QueryStringBindable[Integer]].unbind("limit", limit)), if(fromTimestamp == Long.MaxValue) None else Some(implicitly[QueryStringBindable[Long]].unbind("fromTimestamp", fromTimestamp)))))
  }

  def deleteAlert(alertId:String): Call = {
    
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/alerts/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("alertId", alertId)))
  }

}
