/*
 * Tests the proxy configuration endpoints and the proxy connection test against a local CONNECT
 * proxy and a bare listening socket used as the test URL's target. The proxy thread handles one
 * request per connection and answers with a single status line before closing. Nothing ever
 * accepts on the target, so a connect succeeds through the listen backlog alone and no TLS takes
 * place. proxyBody builds the request from both ports, so only the password changes between cases.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class ProxyControllerTest extends ApiTest {
    private static String session;
    private static ServerSocket proxy;
    private static ServerSocket target;

    /** A local proxy: CONNECT answers 407 without Basic u:p, else 200 when it reaches the target. */
    @BeforeClass
    public static void setUp() throws Exception {
        deploy();
        session = signIn(ADMIN, PASSWORD);
        target = new ServerSocket(0);
        proxy = new ServerSocket(0);
        // The loop ends when tearDown closes proxy, because the blocked accept then throws and the
        // loop condition fails.
        Thread thread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket client = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    // The request line reads METHOD host:port VERSION, so token 1 split on the
                    // colon gives host and port; a line without them throws and that connection is
                    // dropped.
                    String[] hostPort = in.readLine().split(" ")[1].split(":");
                    boolean authorized = false;
                    // Headers end at the blank line; authorized becomes true only if some header
                    // equals the expected credential line exactly, so the wrong password gets 407.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        authorized |= line.equals("Proxy-Authorization: Basic dTpw");
                    }
                    String status = "407 Proxy Authentication Required";
                    if (authorized) {
                        // The target is only connected to, with a two-second timeout, to choose
                        // between 200 and 502; no bytes are relayed.
                        try (Socket upstream = new Socket()) {
                            upstream.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 2000);
                            status = "200 Connection established";
                        } catch (Exception e) {
                            status = "502 Bad Gateway";
                        }
                    }
                    // A status line and an empty line with no body; the client socket closes when
                    // the try block ends.
                    client.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // Daemon so that a thread still blocked in accept cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        proxy.close();
        target.close();
    }

    private static String proxyBody(String password) {
        // Only the password varies; testUrl points at target over https.
        return "{\"name\":\"p\",\"host\":\"localhost\",\"port\":" + proxy.getLocalPort() + ",\"username\":\"u\",\"password\":\""
            + password + "\",\"testUrl\":\"https://localhost:" + target.getLocalPort() + "/\"}";
    }

    @Test
    public void proxyIsAddedListedEditedAndDeleted() {
        Result added = call("POST", "/api/v2/proxies", proxyBody("p"), session);
        assertEquals(201, added.status());
        assertEquals("Successfully created proxy configuration.", json(added).get("message").asText());
        // Posting the same name again conflicts.
        assertEquals(409, call("POST", "/api/v2/proxies", proxyBody("p"), session).status());
        // A body with only a name lacks the connection fields and is refused.
        assertEquals(400, call("POST", "/api/v2/proxies", "{\"name\":\"q\"}", session).status());

        JsonNode listed = json(call("GET", "/api/v2/proxies", null, session)).get("proxies").get(0);
        // Listings omit the password.
        assertFalse(listed.has("password"));
        String id = listed.get("id").asText();
        assertEquals(200, call("PATCH", "/api/v2/proxies/" + id, "{\"port\":3128}", session).status());
        assertEquals(3128, json(call("GET", "/api/v2/proxies/" + id, null, session)).get("port").asInt());
        assertEquals(200, call("DELETE", "/api/v2/proxies/" + id + "?force=true", null, session).status());
        assertEquals(404, call("GET", "/api/v2/proxies/" + id, null, session).status());
    }

    @Test
    public void testConnectsThroughTheProxy() {
        JsonNode ok = json(call("POST", "/api/v2/proxies/test", proxyBody("p"), session));
        // The server's message is the assertion text, so a failure shows what the server reported.
        assertTrue(ok.get("message").asText(), ok.get("success").asBoolean());
        JsonNode refused = json(call("POST", "/api/v2/proxies/test", proxyBody("wrong"), session));
        assertFalse(refused.get("success").asBoolean());
        // The server passes the proxy's status line through in its message.
        assertEquals("The proxy answered: 407 Proxy Authentication Required", refused.get("message").asText());
        // Replacing https with ftp in testUrl makes the request a bad request.
        assertEquals(400, call("POST", "/api/v2/proxies/test", proxyBody("p").replace("https:", "ftp:"), session).status());
    }
}
