/*
 * Runs signed script packages through the scripts endpoint, on this node, on a named node and on
 * every node. The class setup deploys the app, signs in as admin and writes a fresh RSA public key
 * to the package verification key location. pack then builds gzipped tar packages signed with the
 * matching private key or with another one, and post sends them with the shared admin session. The
 * multi-node test adds two worker daemons that both resolve to a local HTTPS server, so forwarded
 * calls can be inspected.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.rbac.Capability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.*;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class ScriptsControllerTest extends ApiTest {
    /**
     * Writes its arguments to stdout and a line to stderr, then exits with 3, so tests can tell
     * stdOut, stdErr and exitCode apart.
     */
    private static final String DRIVER = "#!/bin/sh\necho \"hello $*\"\necho oops >&2\nexit 3\n";
    /**
     * Admin session token from the class setup, reused by every request in post.
     */
    private static String session;
    /**
     * Only packages signed by this pair's private key match the public key written in the setup.
     */
    private static KeyPair key;
    private static File publicKey;

    @BeforeClass
    public static void deployAndInstallKey() throws Exception {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        // A new pair on each run, so no package signed earlier can pass verification.
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        publicKey = new File(FileManager.getUnsafeLocationInApplication(IInstallationNames.PACKAGE_VERIFICATION_KEY));
        // The parent directory is created so that the write below does not fail when the directory
        // does not exist yet.
        publicKey.getParentFile().mkdirs();
        // PEM text: the X.509 encoding of the public key in MIME Base64, which breaks lines at 76
        // characters, wrapped in BEGIN and END PUBLIC KEY lines.
        Files.write(publicKey.toPath(), ("-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(key.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n").getBytes());
    }

    @AfterClass
    public static void removeKey() {
        // Removed after the last test so the key does not stay in the installation.
        publicKey.delete();
    }

    /**
     * The manifest lists the SHA-1 of checksummed rather than of driver, and the cert signs the
     * manifest with signer. A differing checksummed text therefore gives a checksum mismatch, and
     * a signer other than key gives an invalid signature.
     */
    private static byte[] pack(String driver, String checksummed, KeyPair signer) throws Exception {
        String manifest = "{\"NAME\":\"hello\",\"CHECKSUMS\":[{\"FILE_NAME\":\"driver\",\"CHECKSUM\":\""
            + Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(checksummed.getBytes())) + "\"}]}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(manifest.getBytes());
        // The cert is one line of the form SHA1(<manifest file name>)= <hex signature>, followed
        // by a newline.
        String cert = "SHA1(" + ScriptsController.MANIFEST_FILE + ")= " + Hex.encodeHexString(signature.sign()) + "\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the tar and gzip streams before the bytes are read, so the
        // returned array holds a finished gzip stream and not a truncated one.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            String[][] files = {{"driver", driver}, {ScriptsController.MANIFEST_FILE, manifest},
                {ScriptsController.CERT_FILE, cert}};
            for (String[] file : files) {
                TarArchiveEntry entry = new TarArchiveEntry(file[0]);
                // 0755 makes every entry executable once unpacked, which the driver needs in order
                // to run.
                entry.setMode(0755);
                // The size goes into the tar header before the entry is put, and commons-compress
                // rejects writes past that size. It is the byte length, not the character count.
                entry.setSize(file[1].getBytes().length);
                tar.putArchiveEntry(entry);
                tar.write(file[1].getBytes());
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The body is sent raw with a Bearer header carrying the admin session set up in the class
     * setup.
     */
    private static Result post(String uri, byte[] body) {
        return route(Helpers.fakeRequest("POST", uri).header("Authorization", "Bearer " + session).bodyRaw(body));
    }

    @Test
    public void runsAPackageHereWithItsArguments() throws Exception {
        // Only x=1 shows up in stdOut, so the endpoint consumes timeout and passes the other query
        // parameters to the driver as name=value arguments.
        JsonNode result = json(post("/api/v1/scripts/nodes/local?timeout=10&x=1", pack(DRIVER, DRIVER, key)));
        // The driver's non-zero exit is reported in the JSON body and is not turned into an error
        // response.
        assertEquals(3, result.get("exitCode").asInt());
        assertEquals("hello x=1\n", result.get("stdOut").asText());
    }

    @Test
    public void refusesAPackageWhoseSignatureOrChecksumIsWrong() throws Exception {
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        assertEquals("Invalid signature.", json(post("/api/v1/scripts/nodes/local", pack(DRIVER, DRIVER, other)))
            .get("errorMessage").asText());
        // The driver differs from the checksummed text by one "#", so the signature is valid and
        // only the checksum fails.
        assertEquals(400, post("/api/v1/scripts/nodes/local", pack(DRIVER + "#", DRIVER, key)).status());
        // Bytes that are not a gzipped tar are refused as a bad request.
        assertEquals(400, post("/api/v1/scripts/nodes/local", "not a package".getBytes()).status());
    }

    @Test
    public void aScriptPastItsTimeoutIsKilled() throws Exception {
        // Sleeps 30 s, well past the 1 s timeout set below.
        String sleeper = "#!/bin/sh\nsleep 30\n";
        JsonNode result = json(post("/api/v1/scripts/nodes/local?timeout=1", pack(sleeper, sleeper, key)));
        assertNotEquals(0, result.get("exitCode").asInt());
        assertTrue(result.get("stdErr").asText().contains("timeout"));
    }

    /**
     * A local HTTPS server answers forwarded script calls and echoes the forwarded URI as stdOut,
     * which shows the path and query each node receives.
     */
    @Test
    public void runsOnANamedNodeAndOnEveryNode() throws Exception {
        // The peer node accepts this process's internal session.
        File keystore = new File(Files.createTempDirectory("peer").toFile(), "peer.p12");
        // keytool creates a self-signed key pair in a PKCS12 store; waitFor makes the file exist
        // before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=peer", "-alias", "peer")
            .inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given, since the server only presents its own key.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port, which is read back when the config is updated.
        HttpsServer peer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.setHttpsConfigurator(new HttpsConfigurator(tls));
        peer.createContext("/api/v1/scripts/nodes/", exchange -> {
            // substring(7) removes "Bearer " to get the session the forwarding node sent.
            Session caller = Session.parse(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
            boolean allowed = caller.hasCapability(Capability.fromPermission("CLUSTER", Capability.Access.EDIT));
            byte[] reply = ("{\"exitCode\":0,\"stdOut\":\"" + exchange.getRequestURI() + "\"}").getBytes();
            // 410 when the forwarded session lacks CLUSTER edit rights or the path names "gone";
            // otherwise 200.
            int status = allowed && !exchange.getRequestURI().getPath().endsWith("/gone") ? 200 : 410;
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        peer.start();
        try {
            DistributedConfig cluster = ConfigReader.getConfigSection(DistributedConfig.class);
            // The first daemon is this node, and its token names it in the URL.
            String self = cluster.getDaemons().get(0).getToken();
            cluster.getDaemons().add(new DaemonInfo("remote", "127.0.0.1", "WORKER"));
            cluster.getDaemons().add(new DaemonInfo("gone", "127.0.0.1", "WORKER"));
            ConfigReader.setConfigSection(cluster);
            // Sets the secure API port to the peer's port, so calls forwarded to other nodes reach
            // the peer.
            call("PUT", "/api/v1/config", "{\"configBlob\":\"<config><ApiServerConfig><serverSecurePort>"
                + peer.getAddress().getPort() + "</serverSecurePort></ApiServerConfig></config>\"}", session);
            byte[] body = pack(DRIVER, DRIVER, key);

            // Naming this node's own token runs the package locally, giving DRIVER's exit code 3.
            assertEquals(3, json(post("/api/v1/scripts/nodes/" + self, body)).get("exitCode").asInt());
            // The remote call is forwarded to the peer's nodes/local path with the caller's
            // timeout unchanged.
            assertEquals("/api/v1/scripts/nodes/local?timeout=7",
                json(post("/api/v1/scripts/nodes/remote?timeout=7", body)).get("stdOut").asText());

            // nodeTimeout=5 becomes timeout=5 on each forwarded call, and the replies are keyed by
            // node name or token.
            JsonNode all = json(post("/api/v1/scripts/nodes?nodeTimeout=5", body)).get("responses");
            assertEquals("/api/v1/scripts/nodes/remote?timeout=5", all.get("remote").get("stdOut").asText());
            assertEquals(200, all.get(self).get("statusCode").asInt());
            // The peer's 410 is recorded as that node's statusCode and does not fail the whole
            // request.
            assertEquals(410, all.get("gone").get("statusCode").asInt());
        } finally {
            // stop(0) shuts the peer down without waiting for open exchanges.
            peer.stop(0);
        }
    }
}
