package com.vmware.loginsight.api.providers.certificate;

/**
 * A certificate to trust, as PEM text; every certificate in it is added.
 */
public class TrustCertificateRequest {
    String certificate;
}
