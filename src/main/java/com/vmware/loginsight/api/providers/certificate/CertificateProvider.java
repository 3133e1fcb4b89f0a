/*
 * Manages the server's TLS key and certificate chain in a PKCS12 file and passes truststore work
 * to TrustStore. loadKeyStore reads that file, first creating a self-signed RSA entry when the
 * file is absent; addCertificate replaces the file's single entry after parsing and checking an
 * uploaded PEM. Both run under the instance lock, as does getCertificateChain, so these calls
 * never read a file another of them is writing. The trust calls parse or fetch certificates, add
 * or remove them through TrustStore and write an audit line per change. Input problems become
 * 400s, store failures 500s and an unreachable remote server a 502.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The server's own certificate and the truststore. The server's key and chain live in a Java key
 * store under the data folder; until a custom certificate is uploaded it holds a self-signed one
 * made on first use, as the appliance makes one when it is installed.
 */
public class CertificateProvider {
    private static final CertificateProvider instance = new CertificateProvider();
    /**
     * Shares TrustStore's folder and its PASSWORD, which guards both the file and the key entry.
     */
    private static final File KEYSTORE = new File(TrustStore.SSL_DIR, "keystore.p12");
    private static final String ALIAS = "server";
    /**
     * The 3L makes the product a long: 3 × 365 × 24 × 3600 × 1000 = 94,608,000,000 ms, three
     * 365-day years, which would overflow an int.
     */
    private static final long DEFAULT_VALIDITY_MILLIS = 3L * 365 * 24 * 3600 * 1000;
    private final AuditLogger audit = new AuditLogger();

    public static CertificateProvider getInstance() {
        return instance;
    }

    public synchronized ArrayList<CertificateInfoResponse> getCertificateChain() throws ApiProvidersException {
        try {
            ArrayList<CertificateInfoResponse> chain = new ArrayList<>();
            // On a fresh install the first read generates and saves the self-signed entry inside
            // loadKeyStore; any failure there or in reading becomes a 500.
            for (Certificate cert : loadKeyStore().getCertificateChain(ALIAS)) {
                chain.add(new CertificateInfoResponse((X509Certificate) cert));
            }
            return chain;
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Unable to read the keystore: " + e.getMessage());
        }
    }

