/*
 * Manages the server's trust store over REST. Callers can list, fetch or delete trusted
 * certificates by thumbprint, add one from a request body, and accept a certificate presented by a
 * remote host. All calls go through the CertificateProvider singleton, and the changing calls pass
 * the calling user along. The class annotation sets CERTIFICATES VIEW for the two read actions,
 * which have no annotation of their own, while each changing action requires EDIT.
 */
package controllers.v2;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.certificate.AcceptServerCertificateRequest;
import com.vmware.loginsight.api.providers.certificate.CertificateProvider;
import com.vmware.loginsight.api.providers.certificate.TrustCertificateRequest;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
@Authentication.Restriction(permission = "CERTIFICATES", access = Capability.Access.VIEW)public class TrustedCertificatesController extends APIController {
    private static final CertificateProvider certificateProvider = CertificateProvider.getInstance();

    /**
     * Takes no request, so no user reaches the provider for this read.
     */
    public Result getTrustedCertificates() throws ApiProvidersException {
        return ok(certificateProvider.getTrustedCertificates());
    }

    @Authentication.Restriction(permission = "CERTIFICATES", access = Capability.Access.EDIT)
    public Result deleteTrustedCertificate(Http.Request request, String thumbprint) throws ApiProvidersException {
        certificateProvider.deleteTrustedCertificate(thumbprint, getUser(request));
        return ok();
    }

    public Result getTrustedCertificate(String thumbprint) throws ApiProvidersException {
        return ok(certificateProvider.getTrustedCertificate(thumbprint));
    }

    @Authentication.Restriction(permission = "CERTIFICATES", access = Capability.Access.EDIT)
    public Result trustCertificate(Http.Request request) throws ApiProvidersException {
        TrustCertificateRequest certificateRequest = parseBody(request, TrustCertificateRequest.class);
        certificateProvider.trustCertificate(certificateRequest, getUser(request));
        // Answers 201 Created with a fixed text body rather than the stored certificate.
        return created("Certificate successfully added into truststore");
    }

    /**
     * Allows a user to accept a server certificate even if it is not generally trusted.
     *
     * @param request the request carrying the host, port and certificate provider
     * @return 200 if the certificate was successfully trusted
     */
    @Authentication.Restriction(permission = "CERTIFICATES", access = Capability.Access.EDIT)
    public Result acceptHostCertificate(Http.Request request) throws ApiProvidersException {

        AcceptServerCertificateRequest parsedRequest = parseBody(request, AcceptServerCertificateRequest.class);

        // Builds a new request from only the hostname, port and certificate provider of the parsed
        // body, so the provider sees just these three values.
        AcceptServerCertificateRequest safeRequest = new AcceptServerCertificateRequest(
                parsedRequest.getHostname(),
                parsedRequest.getPort(),
                parsedRequest.getCertificateProvider()
        );

        // Any failure comes back as an ApiProvidersException; otherwise the reply is an empty 200.
        certificateProvider.acceptServerCertificate(safeRequest, getUser(request));

        return ok();
    }
}
