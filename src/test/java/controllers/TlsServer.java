/*
 * Test helpers for controller tests that talk to outside HTTPS services. selfSigned has keytool
 * write a PKCS12 key store and turns it into an SSLContext. start wraps that context in an
 * HttpsServer that checks Basic credentials before passing each request to a JsonAnswer. pem
 * builds certificate text in memory with Bouncy Castle. useTempDataDir points the program's data
 * folder at a new temporary directory and clears the Typesafe Config caches, so configuration
 * loaded afterwards picks up the new folder.
 */
package controllers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import javax.net.ssl.SSLContext;

/** A local HTTPS server on port 0 with a self-signed certificate for localhost that keytool makes. */
public class TlsServer {
    /**
     * Credentials the stub server demands; tests build their request bodies from them, so the
     * program signs in with the same pair.
     */
    public static final String USER = "svc";
    public static final String PASSWORD = "pw";

    /** A fresh data folder for the program, so its key stores start empty. */
    public static void useTempDataDir() throws Exception {
        System.setProperty("app.data.dir", Files.createTempDirectory("data").toString());
        // Config caches system properties, so without this a later load could still see the
        // previous data folder.
        com.typesafe.config.ConfigFactory.invalidateCaches();
    }

    /**
     * Each call makes a new key pair in a new temporary directory. The store password given to
     * keytool must match the one used to load the store and to init the KeyManagerFactory below.
     */
    static SSLContext selfSigned() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // inheritIO sends keytool's output to this process's console. The certificate lasts two
        // days and names localhost both as a DNS name and as 127.0.0.1.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
            "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start();
        // waitFor blocks until keytool exits; a nonzero exit code means no usable store, so
        // loading it below would fail.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use the JDK defaults for
        // those; the server needs only its own key.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Answers every request with the handler, after checking Basic USER:PASSWORD (401 otherwise). */
    public static HttpsServer start(JsonAnswer answer) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        // The client must send exactly this header value: "Basic " followed by the Base64 of the
        // UTF-8 bytes of svc:pw.
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", exchange -> {
            // The handler runs only when the header matches, so a missing or different header
            // gives a null body, as does a handler that returns null.
            String body = expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? answer.answer(exchange) : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null body becomes 401 and anything else 200. An empty body is sent with length -1,
            // meaning no body, so an empty string from the handler gives 200 with no content.
            exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response body ends the exchange, even when no bytes were written.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** PEM text of a new self-signed certificate for cn, after its RSA private key when withKey. */
    public static String pem(String cn, boolean withKey) throws Exception {
        // Each call makes its own 2048-bit RSA pair. The certificate is self-signed: issuer and
        // subject are the same name, and it is signed with its own private key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds. Validity runs from one minute
        // before now, so a check made at once does not fall before the start, to 86400000 ms (24
        // hours) after now.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000), name, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            // With withKey the key pair is written first, so the text holds the private key block
            // followed by the certificate block.
            if (withKey) {
                writer.writeObject(pair);
            }
            writer.writeObject(cert);
        }
        return text.toString();
    }

    public interface JsonAnswer {
        String answer(HttpExchange exchange) throws java.io.IOException;
    }
}
