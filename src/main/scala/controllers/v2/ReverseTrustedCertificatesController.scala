/*
 * Builds Call objects for trusted-certificate routes. Additions are posted under
 * api/v2/trusted-certificates, while lookup, listing and removal by thumbprint use
 * api/v1/certificates, so the two groups differ in both version and path segment.
 */
package controllers.v2

import play.api.mvc.Call
import play.core.routing._

class ReverseTrustedCertificatesController(_prefix: => String) {

  // Adds a slash between prefix and path unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def trustCertificate(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/trusted-certificates")
  }

  def deleteTrustedCertificate(thumbprint:String): Call = {
    
    // The thumbprint is unbound as a plain string and escaped by dynamicString as one path segment
    // after api/v1/certificates/.
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v1/certificates/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("thumbprint", thumbprint)))
  }

  def getTrustedCertificate(thumbprint:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v1/certificates/" + dynamicString(play.api.mvc.PathBindable.bindableString.unbind("thumbprint", thumbprint)))
  }

  def getTrustedCertificates(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v1/certificates")
  }

  def acceptHostCertificate(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/trusted-certificates/host")
  }

}
