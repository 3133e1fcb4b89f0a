package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.environment.FileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The program's truststore: a Java key store under the data folder holding the certificates the
 * administrator chose to trust, keyed by thumbprint. Outbound TLS connections to servers a request
 * names trust the JDK's certificate authorities and these certificates.
 */
public class TrustStore {
    /** The folder of the program's key stores, under the data folder. */
    static final File SSL_DIR = new File(FileManager.getUnsafeLocationInApplication("ssl"));
    static final char[] PASSWORD = "changeit".toCharArray();
    private static final File FILE = new File(SSL_DIR, "truststore.p12");
    private static final int TIMEOUT_MILLIS = 10000;

    static synchronized KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (FILE.isFile()) {
            try (InputStream in = new FileInputStream(FILE)) {
                store.load(in, PASSWORD);
            }
        } else {
            store.load(null, PASSWORD);
        }
        return store;
    }

    static synchronized void save(KeyStore store) throws Exception {
        SSL_DIR.mkdirs();
        try (OutputStream out = new FileOutputStream(FILE)) {
            store.store(out, PASSWORD);
        }
    }

    /** Trusted certificates by thumbprint, in the store's order. */
    static Map<String, X509Certificate> certificates() throws ApiProvidersException {
        try {
            KeyStore store = load();
            Map<String, X509Certificate> result = new LinkedHashMap<>();
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    result.put(alias.toUpperCase(), (X509Certificate) cert);
                }
            }
            return result;
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Unable to read the truststore: " + e.getMessage());
        }
    }

    /** Adds the certificate under its thumbprint; an already trusted one stays as it is. */
    public static synchronized void add(X509Certificate cert) throws ApiProvidersException {
        try {
            KeyStore store = load();
            store.setCertificateEntry(thumbprint(cert), cert);
            save(store);
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Unable to write the truststore: " + e.getMessage());
        }
    }

    /** False when no certificate has that thumbprint. */
    static synchronized boolean remove(String thumbprint) throws ApiProvidersException {
        try {
            KeyStore store = load();
            String alias = normalize(thumbprint);
            if (!store.containsAlias(alias)) {
                return false;
            }
            store.deleteEntry(alias);
            save(store);
            return true;
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Unable to write the truststore: " + e.getMessage());
        }
    }

    /** SHA-1 of the encoded certificate in hex, the way certificates are named to the user. */
    public static String thumbprint(X509Certificate cert) throws CertificateException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    /** Upper case without separators, so "ab:cd" finds "ABCD". */
    static String normalize(String thumbprint) {
        return thumbprint.replace(":", "").trim().toUpperCase();
    }

    /** The X.509 certificates of PEM (or DER) text, in order; a CertificateException when there are none. */
    public static List<X509Certificate> parseCertificates(String pem) throws CertificateException {
        List<X509Certificate> certs = new ArrayList<>();
        for (Certificate cert : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)))) {
            certs.add((X509Certificate) cert);
        }
        if (certs.isEmpty()) {
            throw new CertificateException("No certificate found");
        }
        return certs;
    }

    /** A TLS context that trusts the JDK's authorities and the truststore. */
    public static SSLContext sslContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {combinedTrustManager()}, null);
        return context;
    }

    /** True when the chain a server presents is trusted by sslContext's rules. */
    public static boolean isTrusted(X509Certificate[] chain) {
        try {
            combinedTrustManager().checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static X509TrustManager combinedTrustManager() throws Exception {
        KeyStore store = load();
        X509TrustManager jdk = trustManager(null);
        X509TrustManager own = store.size() == 0 ? null : trustManager(store);
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                jdk.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    jdk.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // A certificate the administrator accepted may be self-signed or the chain's leaf.
                    if (own == null) {
                        throw e;
                    }
                    try {
                        own.checkServerTrusted(chain, authType);
                    } catch (CertificateException notInChain) {
                        if (!isTrustedLeaf(store, chain[0])) {
                            throw notInChain;
                        }
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return jdk.getAcceptedIssuers();
            }
        };
    }

    private static boolean isTrustedLeaf(KeyStore store, X509Certificate leaf) {
        try {
            return store.containsAlias(thumbprint(leaf));
        } catch (Exception e) {
            return false;
        }
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X.509 trust manager");
    }

    /**
     * A TLS context that takes whatever certificate the server shows: only for a server the user
     * has accepted, or a cluster node, which is known by its address rather than its certificate.
     */
    public static SSLContext acceptingAnyCertificate() {
        X509TrustManager any = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {any}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Connects to the server and reads the certificate chain it presents, trusting nothing and
     * sending nothing: the caller decides whether to trust it.
     */
    public static X509Certificate[] fetchChain(String host, int port) throws Exception {
        X509Certificate[][] seen = new X509Certificate[1][];
        X509TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                seen[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {recorder}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            socket.startHandshake();
        }
        if (seen[0] == null || seen[0].length == 0) {
            throw new CertificateException("The server presented no certificate");
        }
        return seen[0];
    }

    /**
     * The answer to a server whose certificate is not trusted: 495 with what the user needs to
     * decide, and the host and port to accept it with.
     */
    public static ApiProvidersException untrusted(String host, int port, X509Certificate cert) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("hostname", host);
        details.put("port", port);
        details.put("subject", cert.getSubjectX500Principal().getName());
        details.put("issuer", cert.getIssuerX500Principal().getName());
        try {
            details.put("thumbprint", thumbprint(cert));
        } catch (CertificateException e) {
            // the other details still tell which certificate it is
        }
        return new ApiProvidersException(HttpResponseCode.SSL_CERTIFICATE_ERROR, null, details,
            "The certificate of " + host + ":" + port + " is not trusted.");
    }
}
