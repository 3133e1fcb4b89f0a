package com.vmware.loginsight.api.providers.certificate;

/**
 * A server whose certificate the user accepts, and which integration it is for (vsphere, vrops,
 * nsx, ...), which the audit log records.
 */
public class AcceptServerCertificateRequest {
    private String hostname;
    private Integer port;
    private String certificateProvider;

    private AcceptServerCertificateRequest() {
    }

    public AcceptServerCertificateRequest(String hostname, Integer port, String certificateProvider) {
        this.hostname = hostname;
        this.port = port;
        this.certificateProvider = certificateProvider;
    }

    public String getHostname() {
        return hostname;
    }

    public Integer getPort() {
        return port;
    }

    public String getCertificateProvider() {
        return certificateProvider;
    }
}