    /**
     * Installs the server's key and certificate chain from one PEM text: the private key (PKCS#1
     * or PKCS#8, not encrypted) and the certificates, the server's first. A file that is not that,
     * a key that does not match the certificate, or a certificate outside its validity is a 400.
     */
    public synchronized void addCertificate(String pem, RBACUser user) throws ApiProvidersException {
        PrivateKey key = null;
        List<X509Certificate> chain = new ArrayList<>();
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
            // Entries are taken in file order: certificates keep their order, so the server's must
            // come first, and if several keys appear the last one wins.
            for (Object item = parser.readObject(); item != null; item = parser.readObject()) {
                if (item instanceof PEMKeyPair) {
                    key = keys.getKeyPair((PEMKeyPair) item).getPrivate();
                } else if (item instanceof PrivateKeyInfo) {
                    key = keys.getPrivateKey((PrivateKeyInfo) item);
                } else if (item instanceof X509CertificateHolder) {
                    chain.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) item));
                } else {
                    // Thrown inside the try so the catch below turns it, like any parser error,
                    // into a 400 with this message.
                    throw new CertificateException("unsupported PEM entry " + item.getClass().getSimpleName()
                        + " (encrypted keys are not supported)");
                }
            }
        } catch (Exception e) {
            throw invalid(e.getMessage());
        }
        if (key == null || chain.isEmpty()) {
            throw invalid("the file must hold a private key and its certificate");
        }
        try {
            // Only the server's own certificate is checked against the current time; the rest of
            // the chain is stored as given.
            chain.get(0).checkValidity();
        } catch (CertificateException e) {
            throw invalid("the certificate is not valid now: " + e.getMessage());
        }
        if (!matches(key, chain.get(0))) {
            throw invalid("the private key does not belong to the certificate");
        }
        try {
            // Writing replaces the whole file, so the earlier key and chain, including a generated
            // self-signed one, are gone.
            saveKeyStore(key, chain.toArray(new X509Certificate[0]));
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Unable to write the keystore: " + e.getMessage());
        }
        audit.logAudit("Installed a custom server certificate for " + chain.get(0).getSubjectX500Principal().getName(), user);
    }

    public List<CertificateInfoResponse> getTrustedCertificates() throws ApiProvidersException {
        List<CertificateInfoResponse> result = new ArrayList<>();
        try {
            // The map is keyed by normalized thumbprint, as getTrustedCertificate's lookup shows;
            // only its values are listed here.
            for (X509Certificate cert : TrustStore.certificates().values()) {
                result.add(new CertificateInfoResponse(cert));
            }
        } catch (CertificateException e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        return result;
    }

    /** Thumbprints match without regard to case or ":" separators. */
    public CertificateInfoResponse getTrustedCertificate(String thumbprint) throws ApiProvidersException {
        X509Certificate cert = TrustStore.certificates().get(TrustStore.normalize(thumbprint));
        if (cert == null) {
            throw notTrusted(thumbprint);
        }
        try {
            return new CertificateInfoResponse(cert);
        } catch (CertificateException e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public void deleteTrustedCertificate(String thumbprint, RBACUser user) throws ApiProvidersException {
        // remove returns false when nothing matched, answered as a 404 with the thumbprint as the
        // caller wrote it; the audit line uses the normalized form.
        if (!TrustStore.remove(thumbprint)) {
            throw notTrusted(thumbprint);
        }
        audit.logAudit("Removed trusted certificate " + TrustStore.normalize(thumbprint), user);
    }

    public void trustCertificate(TrustCertificateRequest request, RBACUser user) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("certificate").validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "A PEM certificate is required.");
        }
        List<X509Certificate> certs;
        try {
            // One PEM may hold several certificates; all are parsed before any is added, so a
            // parse failure adds none.
            certs = TrustStore.parseCertificates(request.certificate);
        } catch (CertificateException e) {
            throw invalid(e.getMessage());
        }
        for (X509Certificate cert : certs) {
            TrustStore.add(cert);
            audit.logAudit("Trusted certificate " + cert.getSubjectX500Principal().getName(), user);
        }
    }

    /** Fetches the certificate the server presents at hostname:port and trusts it. */
    public void acceptServerCertificate(AcceptServerCertificateRequest request, RBACUser user) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("hostname", "port").validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "The server's hostname and port are required.");
        }
        X509Certificate cert;
        try {
            // Only the first certificate of the presented chain, the server's own, is trusted; its
            // issuers are not added.
            cert = TrustStore.fetchChain(request.getHostname(), request.getPort())[0];
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY, "Unable to read the certificate of "
                + request.getHostname() + ":" + request.getPort() + ": " + e.getMessage());
        }
        TrustStore.add(cert);
        audit.logAudit("Accepted the certificate of " + request.getHostname() + ":" + request.getPort()
            + (request.getCertificateProvider() == null ? "" : " for " + request.getCertificateProvider()), user);
    }

    private static ApiProvidersException invalid(String reason) {
        return new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid certificate file: " + reason);
    }

    private static ApiProvidersException notTrusted(String thumbprint) {
        return new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No trusted certificate has thumbprint " + thumbprint + ".");
    }

    /** Signs a probe with the key and checks it with the certificate's public key. */
    private static boolean matches(PrivateKey key, X509Certificate cert) {
        try {
            // The JCA name follows the key: RSA gives "SHA256withRSA", DSA "SHA256withDSA", and EC
            // needs "SHA256withECDSA" because "SHA256withEC" is not a standard name.
            String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            byte[] probe = "probe".getBytes();
            signer.update(probe);
            byte[] signature = signer.sign();
            // initVerify resets the same Signature object, so it can check the signature it just
            // made against the certificate's public key.
            signer.initVerify(cert.getPublicKey());
            signer.update(probe);
            return signer.verify(signature);
        } catch (Exception e) {
            // Any exception, such as an unknown algorithm or a certificate key of another type
            // than the private key, counts as no match and leads to a 400.
            return false;
        }
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Only a missing file triggers generation; a file that exists but cannot be read fails
        // below instead of being replaced.
        if (!KEYSTORE.isFile()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // Self-signed: subject and issuer are both a CN set to this host's canonical name.
            X500Name name = new X500Name("CN=" + InetAddress.getLocalHost().getCanonicalHostName());
            Date now = new Date();
            // The serial is the creation time in milliseconds, and validity runs from now for
            // DEFAULT_VALIDITY_MILLIS, signed with its own private key.
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + DEFAULT_VALIDITY_MILLIS), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            // Written to disk and then read back below, so the first call and later calls load the
            // store the same way.
            saveKeyStore(pair.getPrivate(), new X509Certificate[] {cert});
        }
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, TrustStore.PASSWORD);
        }
        return store;
    }

    private static void saveKeyStore(PrivateKey key, X509Certificate[] chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream starts an empty store, so the saved file holds only this one
        // entry.
        store.load(null, TrustStore.PASSWORD);
        store.setKeyEntry(ALIAS, key, TrustStore.PASSWORD, chain);
        // The folder may not exist yet on the first save; FileOutputStream then replaces any old
        // file.
        TrustStore.SSL_DIR.mkdirs();
        try (OutputStream out = new FileOutputStream(KEYSTORE)) {
            store.store(out, TrustStore.PASSWORD);
        }
    }
}
