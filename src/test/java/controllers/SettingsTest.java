/*
 * Exercises the appliance settings endpoints (Active Directory, vIDM, DoD consent, UI, watermark,
 * NTP and FIPS) against a deployed app with one admin session. Some tests start a small local
 * server first: a one-shot LDAP responder, an HTTPS server with a self-signed certificate, or a
 * one-shot NTP responder. The settings endpoints then test against that server. Each test reads
 * its settings back through the matching GET to confirm what was stored and what was refused.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import play.mvc.Result;
import play.test.Helpers;

public class SettingsTest extends ApiTest {
    /**
     * Admin session shared by every test, set once in the class setup.
     */
    private static String session;

    @BeforeClass
    public static void deployAndSignIn() {
        deploy();
        session = signIn(ADMIN, PASSWORD);
    }

    /** A domain controller that answers one LDAP bind with the result code given (0 success, 49 bad credentials). */
    private static int ldapServer(int resultCode) throws Exception {
        // Backlog 1 on loopback with a free port: one client connection is expected.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Closing both the socket and the server after one exchange means a second connection
            // to this port is refused.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                byte[] request = new byte[512];
                InputStream in = socket.getInputStream();
                // A single read is taken to hold the whole bind request; 512 bytes leaves room for
                // a short one.
                in.read(request);
                // A BindResponse to the request's message id, which follows 30 LL 02 01.
                socket.getOutputStream().write(new byte[] {0x30, 0x0c, 0x02, 0x01, request[4], 0x61, 0x07, 0x0a, 0x01,
                    (byte) resultCode, 0x04, 0x00, 0x04, 0x00});
                // Waits for the client's next message or for it to close, so the connection is not
                // dropped before the response is read.
                in.read(request);
            } catch (Exception e) {
                // the test sees what the client saw
            }
        });
        // A daemon thread, so a server that is never contacted does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        // The socket is already bound, so a client may connect before the thread reaches accept.
        return server.getLocalPort();
    }

    @Test
    public void activeDirectorySettingsAreKeptAndTestedByABind() throws Exception {
        // The JSON is left open after "port": so each call can append its own port and closing
        // brace.
        String test = "{\"domain\":\"corp.example\",\"username\":\"svc\",\"password\":\"pw\",\"host\":\"127.0.0.1\",\"port\":";
        // Bind result 0 gives 200 and result 49 gives 400.
        assertEquals(200, call("POST", "/api/v1/ad/test", test + ldapServer(0) + "}", session).status());
        assertEquals(400, call("POST", "/api/v1/ad/test", test + ldapServer(49) + "}", session).status());
        // Takes a port that was free and is closed again, so nothing is expected to listen there;
        // that case gives 502.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(502, call("POST", "/api/v1/ad/test", test + closed + "}", session).status());

        // Enabling with a domain but no credentials is refused.
        assertEquals(400, call("POST", "/api/v1/ad", "{\"enableAD\":true,\"domain\":\"corp.example\"}", session).status());
        // Collects root logger events around a malformed request that contains a password.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(log);
        // The body is missing a comma after the password, so it cannot be parsed.
        assertEquals(400, call("POST", "/api/v1/ad", "{\"username\":\"svc\",\"password\":\"s3cret\" \"x\"}", session).status());
        root.detachAppender(log);
        // Passes only if something was logged and no logged event contains the password.
        assertFalse(log.list.isEmpty() || log.list.toString().contains("s3cret"));
        assertEquals(200, call("POST", "/api/v1/ad", "{\"enableAD\":true,\"domain\":\"corp.example\",\"username\":\"svc\",\"password\":\"pw\"}", session).status());
        JsonNode ad = json(call("GET", "/api/v1/ad", null, session));
        assertTrue(ad.get("enableAD").asBoolean());
        // The stored password is never returned by GET.
        assertFalse(ad.has("password"));
        // Sign-in through Active Directory stays unavailable.
        assertEquals(400, call("POST", "/api/v1/sessions", "{\"username\":\"svc\",\"password\":\"pw\",\"provider\":\"ActiveDirectory\"}", null).status());
    }

    @Test
    public void vidmConnectionNeedsItsCertificateAccepted() throws Exception {
        // Only the unique name is kept: the file is deleted so that keytool creates the store
        // itself.
        File keyStore = File.createTempFile("vidm", ".p12");
        keyStore.delete();
        // A self-signed key for CN=localhost, valid for 2 days.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "vidm",
            "-dname", "CN=localhost", "-validity", "2", "-keystore", keyStore.getPath(), "-storepass", "secret",
            "-storetype", "PKCS12").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Binds to localhost to match the certificate's CN.
        HttpsServer vidm = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        vidm.setHttpsConfigurator(new HttpsConfigurator(tls));
        vidm.createContext("/", exchange -> {
            // Length -1 sends 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        vidm.start();
        String host = "\"host\":\"localhost\",\"port\":" + vidm.getAddress().getPort();
        try {
            // Without acceptCert the self-signed certificate is refused with 495; with it the test
            // succeeds.
            assertEquals(495, call("POST", "/api/v1/vidm/test", "{" + host + "}", session).status());
            assertEquals(200, call("POST", "/api/v1/vidm/test", "{" + host + ",\"acceptCert\":true}", session).status());
            // A successful connection test does not enable vIDM.
            assertEquals("DISABLED", json(call("GET", "/api/v1/vidm/status", null, session)).get("state").asText());
            // Enabling through /vidm with only host and port is refused.
            assertEquals(400, call("POST", "/api/v1/vidm", "{\"enabled\":true," + host + "}", session).status());
            assertEquals(200, call("POST", "/api/v1/vidm/config", "{\"enabled\":true," + host
                + ",\"tenant\":\"t\",\"username\":\"u\",\"password\":\"p\",\"acceptCert\":true}", session).status());
            assertEquals("t", json(call("GET", "/api/v1/vidm", null, session)).get("tenant").asText());
            Result state = call("GET", "/api/v1/vidm/state", null, session);
            assertEquals("CONNECTED", json(state).get("state").asText());
            // /vidm/state answers with the LifeCycle life-stage header set to Deprecated.
            assertEquals("Deprecated", state.header(com.vmware.loginsight.api.LifeCycle.LIFE_STAGE_HEADER).get());
        } finally {
            vidm.stop(0);
        }
    }

    @Test
    public void dodConsentIsEnabledWithATitleAndCleared() {
        // Before any change the consent reads back as only {"enabled":false}.
        assertEquals("{\"enabled\":false}", json(call("GET", "/api/v1/dod", null, session)).toString());
        Result missing = call("PUT", "/api/v1/dod", "{\"enabled\":true,\"description\":\"d\"}", session);
        assertEquals(400, missing.status());
        assertEquals("Enabling DoD Consent needs a title.", Helpers.contentAsString(missing));
        // A title without enabled is also refused.
        assertEquals(400, call("PUT", "/api/v1/dod", "{\"title\":\"t\"}", session).status());
        assertEquals(200, call("PUT", "/api/v1/dod", "{\"enabled\":true,\"title\":\"Notice\",\"description\":\"d\"}", session).status());
        // An unknown loginMessageType is refused and the stored type stays CONSENT_TO_MONITORING.
        assertEquals(400, call("PUT", "/api/v1/dod", "{\"loginMessageType\":\"OTHER\"}", session).status());
        assertEquals("CONSENT_TO_MONITORING", json(call("GET", "/api/v1/dod", null, session)).get("loginMessageType").asText());
        assertEquals(200, call("PUT", "/api/v1/dod", "{\"enabled\":false}", session).status());
        assertFalse(json(call("GET", "/api/v1/dod", null, session)).get("enabled").asBoolean());
        assertEquals(200, call("DELETE", "/api/v1/dod", null, session).status());
    }

    @Test
    public void uiSettings() {
        assertEquals(200, call("PUT", "/api/v1/ui/browser-session", "{\"timeout\":60}", session).status());
        assertEquals(60, json(call("GET", "/api/v1/ui/browser-session", null, session)).get("timeout").asInt());
        // A browser-session timeout of 60 is accepted and 0 is refused.
        assertEquals(400, call("PUT", "/api/v1/ui/browser-session", "{\"timeout\":0}", session).status());
        assertEquals(200, call("PUT", "/api/v1/ui/language", "{\"language\":\"fr\"}", session).status());
        assertEquals("fr", json(call("GET", "/api/v1/ui/language", null, session)).get("language").asText());
        // The language code "fr" is accepted, while the word "french" is refused.
        assertEquals(400, call("PUT", "/api/v1/ui/language", "{\"language\":\"french\"}", session).status());
    }

    @Test
    public void watermarkIsSetUpdatedAndDeleted() {
        // 204 means no watermark exists yet, so updating one gives 404.
        assertEquals(204, call("GET", "/api/v1/watermark", null, session).status());
        assertEquals(404, call("PUT", "/api/v1/watermark", "{\"opacity\":0.2}", session).status());
        // Opacity 2 is out of range and refused.
        assertEquals(400, call("POST", "/api/v1/watermark", "{\"text\":\"SECRET\",\"opacity\":2}", session).status());
        // Puts a logToken into WatermarkConfig through the raw config blob, to check below that
        // creating a watermark keeps it.
        assertEquals(200, call("PUT", "/api/v1/config", "{\"configBlob\":\"<config><WatermarkConfig><logToken>abc</logToken></WatermarkConfig></config>\"}", session).status());
        // Opacity is left out here and comes back as 0.5.
        assertEquals(0.5, json(call("POST", "/api/v1/watermark", "{\"text\":\"SECRET\"}", session)).get("opacity").asDouble(), 0);
        assertTrue(Helpers.contentAsString(call("GET", "/api/v1/config", null, session)).contains("<logToken>abc</logToken>"));
        // The update changes only opacity; the text set earlier is kept.
        JsonNode updated = json(call("PUT", "/api/v1/watermark", "{\"opacity\":0.2}", session));
        assertEquals("SECRET", updated.get("text").asText());
        assertEquals(0.2, updated.get("opacity").asDouble(), 0);
        assertEquals("Watermark deleted", Helpers.contentAsString(call("DELETE", "/api/v1/watermark", null, session)));
        assertEquals(204, call("GET", "/api/v1/watermark", null, session).status());
    }

    @Test
    public void ntpServersAreKeptAndEachIsAskedForTheTime() throws Exception {
        // The server's time must be within a minute of this JVM's clock.
        assertTrue(Math.abs(json(call("GET", "/api/v1/time", null, session)).get("time").asLong() - System.currentTimeMillis()) < 60000);
        // A loopback UDP socket on a free port that answers one NTP request.
        DatagramSocket ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (DatagramSocket socket = ntp) {
                // 48 bytes is the size of an NTP packet without extensions.
                DatagramPacket received = new DatagramPacket(new byte[48], 48);
                socket.receive(received);
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(received);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(3);
                reply.setStratum(2);
                // The reply's originate timestamp repeats the request's transmit timestamp, which
                // is how the client matches reply to request.
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(TimeStamp.getCurrentTime());
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket answer = reply.getDatagramPacket();
                // The reply goes back to the address the request came from.
                answer.setSocketAddress(received.getSocketAddress());
                socket.send(answer);
            } catch (Exception e) {
                // the test sees no answer
            }
        });
        thread.setDaemon(true);
        thread.start();
        String servers = "{\"ntpServers\":[\"127.0.0.1:" + ntp.getLocalPort() + "\",\"127.0.0.1:9\"]}";
        // Results come back in the same order as the servers listed.
        JsonNode results = json(call("POST", "/api/v1/time/test", servers, session)).get("results");
        assertTrue(results.get(0).get("reachable").asBoolean());
        assertEquals(2, results.get(0).get("stratum").asInt());
        assertFalse(results.get(1).get("reachable").asBoolean());

        // Both servers are stored; an entry that is not a host name is refused.
        assertEquals(200, call("PUT", "/api/v1/time/config", servers, session).status());
        assertEquals(2, json(call("GET", "/api/v1/time/config", null, session)).get("ntpServers").size());
        assertEquals(400, call("PUT", "/api/v1/time/config", "{\"ntpServers\":[\"not a host\"]}", session).status());
    }

    @Test
    public void fipsModeChangesOnlyToTheOtherMode() {
        assertFalse(json(call("GET", "/api/v1/fips", null, session)).get("enabled").asBoolean());
        // Switching from off to on answers with the reboot message.
        Result changed = call("PUT", "/api/v1/fips", "{\"enabled\":true}", session);
        assertEquals("FIPS mode changed, cluster will be rebooted", Helpers.contentAsString(changed));
        assertTrue(json(call("GET", "/api/v1/fips", null, session)).get("enabled").asBoolean());
        // Asking for the mode already set is refused, and so is a body without enabled.
        assertEquals(400, call("PUT", "/api/v1/fips", "{\"enabled\":true}", session).status());
        assertEquals(400, call("PUT", "/api/v1/fips", "{}", session).status());
    }
}
