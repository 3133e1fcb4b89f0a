/*
 * Exposes the custom certificate over HTTP: a raw request body holding certificate text is passed
 * with the calling user to the shared certificate provider, and a read returns the provider's
 * current chain.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.certificate.CertificateProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.Supported
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "CERTIFICATES", access = Capability.Access.VIEW)
public class CertificateController extends APIController {

    /**
     * One provider instance, obtained at class load, serves every request to this controller.
     */
    private static final CertificateProvider certificateProvider = CertificateProvider.getInstance();

    @Authentication.Restriction(permission = "SSL_CONFIG", access = Capability.Access.EDIT)
    public Result addCertificate(Http.Request request) throws ApiProvidersException {
        String body = getStringBody(request);
        // An empty body is answered with 400 before the provider is touched, so nothing is
        // uploaded.
        if (body.isEmpty()) {
            return badRequest("Invalid certificate file");
        }
        certificateProvider.addCertificate(body, getUser(request));
        return created("Custom certificate successfully uploaded");
    }

    @Authentication.Restriction(permission = "SSL_CONFIG", access = Capability.Access.VIEW)
    public Result getCertificate() throws ApiProvidersException {
        return ok(certificateProvider.getCertificateChain());
    }
}
