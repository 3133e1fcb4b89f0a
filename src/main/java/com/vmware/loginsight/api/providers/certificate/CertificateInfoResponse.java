/*
 * Turns an X509Certificate into text fields for the API, its thumbprint included.
 */
package com.vmware.loginsight.api.providers.certificate;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * One certificate as the API shows it, in the server's chain or in the truststore.
 */
public class CertificateInfoResponse {
    private final String thumbprint;
    private final String subject;
    private final String issuer;
    private final String serialNumber;
    private final String notBefore;
    private final String notAfter;

    CertificateInfoResponse(X509Certificate cert) throws CertificateException {
        this.thumbprint = TrustStore.thumbprint(cert);
        // Both names use getName's RFC 2253 form.
        this.subject = cert.getSubjectX500Principal().getName();
        this.issuer = cert.getIssuerX500Principal().getName();
        // Serial in upper-case hex, so serial 255 gives "FF"; the two dates are written by
        // Instant.toString as ISO-8601 in UTC.
        this.serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
        this.notBefore = cert.getNotBefore().toInstant().toString();
        this.notAfter = cert.getNotAfter().toInstant().toString();
    }
}
