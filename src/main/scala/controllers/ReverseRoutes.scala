/*
 * Builds Play Call values, each an HTTP method paired with a URL, for the API endpoints, so
 * callers get a URL from typed arguments instead of joining strings by hand. Every class takes a
 * by-name prefix and adds its fixed path after it, using _defaultPrefix to supply a "/" only when
 * the prefix lacks a trailing one. Path arguments pass through a PathBindable and then
 * dynamicString, which percent-encodes each one as a single path segment. Optional query arguments
 * pass through a QueryStringBindable and queryString, and are left out whenever they equal their
 * declared default. No method keeps state or sends a request; each one returns a new Call.
 */
import java.util.UUID
import play.api.mvc.Call
import play.core.routing.{dynamicString, queryString}

package controllers {

  /**
   * Paths under api/v1/log-filter. _prefix is by-name, so it is evaluated again on every
   * _defaultPrefix call and again when the URL is built, and a prefix that changes at run time
   * shows up in the next Call.
   */
  class ReverseLogFilterController(_prefix: => String) {
    def _defaultPrefix: String = {
      // Picks the separator between the prefix and the path. Prefix "/" gives "", so the URL
      // starts "/api/...". Prefix "/app" gives "/", so the URL starts "/app/api/...". An empty
      // prefix also gives "/", because it does not end with a slash.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * edit, delete and getById share the URL api/v1/log-filter/{id} and differ only in the HTTP
     * method the Call carries. dynamicString percent-encodes the id as one segment, so an id "a/b"
     * becomes "a%2Fb" and cannot add a path level.
     */
    def edit(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/log-filter/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    /**
     * addBatch posts to the literal segment batch, which sits at the same depth as {id}.
     * edit("batch") therefore builds the same URL, and only PATCH versus POST tells the two apart.
     */
    def addBatch(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-filter/batch")
    }
  
    def getAll(): Call = {
      
      // With prefix "/" this gives "/api/v1/log-filter". add uses the same URL with POST.
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-filter")
    }
  
    def delete(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/log-filter/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getById(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-filter/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def add(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-filter")
    }
  
  }

  /**
   * Two Calls on api/v1/certificate, one GET and one POST. Neither takes arguments, so both depend
   * only on the prefix.
   */
  class ReverseCertificateController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getCertificate(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/certificate")
    }
  
    def addCertificate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/certificate")
    }
  
  }

  /**
   * Builds the vsphere paths. A configuration is addressed by vcHostname, and each of its hosts by
   * a second segment under /hosts/, so every single-host Call needs both names.
   */
  class ReverseVSphereController(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * updateHost and getHost build the same two-segment URL and encode each part on its own.
     * vcHostname "vc1" and esxiHost "h 1" under prefix "/" give "/api/v1/vsphere/vc1/hosts/h%201".
     */
    def updateHost(vcHostname: String, esxiHost: String): Call = {

      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)) + "/hosts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("esxiHost", esxiHost)))
    }

    def getConfigurations(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vsphere")
    }

    def getHosts(vcHostname: String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)) + "/hosts")
    }

    def getConfiguration(vcHostname: String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)))
    }

    /**
     * The flag defaults to true and is written only when it differs. deleteConfiguration("vc1")
     * yields "/api/v1/vsphere/vc1" with no query, while passing false appends
     * "?removeEsxiHostsConfiguration=false".
     */
    def deleteConfiguration(vcHostname: String, removeEsxiHostsConfiguration: Boolean = true): Call = {

      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)) + queryString(List(if (removeEsxiHostsConfiguration == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("removeEsxiHostsConfiguration", removeEsxiHostsConfiguration)))))
    }

    /**
     * updateHosts and getHosts share the /hosts URL and differ only by PUT against GET.
     */
    def updateHosts(vcHostname: String): Call = {

      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)) + "/hosts")
    }

    /**
     * testconnection is a fixed literal beside the {vcHostname} pattern.
     * getConfiguration("testconnection") builds the same URL, with GET instead of POST.
     */
    def testVsphereConnection(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vsphere/testconnection")
    }

    def addConfiguration(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vsphere")
    }

    def getHost(vcHostname: String, esxiHost: String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)) + "/hosts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("esxiHost", esxiHost)))
    }

    def updateConfiguration(vcHostname: String): Call = {

      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/vsphere/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vcHostname", vcHostname)))
    }

  }

  /**
   * Paths under api/v1/notification/webhook. Per-webhook Calls append the encoded webhookId. The
   * collection URL is used by both POST (createConfig) and PUT (updateConfig), with no id at all.
   */
  class ReverseNotificationWebhookConfigController(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def updateWebhook(webhookId: String): Call = {

      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/notification/webhook/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("webhookId", webhookId)))
    }

    def getWebhookConfig(webhookId: String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notification/webhook/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("webhookId", webhookId)))
    }

    def getAllConfigs(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notification/webhook")
    }

    /**
     * test-alert is a fixed segment at the same depth as {webhookId}. Only the POST method
     * separates it from the single-webhook GET, PUT and DELETE URLs.
     */
    def sendTestAlert(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "api/v1/notification/webhook/test-alert")
    }

    def getWebhookAlerts(webhookId: String): Call = {

      // Appends /alerts after the encoded id, giving "/api/v1/notification/webhook/w1/alerts" for
      // webhookId "w1" under prefix "/".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notification/webhook/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("webhookId", webhookId)) + "/alerts")
    }

    /**
     * force is written only when true. deleteWebhook("w1") gives no query string, because
     * queryString drops the None and returns "" for a list with nothing defined.
     * deleteWebhook("w1", force = true) appends "?force=true".
     */
    def deleteWebhook(webhookId: String, force: Boolean = false): Call = {

      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/notification/webhook/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("webhookId", webhookId)) + queryString(List(if (force == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("force", force)))))
    }

    def createConfig(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "api/v1/notification/webhook")
    }

    def updateConfig(): Call = {

      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/notification/webhook")
    }

  }

  /**
   * Four argument-free Calls under api/v1/ui, pairing GET and PUT on browser-session and GET and
   * PUT on language.
   */
  class ReverseUiConfigController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getBrowserSessionConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/ui/browser-session")
    }
  
    def updateLanguageConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/ui/language")
    }
  
    def getLanguageConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/ui/language")
    }
  
    def updateBrowserSessionConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/ui/browser-session")
    }
  
  }

  /**
   * GET and PUT on one fixed retention-threshold URL under notification/config, with no arguments.
   */
  class ReverseRetentionThresholdController(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def updateConfig(): Call = {

      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/notification/config/retention-threshold")
    }

    def getConfig(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notification/config/retention-threshold")
    }

  }

  /**
   * Paths under api/v2/proxies. The version segment is v2 here, unlike most classes, so the
   * literal must stay as written.
   */
  class ReverseProxyController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Adds "?force=true" only when force is true. For id "p1" under prefix "/", the default gives
     * "/api/v2/proxies/p1".
     */
    def delete(id:String, force:Boolean = false): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/proxies/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + queryString(List(if (force == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("force", force)))))
    }
  
    def edit(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/proxies/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/proxies")
    }
  
    def add(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/proxies")
    }
  
    /**
     * The test literal shares a depth with {id}, so get("test") builds the same URL with GET
     * instead of POST.
     */
    def test(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/proxies/test")
    }
  
    def get(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/proxies/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
  }

  /**
   * Paths under api/v1/sharedDashboardUrl. Each single-entry Call is keyed by an encoded
   * shortName.
   */
  class ReverseSharedDashboardUrlController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Uses the bare collection URL, while getAllSharedDashboardUrls appends the literal all.
     */
    def getSharedDashboardUrls(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/sharedDashboardUrl")
    }
  
    /**
     * shortName is encoded as one segment. The value "all" yields the same GET URL as
     * getAllSharedDashboardUrls, because the literal and the encoded name sit at the same depth.
     */
    def getSharedDashboardUrl(shortName:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/sharedDashboardUrl/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("shortName", shortName)))
    }
  
    def updateSharedDashboardUrl(shortName:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/sharedDashboardUrl/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("shortName", shortName)))
    }
  
    def deleteSharedDashboardUrl(shortName:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/sharedDashboardUrl/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("shortName", shortName)))
    }
  
    def createSharedDashboardUrl(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/sharedDashboardUrl")
    }
  
    def getAllSharedDashboardUrls(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/sharedDashboardUrl/all")
    }
  
  }

  /**
   * Paths under api/v1/upgrades. A version string is the first variable segment, and node, when
   * present, is the second.
   */
  class ReverseUpgradeController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * acceptEula PUTs to {version}/eula and verify GETs {version}/verified. Version "1.2" under
     * prefix "/" yields "/api/v1/upgrades/1.2/eula"; the dot stays as it is because it is legal in
     * a path segment.
     */
    def acceptEula(version:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/upgrades/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("version", version)) + "/eula")
    }
  
    def verify(version:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/upgrades/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("version", version)) + "/verified")
    }
  
    def version(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/upgrades")
    }
  
    /**
     * setNodeStatus and getNodeStatus share {version}/nodes/{node}, encode each segment
     * separately, and differ only in PUT against GET.
     */
    def setNodeStatus(version:String, node:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/upgrades/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("version", version)) + "/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("node", node)))
    }
  
    /**
     * local is a literal at the same depth as {version}, so getUpgradeStatus("local") produces the
     * same GET URL.
     */
    def localVersion(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/upgrades/local")
    }
  
    def getNodeStatus(version:String, node:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/upgrades/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("version", version)) + "/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("node", node)))
    }
  
    def getUpgradeStatus(version:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/upgrades/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("version", version)))
    }
  
    def initializeUpgrade(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/upgrades")
    }
  
  }

  /**
   * Paths under api/v1/content/contentpack, keyed by an encoded contentPackNamespace.
   */
  class ReverseContentPackController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getContentPacksMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/contentpack")
    }
  
    def getContentPack(contentPackNamespace:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/contentpack/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("contentPackNamespace", contentPackNamespace)))
    }
  
    def getContentPackDashboardsMetadata(contentPackNamespace:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/contentpack/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("contentPackNamespace", contentPackNamespace)) + "/dashboards")
    }
  
    /**
     * Posts to the collection URL. overwrite is added only when true, giving
     * "/api/v1/content/contentpack?overwrite=true"; the default gives no query string.
     */
    def installContentPack(overwrite:Boolean = false): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/content/contentpack" + queryString(List(if (overwrite == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("overwrite", overwrite)))))
    }
  
    def deleteContentPack(contentPackNamespace:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/content/contentpack/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("contentPackNamespace", contentPackNamespace)))
    }
  
    /**
     * dashboards is a fixed segment at the depth where getContentPack puts its namespace, and both
     * use GET.
     */
    def getAllContentPackDashboardsMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/contentpack/dashboards")
    }
  
  }

  /**
   * Three argument-free GET Calls under api/v1/diag: one for checks, and two for results, the
   * summary one a level deeper.
   */
  class ReverseInProductionChecksAPIController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getChecks(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/diag/checks")
    }
  
    def getSimpleSummary(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/diag/results/summary")
    }
  
    def getCheckResults(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/diag/results")
    }
  
  }

  /**
   * importConfig and exportConfig share api/v1/config/data and differ only by POST versus GET.
   */
  class ReverseConfigDataController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def importConfig(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/config/data")
    }
  
    def exportConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/config/data")
    }
  
  }

  /**
   * Session and provider Calls. The v1 and v2 paths are mixed, so each path literal must be kept
   * exactly as written rather than built from a shared base.
   */
  class ReverseAuthenticationController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def authenticate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/sessions")
    }
  
    /**
     * statusDeprecated GETs the same api/v1/sessions URL that authenticate POSTs to, while status
     * reads sessions/current.
     */
    def statusDeprecated(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/sessions")
    }
  
    def authenticateTtl(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/sessions-ttl")
    }
  
    def status(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/sessions/current")
    }
  
    def getProviders(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/auth-providers")
    }
  
  }

  /**
   * Paths under api/v1/inventory. The singular item path takes clientId and sourceId as two
   * segments, while the plural items path takes only clientId.
   */
  class ReverseInventoryController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getSettings(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/settings")
    }
  
    def changeSettings(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/inventory/settings")
    }
  
    def newSource(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/inventory/source")
    }
  
    def getClientItems(clientId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/items/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("clientId", clientId)))
    }
  
    def getSource(sourceId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/source/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("sourceId", sourceId)))
    }
  
    def updateSource(sourceId:String): Call = {
      
      // updateSource uses POST on the single-source URL, the same URL that getSource reads and
      // removeSource deletes.
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/inventory/source/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("sourceId", sourceId)))
    }
  
    /**
     * Two encoded segments joined by "/". clientId "c1" and sourceId "s/1" give
     * ".../item/c1/s%2F1", so a slash inside an id never shifts the segment boundary.
     */
    def getClientItem(clientId:String, sourceId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/item/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("clientId", clientId)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("sourceId", sourceId)))
    }
  
    def removeClientItem(clientId:String, sourceId:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/inventory/item/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("clientId", clientId)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("sourceId", sourceId)))
    }
  
    /**
     * hostname is encoded like any other segment. Dots and hyphens stay literal, so "host-1.local"
     * appears unchanged.
     */
    def lookupHostname(hostname:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/lookup/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("hostname", hostname)))
    }
  
    def updateClientItem(clientId:String, sourceId:String): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/inventory/item/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("clientId", clientId)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("sourceId", sourceId)))
    }
  
    def removeSource(sourceId:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/inventory/source/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("sourceId", sourceId)))
    }
  
    def getClients(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/clients")
    }
  
    def getSources(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/inventory/sources")
    }
  
  }

  /**
   * Cluster Calls in two groups: vips keyed by a string named uuid, and nodes keyed by id. A
   * node's maintenance sub-resource is started by POST and stopped by DELETE.
   */
  class ReverseClusterController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def addVip(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/cluster/vips")
    }
  
    /**
     * The argument is a String and goes through the String binder, so its format is not checked
     * here; any text is encoded into the segment.
     */
    def getVip(uuid:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cluster/vips/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    /**
     * POST and DELETE on the same {id}/maintenance URL; startMaintenance and stopMaintenance
     * differ only by method.
     */
    def startMaintenance(id:String): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/cluster/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/maintenance")
    }
  
    def stopMaintenance(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/cluster/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/maintenance")
    }
  
    def getNode(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cluster/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getNodesList(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cluster/nodes")
    }
  
    def editVip(uuid:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/cluster/vips/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def deleteVip(uuid:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/cluster/vips/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def getVips(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cluster/vips")
    }
  
    /**
     * PATCHes the same node URL that getNode reads and removeNode deletes.
     */
    def performAction(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/cluster/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def removeNode(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/cluster/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    /**
     * usage sits between vips and the id, giving "/api/v1/cluster/vips/usage/v1" for uuid "v1".
     * getVip("usage") instead yields "/api/v1/cluster/vips/usage", with no trailing id.
     */
    def getVipDependencies(uuid:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cluster/vips/usage/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
  }

  /**
   * GET, PUT and DELETE on one fixed URL, api/v1/dod. None of the three takes arguments.
   */
  class ReverseDodConsentController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def updateConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/dod")
    }
  
    def getConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/dod")
    }
  
    def clearConfig(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/dod")
    }
  
  }

  /**
   * Two Calls on api/v1/config whose optional flags have opposite defaults. Each flag is written
   * only when it departs from its own default.
   */
  class ReverseConfigController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * defaults is sent only when true. getConfig() gives "/api/v1/config" and getConfig(true)
     * gives "/api/v1/config?defaults=true".
     */
    def getConfig(defaults:Boolean = false): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/config" + queryString(List(if (defaults == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("defaults", defaults)))))
    }
  
    /**
     * validate defaults to true, so only setConfig(false) adds "?validate=false"; a true value
     * never appears in the URL.
     */
    def setConfig(validate:Boolean = true): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/config" + queryString(List(if (validate == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("validate", validate)))))
    }
  
  }

  /**
   * Calls under ceip. The interval settings use a v2 path and the main settings use v1, so the two
   * pairs do not share a base.
   */
  class ReversePhoneHomeController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def updateConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/ceip")
    }
  
    def updateTimeConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v2/ceip/interval")
    }
  
    def getTimeConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/ceip/interval")
    }
  
    def getConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/ceip")
    }
  
  }

  /**
   * Snapshot Calls in two families: the literal users/self, and users/{userId} keyed by a UUID.
   * The UUID binder turns each id into text before dynamicString encodes it.
   */
  class ReverseSnapshotsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * A UUID prints as 36 lowercase hex characters and hyphens, so it never equals the literal
     * self, and the self and per-user families never build the same URL.
     */
    def updateSnapshot(snapshotId:UUID): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/users/self/snapshots/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("snapshotId", snapshotId)))
    }
  
    def createSnapshotForUser(userId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/snapshots")
    }
  
    def updateSnapshotPositionForUser(userId:UUID, snapshotId:UUID): Call = {
      
      // PUT on users/{userId}/snapshots/{snapshotId}/position, with both UUIDs encoded separately.
      // updateSnapshotPosition builds the same shape for self.
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/snapshots/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("snapshotId", snapshotId)) + "/position")
    }
  
    def getSnapshots(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/self/snapshots")
    }
  
    def createSnapshot(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users/self/snapshots")
    }
  
    def deleteSnapshot(snapshotId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/users/self/snapshots/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("snapshotId", snapshotId)))
    }
  
    def getSnapshotsForUser(userId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/snapshots")
    }
  
    def updateSnapshotForUser(userId:UUID, snapshotId:UUID): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/snapshots/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("snapshotId", snapshotId)))
    }
  
    /**
     * deleteAllSnapshots, createSnapshot and getSnapshots share the self collection URL and differ
     * only by DELETE, POST and GET.
     */
    def deleteAllSnapshots(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/users/self/snapshots")
    }
  
    def deleteAllSnapshotsForUser(userId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/snapshots")
    }
  
    def updateSnapshotPosition(snapshotId:UUID): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/users/self/snapshots/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("snapshotId", snapshotId)) + "/position")
    }
  
    def deleteSnapshotForUser(userId:UUID, snapshotId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/snapshots/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("snapshotId", snapshotId)))
    }
  
  }

  /**
   * Paths under api/v1/log-forwarder. A single forwarder can be changed with PATCH (edit) or with
   * PUT (replace).
   */
  class ReverseEventForwarderController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * testconnection and batch are literals at the depth of {id}, so an id equal to either literal
     * yields the same URL, told apart only by method.
     */
    def testConnection(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-forwarder/testconnection")
    }
  
    def edit(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/log-forwarder/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def addBatch(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-forwarder/batch")
    }
  
    /**
     * replace PUTs and edit PATCHes the same encoded-id URL. The verb the Call keeps is the only
     * thing that separates them.
     */
    def replace(id:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/log-forwarder/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-forwarder")
    }
  
    def delete(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/log-forwarder/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getById(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-forwarder/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def add(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-forwarder")
    }
  
  }

  /**
   * Paths under api/v1/roles keyed by a UUID roleId. Capabilities and datasets each have GET, POST
   * and PUT forms, and users has GET and POST.
   */
  class ReverseRolesController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getCapabilities(roleId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/capabilities")
    }
  
    /**
     * updateCapabilities POSTs and setCapabilities PUTs the same {roleId}/capabilities URL, so
     * changing the verb changes which method the Call names.
     */
    def updateCapabilities(roleId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/capabilities")
    }
  
    def deleteRole(roleId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)))
    }
  
    def getRole(roleId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)))
    }
  
    /**
     * Uses POST on the single-role URL, the same URL that getRole reads and deleteRole deletes.
     */
    def updateRole(roleId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)))
    }
  
    def setCapabilities(roleId:UUID): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/capabilities")
    }
  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/roles")
    }
  
    def getUsers(roleId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/users")
    }
  
    def createRole(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/roles")
    }
  
    def getDataSets(roleId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/datasets")
    }
  
    def updateDataSets(roleId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/datasets")
    }
  
    def setDataSets(roleId:UUID): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/datasets")
    }
  
    def updateUsers(roleId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/roles/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("roleId", roleId)) + "/users")
    }
  
  }

  /**
   * Shared-content Calls under api/v1/content/sharedcontent, with extracted fields and dashboards
   * as sub-collections.
   */
  class ReverseSharedContentController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getSharedExtractedFieldsMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/sharedcontent/extractedfield")
    }
  
    /**
     * force is appended only when true. For extractedFieldId "f1", the default gives
     * ".../extractedfield/f1" and force = true gives ".../extractedfield/f1?force=true".
     */
    def deleteSharedExtractedField(extractedFieldId:String, force:Boolean = false): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/content/sharedcontent/extractedfield/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("extractedFieldId", extractedFieldId)) + queryString(List(if (force == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("force", force)))))
    }
  
    /**
     * namespace has no default and is wrapped in Some every time, so it always appears. The String
     * binder form-encodes the value, so namespace "a b" gives "?namespace=a+b".
     */
    def getSharedUserContentPack(namespace:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/sharedcontent" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("namespace", namespace)))))
    }
  
    def getSharedDashboardsMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/sharedcontent/dashboard")
    }
  
    def importSharedContent(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/content/sharedcontent")
    }
  
    def deleteSharedDashboard(dashboardId:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/content/sharedcontent/dashboard/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("dashboardId", dashboardId)))
    }
  
  }

  /**
   * User Calls under api/v1/users keyed by a UUID userId. Groups, capabilities and datasets are
   * each reachable by GET, POST and PUT.
   */
  class ReverseUsersController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getGroups(userId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/groups")
    }
  
    def getCapabilities(userId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/capabilities")
    }
  
    def updateCapabilities(userId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/capabilities")
    }
  
    /**
     * updatePassword PATCHes, updateUser POSTs and deleteUser DELETEs the same {userId} URL;
     * getUser GETs it, with an optional query.
     */
    def updatePassword(userId:UUID): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)))
    }
  
    def deleteUser(userId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)))
    }
  
    def setGroups(userId:UUID): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/groups")
    }
  
    /**
     * Both query parameters are kept only when not at their default, and the first is sent under
     * the key "type". getAll() gives "/api/v1/users". getAll("x", true) gives
     * "/api/v1/users?type=x&includeExtendedData=true". getAll(includeExtendedData = true) gives
     * only "?includeExtendedData=true", since queryString joins the kept pairs with "&".
     */
    def getAll(_pf_escape_type:String = "", includeExtendedData:Boolean = false): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users" + queryString(List(if (_pf_escape_type == "") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("type", _pf_escape_type)), if (includeExtendedData == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("includeExtendedData", includeExtendedData)))))
    }
  
    def createUser(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users")
    }
  
    def updateUser(userId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)))
    }
  
    def setCapabilities(userId:UUID): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/capabilities")
    }
  
    /**
     * Joins a UUID segment and a String segment. capability is percent-encoded on its own, so a
     * value containing "/" stays inside that last segment.
     */
    def checkCapability(userId:UUID, capability:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/capabilities/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("capability", capability)))
    }
  
    def getDataSets(userId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/datasets")
    }
  
    def updateDataSets(userId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/datasets")
    }
  
    def setDataSets(userId:UUID): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/datasets")
    }
  
    /**
     * includeExtendedData defaults to false and is written only when true, adding
     * "?includeExtendedData=true" after the encoded user id.
     */
    def getUser(userId:UUID, includeExtendedData:Boolean = false): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + queryString(List(if (includeExtendedData == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("includeExtendedData", includeExtendedData)))))
    }
  
    def updateGroups(userId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/users/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("userId", userId)) + "/groups")
    }
  
  }

  /**
   * Log-mask Calls with the same shape as the log-filter ones: a collection URL, a batch literal,
   * and an encoded id used by PATCH, GET and DELETE.
   */
  class ReverseLogMaskController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def edit(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/log-mask/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def addBatch(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-mask/batch")
    }
  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-mask")
    }
  
    def delete(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/log-mask/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getById(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-mask/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def add(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-mask")
    }
  
  }

  /**
   * Three argument-free Calls under api/v1/ad: GET reads, POST to the bare URL configures, and
   * POST to test posts one level deeper.
   */
  class ReverseADConfigurationController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def testAD(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/ad/test")
    }
  
    def configAD(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/ad")
    }
  
    def getAD(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/ad")
    }
  
  }

  /**
   * Cloud-forwarder Calls on a v2 path. update uses PATCH on the encoded id, and create POSTs to
   * the bare collection.
   */
  class ReverseCloudForwardersController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/cloud-forwarders")
    }
  
    def delete(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/cloud-forwarders/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def update(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/cloud-forwarders/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def create(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/cloud-forwarders")
    }
  
    def get(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/cloud-forwarders/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
  }

  /**
   * A single argument-free PUT on api/v1/ssl/force.
   */
  class ReverseSslController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def setSslOnly(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/ssl/force")
    }
  
  }

  /**
   * A single argument-free GET on api/v1/fields.
   */
  class ReverseFieldsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def list(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/fields")
    }
  
  }

  /**
   * The only class here that builds an OPTIONS Call, and the only one with no fixed path after the
   * prefix.
   */
  class ReverseCORSController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    // The wildcard path is appended as-is, without encoding
    def preflight(path:String): Call = {
      
      // Because unbind returns the String unchanged and no segment encoding follows, its slashes
      // stay separators. Path "api/v1/users" under prefix "/" yields "/api/v1/users", and a space
      // stays a raw space.
      Call("OPTIONS", _prefix + { _defaultPrefix } + (implicitly[play.api.mvc.PathBindable[String]].unbind("path", path)))
    }
  
  }

  /**
   * Notification channel Calls. The deprecated pair uses api/v1/notifications and the current pair
   * uses notification/channels, each with GET and PUT.
   */
  class ReverseNotificationsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def updateConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/notification/channels")
    }
  
    def getConfigDeprecated(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notifications")
    }
  
    def updateConfigDeprecated(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/notifications")
    }
  
    def getConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notification/channels")
    }
  
  }

  /**
   * Four verbs on one fixed URL, api/v1/watermark: DELETE, POST, GET and PUT. The method alone
   * picks the action.
   */
  class ReverseWatermarkController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def deleteWatermark(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/watermark")
    }
  
    def setWatermark(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/watermark")
    }
  
    def getWatermark(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/watermark")
    }
  
    def updateWatermark(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/watermark")
    }
  
  }

  /**
   * Stats Calls with three encoded segments, group, type and name, placed in that order after the
   * literals groups, types and names.
   */
  class ReverseStatsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def updateMeterOrHistogram(statGroup:String, statType:String, statName:String): Call = {
      
      // statGroup "g", statType "t" and statName "n" under prefix "/" give
      // "/api/v1/stats/groups/g/types/t/names/n/events". updateCounter PATCHes and
      // getIndividualClusterStats GETs the same URL without /events.
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/stats/groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statGroup", statGroup)) + "/types/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statType", statType)) + "/names/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statName", statName)) + "/events")
    }
  
    def updateCounter(statGroup:String, statType:String, statName:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/stats/groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statGroup", statGroup)) + "/types/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statType", statType)) + "/names/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statName", statName)))
    }
  
    def getIndividualClusterStats(statGroup:String, statType:String, statName:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/stats/groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statGroup", statGroup)) + "/types/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statType", statType)) + "/names/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("statName", statName)))
    }
  
  }

  /**
   * Script Calls whose timeout parameters default to 60 and are added to the query only when
   * another value is given.
   */
  class ReverseScriptsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * executeScriptOnNode("n1") gives "/api/v1/scripts/nodes/n1", and executeScriptOnNode("n1",
     * 30) gives ".../nodes/n1?timeout=30". The Long binder writes the value as decimal text.
     */
    def executeScriptOnNode(nodeId:String, timeout:Long = 60): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/scripts/nodes/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("nodeId", nodeId)) + queryString(List(if (timeout == 60) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("timeout", timeout)))))
    }
  
    /**
     * Uses the literal local as the node segment, so executeScriptOnNode("local") yields the same
     * POST URL.
     */
    def executeScript(timeout:Long = 60): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/scripts/nodes/local" + queryString(List(if (timeout == 60) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("timeout", timeout)))))
    }
  
    /**
     * The parameter here is named nodeTimeout, so a non-default value appears as
     * "?nodeTimeout=..." rather than "?timeout=...".
     */
    def executeScriptClusterWide(nodeTimeout:Long = 60): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/scripts/nodes" + queryString(List(if (nodeTimeout == 60) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("nodeTimeout", nodeTimeout)))))
    }
  
  }

  /**
   * GET and PUT on api/v1/fips, with no arguments.
   */
  class ReverseFipsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def changeFipsMode(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/fips")
    }
  
    def getFipsMode(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/fips")
    }
  
  }

  /**
   * Argument-free Calls on api/v1/vrops. On the bare URL, POST adds, PUT replaces, PATCH updates
   * and DELETE removes; the test call is a POST one level deeper.
   */
  class ReverseVRopsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def testConnection(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vrops/testconnection")
    }
  
    def getConfiguration(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vrops")
    }
  
    def deleteConfiguration(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/vrops")
    }
  
    def updateConfiguration(): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v1/vrops")
    }
  
    def replaceConfiguration(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/vrops")
    }
  
    def addConfiguration(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vrops")
    }
  
  }

  /**
   * User-content Calls under api/v1/content/usercontent. Bookmarked queries, extracted fields and
   * dashboards are sub-collections, and the collection URL takes an optional userId query.
   */
  class ReverseUserContentController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getUserBookmarkedQueriesMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/usercontent/bookmarkedquery")
    }
  
    def getUserExtractedFieldsMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/usercontent/extractedfield")
    }
  
    def deleteUserExtractedField(extractedFieldId:String, force:Boolean = false): Call = {
      
      // force is appended only when true, exactly as in the shared-content delete, but under
      // usercontent/extractedfield.
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/content/usercontent/extractedfield/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("extractedFieldId", extractedFieldId)) + queryString(List(if (force == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("force", force)))))
    }
  
    def importUserContent(userId:String = ""): Call = {
      
      // userId is added only when it differs from its default. importUserContent() posts to the
      // bare URL, and importUserContent("u1") posts to "...usercontent?userId=u1".
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/content/usercontent" + queryString(List(if (userId == "") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("userId", userId)))))
    }
  
    def getUserContentPack(namespace:String, userId:String = ""): Call = {
      
      // namespace is always present and comes first; userId follows only when not at its default.
      // Namespace "ns" and userId "u1" give "?namespace=ns&userId=u1", and namespace alone gives
      // "?namespace=ns".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/usercontent" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("namespace", namespace)), if (userId == "") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("userId", userId)))))
    }
  
    def getUserDashboardsMetadata(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/content/usercontent/dashboard")
    }
  
    def deleteUserBookmarkedQuery(bookmarkedQueryId:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/content/usercontent/bookmarkedquery/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("bookmarkedQueryId", bookmarkedQueryId)))
    }
  
    def deleteUserDashboard(dashboardId:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/content/usercontent/dashboard/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("dashboardId", dashboardId)))
    }
  
  }

  /**
   * Bundle stream Calls under appliance/vm-support-bundles. A bundle is cancelled by DELETE on its
   * encoded filename.
   */
  class ReverseVmSupportBundleController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * manifests is a literal at the depth where cancelBundleStream puts a filename, reached here
     * with GET instead of DELETE.
     */
    def getManifests(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/appliance/vm-support-bundles/manifests")
    }
  
    def newBundleStream(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/appliance/vm-support-bundles")
    }
  
    def cancelBundleStream(filename:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/appliance/vm-support-bundles/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("filename", filename)))
    }
  
  }

  /**
   * A single argument-free POST on api/v1/internal/cluster/action.
   */
  class ReverseInternalClusterController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def action(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/internal/cluster/action")
    }
  
  }

  /**
   * Data-set Calls keyed by a UUID, which the UUID binder prints as text before encoding.
   * updateDataSet uses POST on the single-item URL.
   */
  class ReverseDataSetsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getDataSet(dataSetId:UUID): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/datasets/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("dataSetId", dataSetId)))
    }
  
    def createDataSet(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/datasets")
    }
  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/datasets")
    }
  
    def updateDataSet(dataSetId:UUID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/datasets/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("dataSetId", dataSetId)))
    }
  
    def deleteDataSet(dataSetId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/datasets/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("dataSetId", dataSetId)))
    }
  
  }

  /**
   * getUrl GETs an encoded token under api/v1/short, and shortenUrl POSTs to the bare collection.
   */
  class ReverseShortUrlController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getUrl(token:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/short/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("token", token)))
    }
  
    def shortenUrl(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/short")
    }
  
  }

  /**
   * Calls under api/v1/vropspacks keyed by an encoded namespace, with boolean query flags that
   * default to false.
   */
  class ReverseVropsPacksController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getVropsPack(vropsPackNamespace:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vropspacks/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vropsPackNamespace", vropsPackNamespace)))
    }
  
    def deleteVropsPack(vropsPackNamespace:String, removeAlerts:Boolean = false): Call = {
      
      // removeAlerts is written only when true, giving ".../vropspacks/ns?removeAlerts=true";
      // otherwise there is no query string.
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/vropspacks/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("vropsPackNamespace", vropsPackNamespace)) + queryString(List(if (removeAlerts == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("removeAlerts", removeAlerts)))))
    }
  
    def getVropsPacks(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vropspacks")
    }
  
    def installVropsPack(overwrite:Boolean = false, installAlerts:Boolean = false): Call = {
      
      // Each flag is checked on its own and kept in list order. Both true gives
      // "?overwrite=true&installAlerts=true", only installAlerts true gives "?installAlerts=true",
      // and both false gives no query.
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vropspacks" + queryString(List(if (overwrite == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("overwrite", overwrite)), if (installAlerts == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("installAlerts", installAlerts)))))
    }
  
  }

  /**
   * License Calls. A license is deleted by its UUID, and systemState is a literal at that same
   * depth, read with GET.
   */
  class ReverseLicenseController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def showSystemLicenseState(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/licenses/systemState")
    }
  
    def deleteLicenseKey(licenseId:UUID): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/licenses/" + dynamicString(implicitly[play.api.mvc.PathBindable[UUID]].unbind("licenseId", licenseId)))
    }
  
    def showLicenseState(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/licenses")
    }
  
    def addLicenseKey(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/licenses")
    }
  
  }

  /**
   * Calls under api/v1/cassandra for the version and for the sstables of a named table.
   */
  class ReverseCassandraController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The read form appends a fixed /nodes/local after the encoded table, while loadSSTables POSTs
     * to the table URL without it.
     */
    def getSSTables(table:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cassandra/sstables/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("table", table)) + "/nodes/local")
    }
  
    def getVersion(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/cassandra/version")
    }
  
    def loadSSTables(table:String): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/cassandra/sstables/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("table", table)))
    }
  
    def setVersion(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/cassandra/version")
    }
  
  }

  /**
   * NTP and clock Calls under api/v1/time, none of which take arguments.
   */
  class ReverseTimeController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getNTPConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/time/config")
    }
  
    def setNTPConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/time/config")
    }
  
    def testNTPServers(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/time/test")
    }
  
    def getTime(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/time")
    }
  
  }

  /**
   * User-group Calls keyed by provider, domain and name, encoded as three separate segments.
   */
  class ReverseUserGroupsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Lists groups by provider alone; getSpecificUserGroup adds domain and name. A domain
     * containing "/" is encoded to "%2F", so the three-segment shape holds for any values.
     */
    def getUserGroups(provider:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/user-groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("provider", provider)))
    }
  
    def getAllUserGroups(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/user-groups")
    }
  
    def addUserGroup(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/user-groups")
    }
  
    def getSpecificUserGroup(provider:String, domain:String, name:String): Call = {
      
      // provider "p", domain "d" and name "g 1" under prefix "/" give
      // "/api/v1/user-groups/p/d/g%201". updateUserGroup and deleteUserGroup build the same URL
      // with PUT and DELETE.
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/user-groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("provider", provider)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("domain", domain)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("name", name)))
    }
  
    def updateUserGroup(provider:String, domain:String, name:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/user-groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("provider", provider)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("domain", domain)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("name", name)))
    }
  
    def deleteUserGroup(provider:String, domain:String, name:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/user-groups/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("provider", provider)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("domain", domain)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("name", name)))
    }
  
  }

  /**
   * GET and POST on api/v1/marketplace/index, with no arguments.
   */
  class ReverseMarketplaceController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getIndex(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/marketplace/index")
    }
  
    def postIndex(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/marketplace/index")
    }
  
  }

  /**
   * Support-bundle Calls under api/v1/appliance/support-bundles, keyed by an encoded id.
   */
  class ReverseSupportBundleController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def deleteBundle(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/appliance/support-bundles/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def newBundle(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/appliance/support-bundles")
    }
  
    def getBundle(id:String, timeout:Long = 60): Call = {
      
      // timeout defaults to 60 and is written only when different. getBundle("b1") gives
      // ".../support-bundles/b1", and getBundle("b1", 120) gives ".../b1?timeout=120".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/appliance/support-bundles/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + queryString(List(if (timeout == 60) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("timeout", timeout)))))
    }
  
  }

  /**
   * Calls on api/v2/nsx. The bare URL takes POST, PATCH, GET and DELETE with no id, and providers
   * form a sub-collection keyed by an encoded id.
   */
  class ReverseNSXController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def editProvider(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/nsx/providers/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def updateNSXServer(): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/nsx")
    }
  
    def addNSXServer(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/nsx")
    }
  
    def addProvider(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/nsx/providers")
    }
  
    def getProviders(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/nsx/providers")
    }
  
    def getNSXServer(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/nsx")
    }
  
    def getProvider(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/nsx/providers/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def deleteNSXServer(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/nsx")
    }
  
    def testNSXServerConnection(): Call = {
      
      // testconnection is a literal sibling of providers under api/v2/nsx and is posted to without
      // arguments.
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/nsx/testconnection")
    }
  
    def deleteProvider(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/nsx/providers/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
  }

  /**
   * Calls on api/v2/cloud-channels, shaped like the cloud-forwarder ones: GET and POST on the
   * collection, and GET, PATCH and DELETE on an item.
   */
  class ReverseCloudChannelsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/cloud-channels")
    }
  
    def delete(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/cloud-channels/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def update(id:String): Call = {
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/cloud-channels/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def create(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/cloud-channels")
    }
  
    def get(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/cloud-channels/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
  }

  /**
   * Export task Calls under api/v1/log-export, keyed by a uuid string encoded as one segment.
   */
  class ReverseLogExportController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def cancelExportTask(uuid:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/log-export/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def getExportTaskByUuid(uuid:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/log-export/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def updateEmailNotificationSettings(uuid:String): Call = {
      
      // Adds /email-notification after the encoded uuid and uses PUT.
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/log-export/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)) + "/email-notification")
    }
  
    def addNewExportTask(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-export")
    }
  
    def sendTestNotification(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-export/test-email-notification")
    }
  
    def getExportTasks(): Call = {
      
      // Builds a POST to the search literal. search and test-email-notification are both literals
      // at the depth of {uuid}.
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/log-export/search")
    }
  
  }

  /**
   * GET and PUT on api/v1/notification/email.
   */
  class ReverseNotificationEmailConfigController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def updateConfig(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/notification/email")
    }
  
    def getConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/notification/email")
    }
  
  }

  /**
   * A single argument-free GET on api/v1/version.
   */
  class ReverseVersionController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def get(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/version")
    }
  
  }

  /**
   * Four argument-free POST Calls under api/v1/deployment, each on its own literal segment.
   */
  class ReverseLIDeploymentController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def joinDeployment(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/deployment/join")
    }
  
    def waitUntilStarted(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/deployment/waitUntilStarted")
    }
  
    def newDeployment(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/deployment/new")
    }
  
    def approveDeployment(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/deployment/approve")
    }
  
  }

  /**
   * A single argument-free POST on api/v1/hosts.
   */
  class ReverseHostsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def loadHosts(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/hosts")
    }
  
  }

  /**
   * Alert Calls under api/v1/alerts keyed by an encoded alertId, with webhooks and history as
   * sub-resources.
   */
  class ReverseAlertsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def addWebhookToAlert(alertId:String, webhookId:String): Call = {
      
      // Two encoded segments: alertId "a1" and webhookId "w1" give
      // "/api/v1/alerts/a1/webhooks/w1". getAlertWebhooks lists that collection without the second
      // id.
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)) + "/webhooks/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("webhookId", webhookId)))
    }
  
    def createAlert(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/alerts")
    }
  
    def deleteAlertHistoryRecord(alertId:String, recordTimestamp:Long): Call = {
      
      // recordTimestamp is a Long bound to its decimal text, so 1700 gives ".../history/1700".
      // Get, update and delete share this URL and differ only by method.
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)) + "/history/" + dynamicString(implicitly[play.api.mvc.PathBindable[Long]].unbind("recordTimestamp", recordTimestamp)))
    }
  
    def getAlertWebhooks(alertId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)) + "/webhooks")
    }
  
    def getAlertHistoryRecord(alertId:String, recordTimestamp:Long): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)) + "/history/" + dynamicString(implicitly[play.api.mvc.PathBindable[Long]].unbind("recordTimestamp", recordTimestamp)))
    }
  
    def getAllAlerts(): Call = {
      
      // all is a literal at the depth of {alertId}, so getAlert("all") yields the same GET URL.
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/alerts/all")
    }
  
    def getAlerts(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/alerts")
    }
  
    def getAlert(alertId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)))
    }
  
    def updateAlertHistoryRecord(alertId:String, recordTimestamp:Long): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)) + "/history/" + dynamicString(implicitly[play.api.mvc.PathBindable[Long]].unbind("recordTimestamp", recordTimestamp)))
    }
  
    def getAlertHistoryRecords(alertId:String, limit:Integer = 20, fromTimestamp:Long = Long.MaxValue): Call = {
      
      // Both query parameters are left out at their defaults, 20 and Long.MaxValue.
      // getAlertHistoryRecords("a1", 50) gives ".../a1/history?limit=50", and adding fromTimestamp
      // = 1000 gives "?limit=50&fromTimestamp=1000".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)) + "/history" + queryString(List(if (limit == 20) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("limit", limit)), if (fromTimestamp == Long.MaxValue) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("fromTimestamp", fromTimestamp)))))
    }
  
    def deleteAlert(alertId:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/alerts/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("alertId", alertId)))
    }
  
  }

  /**
   * Query Calls under api/v1/queries. Plain and compare queries each have a POST to start, a GET
   * by routing token to fetch more, and a DELETE by token to cancel.
   */
  class ReverseQueriesController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def generateCompareCancelToken(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/queries/compare/token")
    }
  
    def getMoreResults(routing_token:String, timeout:Long = 1000): Call = {
      
      // timeout defaults to 1000 and is written only when different. getMoreResults("r1") gives
      // "/api/v1/queries/r1", and getMoreResults("r1", 5000) adds "?timeout=5000".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/queries/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("routing_token", routing_token)) + queryString(List(if (timeout == 1000) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("timeout", timeout)))))
    }
  
    def cancelCompareQuery(cancel_token:String): Call = {
      
      // Shares compare/{token} with getMoreCompareResults: DELETE here, GET there.
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/queries/compare/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("cancel_token", cancel_token)))
    }
  
    def listQueries(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/queries")
    }
  
    def compare(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/queries/compare")
    }
  
    def query(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/queries")
    }
  
    def getMoreCompareResults(routing_token:String, timeout:Long = 1000): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/queries/compare/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("routing_token", routing_token)) + queryString(List(if (timeout == 1000) None else Some(implicitly[play.api.mvc.QueryStringBindable[Long]].unbind("timeout", timeout)))))
    }
  
    def generateQueryToken(): Call = {
      
      // token/new and all/timerange are two-segment literals, so they never match the
      // single-segment {routing_token} form. compare/token does share its shape with
      // compare/{routing_token}.
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/queries/token/new")
    }
  
    def getTimeRange(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/queries/all/timerange")
    }
  
    def cancelQuery(request_token:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/queries/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("request_token", request_token)))
    }
  
  }

  /**
   * Calls under api/v1/vidm. The pairs status and state, and the bare URL and config, are current
   * and deprecated forms that use the same methods.
   */
  class ReverseVIDMConfigurationController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getVIDMConfig(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vidm")
    }
  
    def testVIDM(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vidm/test")
    }
  
    def config(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vidm")
    }
  
    def configDeprecated(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/vidm/config")
    }
  
    def getStatus(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vidm/status")
    }
  
    def getStatusDeprecated(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/vidm/state")
    }
  
  }

  /**
   * Internal Calls: an argument-free ping, and two error paths that take an encoded errorType, one
   * under force-error and one under force-error-auth.
   */
  class ReverseInternalController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def ping(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/internal/ping")
    }
  
    def forceError(errorType:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/internal/force-error/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("errorType", errorType)))
    }
  
    def forceErrorAuthenticated(errorType:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/internal/force-error-auth/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("errorType", errorType)))
    }
  
  }

  /**
   * Partitioning Calls under api/v1/partitioning. edit PUTs the collection URL with no id, while
   * getConfigById, delete and getStatusById each take one.
   */
  class ReverseLogPartitioningController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def testArchive(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/partitioning/test-archive")
    }
  
    def getAll(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/partitioning")
    }
  
    def delete(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/partitioning/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getStatusById(id:String): Call = {
      
      // status sits before the id, so getStatusById("p1") gives "/api/v1/partitioning/status/p1".
      // getConfigById("status") gives the shorter "/api/v1/partitioning/status".
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/partitioning/status/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def add(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v1/partitioning")
    }
  
    def getConfigById(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v1/partitioning/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def edit(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "api/v1/partitioning")
    }
  
  }

}
