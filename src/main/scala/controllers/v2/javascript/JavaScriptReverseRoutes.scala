/*
 * Builds, for each group of HTTP endpoints, JavaScript function source that a browser-side router
 * can call to get the HTTP method and URL of an action. Each class takes a by-name prefix, and
 * every route method reads it and _defaultPrefix at call time, splicing the text into a JavaScript
 * string literal ahead of the fixed path. Path arguments are turned into text by the matching
 * PathBindable's JavaScript and then passed through encodeURIComponent. Optional query arguments
 * go through the QueryStringBindable's JavaScript and the _qS helper. The emitted code relies on
 * _wA and _qS being defined in the scope where the functions run, as Play's JavaScript reverse
 * router provides.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }


package controllers.v2.javascript {

  /**
   * The prefix is by-name, so each access to _prefix re-evaluates the caller's expression,
   * including the two reads inside every route method. A prefix that changes between calls shows
   * up in routes built afterwards.
   */
  class ReverseUserSettingsController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      // Example: a prefix of "/" gives "", so URLs start "/api/v2/...", while a prefix of "/app"
      // gives "/", so URLs start "/app/api/v2/...". An empty prefix also gives "/", since "" does
      // not end with a slash.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The first argument is the action's fully qualified name, under which the route is listed,
     * and the second is JavaScript source. The Scala triple-quoted string closes right after url:"
     * so the prefix text lands inside that JavaScript string literal. The next piece reopens with
     * the closing quote, yielding url:"/app/" + "api/v2/users/self/settings".
     */
    def updateUserSettings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.UserSettingsController.updateUserSettings",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/self/settings"})
        }
      """
    )
  
    /**
     * includeExtendedData is optional on the JavaScript side. A null argument becomes a null entry
     * in the array handed to _qS, which Play's helper leaves out, so the call returns the bare
     * path with no query string. A non-null value is rendered by the Boolean QueryStringBindable's
     * JavaScript as a key and value pair.
     */
    def getUserSettings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.UserSettingsController.getUserSettings",
      """
        function(includeExtendedData0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/self/settings" + _qS([(includeExtendedData0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("includeExtendedData", includeExtendedData0))])})
        }
      """
    )
  
  }

  /**
   * Prefix handling matches the user settings routes. The seven report routes share one path base,
   * api/v2/reports, and differ by HTTP method and by whether an id segment or a showDetails query
   * is added.
   */
  class ReverseScheduledReportsController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The id is converted to text by the String PathBindable's JavaScript and then run through
     * encodeURIComponent. Characters such as a slash or space in the id are therefore
     * percent-encoded instead of splitting the path; for example, id "a/b" yields
     * ".../api/v2/reports/a%2Fb".
     */
    def deleteScheduledReport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.deleteScheduledReport",
      """
        function(id0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Fixed path with no arguments, so the emitted function ignores anything passed to it.
     */
    def testScheduledReport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.testScheduledReport",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports/test"})
        }
      """
    )
  
    /**
     * Uses PATCH on a fixed path; the alerts routes have the same method and path suffix under a
     * different base.
     */
    def batchSubscribe: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.batchSubscribe",
      """
        function() {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports/batch-subscribe"})
        }
      """
    )
  
    /**
     * Combines both argument kinds: id0 becomes an encoded path segment and showDetails1 an
     * optional query pair. getSpecificScheduledReport("r1", true) gives a URL ending in reports/r1
     * followed by a query string carrying showDetails, while null for showDetails1 leaves only
     * reports/r1.
     */
    def getSpecificScheduledReport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.getSpecificScheduledReport",
      """
        function(id0,showDetails1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + _qS([(showDetails1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("showDetails", showDetails1))])})
        }
      """
    )
  
    /**
     * Shares the URL of the get and delete routes for a report; only the method, PATCH, tells them
     * apart.
     */
    def editScheduledReport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.editScheduledReport",
      """
        function(id0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * The collection path has no trailing slash, and POST here and GET in getScheduledReports
     * address the same URL.
     */
    def createScheduledReport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.createScheduledReport",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports"})
        }
      """
    )
  
    /**
     * showDetails0 is the only argument, and omitting it or passing null drops the query string
     * entirely.
     */
    def getScheduledReports: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.ScheduledReportsController.getScheduledReports",
      """
        function(showDetails0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/reports" + _qS([(showDetails0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("showDetails", showDetails0))])})
        }
      """
    )
  
  }

  /**
   * Certificate routes mix two path bases. Trust and host acceptance post to
   * api/v2/trusted-certificates, while lookup and deletion use api/v1/certificates.
   */
  class ReverseTrustedCertificatesController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Only the method and URL are produced here; anything sent with the request is left to the
     * caller.
     */
    def trustCertificate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.TrustedCertificatesController.trustCertificate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/trusted-certificates"})
        }
      """
    )
  
    /**
     * The emitted function wraps its return in an if whose condition is the literal true, so it
     * always takes that branch. thumbprint0 is turned into text by the String PathBindable's
     * JavaScript and then encoded with encodeURIComponent.
     */
    def deleteTrustedCertificate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.TrustedCertificatesController.deleteTrustedCertificate",
      """
        function(thumbprint0) {
        
          if (true) {
            return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/certificates/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("thumbprint", thumbprint0))})
          }
        
        }
      """
    )
  
    /**
     * Gives the same URL as deleteTrustedCertificate for a given thumbprint; only GET differs.
     */
    def getTrustedCertificate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.TrustedCertificatesController.getTrustedCertificate",
      """
        function(thumbprint0) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/certificates/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("thumbprint", thumbprint0))})
          }
        
        }
      """
    )
  
    /**
     * Lists under the v1 collection path, with no arguments and no query string.
     */
    def getTrustedCertificates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.TrustedCertificatesController.getTrustedCertificates",
      """
        function() {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v1/certificates"})
          }
        
        }
      """
    )
  
    /**
     * The path extends the v2 trusted-certificates base with a host segment.
     */
    def acceptHostCertificate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.TrustedCertificatesController.acceptHostCertificate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/trusted-certificates/host"})
        }
      """
    )
  
  }

  /**
   * Holds a single route, so the class is only the prefix plus one fixed GET URL.
   */
  class ReverseUsageReportsController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * No arguments, so the URL is always the prefix followed by api/v2/usage-reports.
     */
    def getUsage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.UsageReportsController.getUsage",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/usage-reports"})
        }
      """
    )
  
  }

  /**
   * All four deployment routes are POSTs to fixed paths under api/v2/deployment with no arguments,
   * so none of them call _qS or a binder.
   */
  class ReverseLIDeploymentController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def joinDeployment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.LIDeploymentController.joinDeployment",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/deployment/join"})
        }
      """
    )
  
    def waitUntilStarted: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.LIDeploymentController.waitUntilStarted",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/deployment/waitUntilStarted"})
        }
      """
    )
  
    def newDeployment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.LIDeploymentController.newDeployment",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/deployment/new"})
        }
      """
    )
  
    def approveDeployment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.LIDeploymentController.approveDeployment",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/deployment/approve"})
        }
      """
    )
  
  }

  /**
   * History records nest under an alert as api/v2/alerts/{alertId}/history/{recordTimestamp}, with
   * each segment encoded separately. The list of records sits at the same base without the
   * timestamp and takes query filters.
   */
  class ReverseAlertsController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * All four query arguments are optional, and each is checked against null on its own, so any
     * subset can be sent. For instance, (null, true, 20, null) yields only the activeOnly and
     * pageSize pairs, in that order. pageSize and pageNumber use the java.lang.Integer binder, and
     * nameFilter uses the String one.
     */
    def loadVropsObjects: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.loadVropsObjects",
      """
        function(nameFilter0,activeOnly1,pageSize2,pageNumber3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/vrops-objects" + _qS([(nameFilter0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("nameFilter", nameFilter0)), (activeOnly1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("activeOnly", activeOnly1)), (pageSize2 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize2)), (pageNumber3 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber3))])})
        }
      """
    )
  
    def sendTestAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.sendTestAlert",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/test-alert"})
        }
      """
    )
  
    def createAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.createAlert",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts"})
        }
      """
    )
  
    /**
     * recordTimestamp is rendered by the Long PathBindable's JavaScript before encoding, with the
     * literal "/history/" between the two segments. For example, alert "x" with timestamp 1700
     * gives ".../alerts/x/history/1700".
     */
    def deleteAlertHistoryRecord: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.deleteAlertHistoryRecord",
      """
        function(alertId0,recordTimestamp1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0)) + "/history/" + encodeURIComponent((""" + implicitly[PathBindable[Long]].javascriptUnbind + """)("recordTimestamp", recordTimestamp1))})
        }
      """
    )
  
    /**
     * Same PATCH batch-subscribe pattern as the scheduled reports, under the alerts base.
     */
    def batchSubscribe: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.batchSubscribe",
      """
        function() {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/batch-subscribe"})
        }
      """
    )
  
    def updateAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.updateAlert",
      """
        function(alertId0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0))})
        }
      """
    )
  
    /**
     * GET, PUT and DELETE all target this same history-record URL built from alertId and
     * recordTimestamp.
     */
    def getAlertHistoryRecord: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.getAlertHistoryRecord",
      """
        function(alertId0,recordTimestamp1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0)) + "/history/" + encodeURIComponent((""" + implicitly[PathBindable[Long]].javascriptUnbind + """)("recordTimestamp", recordTimestamp1))})
        }
      """
    )
  
    /**
     * GET on the bare collection takes no paging or filter arguments, unlike loadVropsObjects.
     */
    def getAlerts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.getAlerts",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts"})
        }
      """
    )
  
    def getAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.getAlert",
      """
        function(alertId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0))})
        }
      """
    )
  
    def updateAlertHistoryRecord: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.updateAlertHistoryRecord",
      """
        function(alertId0,recordTimestamp1) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0)) + "/history/" + encodeURIComponent((""" + implicitly[PathBindable[Long]].javascriptUnbind + """)("recordTimestamp", recordTimestamp1))})
        }
      """
    )
  
    /**
     * alertId0 is required and goes into the path, while limit1 and fromTimestamp2 are optional
     * query pairs using the Integer and Long binders. With both null, the URL ends in "/history"
     * with no query string.
     */
    def getAlertHistoryRecords: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.getAlertHistoryRecords",
      """
        function(alertId0,limit1,fromTimestamp2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0)) + "/history" + _qS([(limit1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("limit", limit1)), (fromTimestamp2 == null ? null : (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("fromTimestamp", fromTimestamp2))])})
        }
      """
    )
  
    /**
     * Same alert URL as getAlert and updateAlert; only the method, DELETE, differs.
     */
    def deleteAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.AlertsController.deleteAlert",
      """
        function(alertId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/alerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertId", alertId0))})
        }
      """
    )
  
  }

  /**
   * System alerts use the segment systemalerts, without a hyphen, and name their id argument
   * alertid.
   */
  class ReverseSystemAlertsController(_prefix: => String) {

    // Adds a slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Reads one alert by its encoded alertid segment; editSystemAlert sends PUT to the same URL.
     */
    def getSpecificSystemAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.SystemAlertsController.getSpecificSystemAlert",
      """
        function(alertid0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/systemalerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertid", alertid0))})
        }
      """
    )
  
    /**
     * Fixed PATCH path. batch-update sits at the same level as the id segments, so
     * getSpecificSystemAlert with the id "batch-update" yields this same path.
     */
    def batchUpdate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.SystemAlertsController.batchUpdate",
      """
        function() {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/systemalerts/batch-update"})
        }
      """
    )
  
    def getSystemAlerts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.SystemAlertsController.getSystemAlerts",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/systemalerts"})
        }
      """
    )
  
    /**
     * This route uses PUT, whereas updateAlert uses PATCH; both encode the id segment the same
     * way.
     */
    def editSystemAlert: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.v2.SystemAlertsController.editSystemAlert",
      """
        function(alertid0) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/systemalerts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("alertid", alertid0))})
        }
      """
    )
  
  }

}
