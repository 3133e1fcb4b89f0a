/*
 * Checks URL shortening: URLs on this node get a stable short name that resolves back, while URLs
 * for other hosts or malformed input fail with 500. No session is sent on any request.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.commons.NetUtils;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;

public class ShortUrlControllerTest extends ApiTest {

    @BeforeClass
    public static void deployNode() {
        deploy();
    }

    private static Result shorten(String longUrl) {
        // The URL is placed into the JSON body as is, with no escaping.
        return call("POST", "/api/v1/short", "{\"longUrl\":\"" + longUrl + "\"}", null);
    }

    @Test
    public void aUrlOfThisNodeIsShortenedAndResolved() {
        String longUrl = "https://" + NetUtils.getIPForCurrentHost() + "/explorer?q=error";
        Result result = shorten(longUrl);
        assertEquals(200, result.status());
        String name = json(result).get("shortName").asText();
        // Shortening the same URL twice gives the same short name.
        assertEquals(name, json(shorten(longUrl)).get("shortName").asText());

        Result resolved = call("GET", "/api/v1/short/" + name, null, null);
        assertEquals(200, resolved.status());
        assertEquals(longUrl, json(resolved).get("longUrl").asText());
    }

    @Test
    public void aUrlWithoutHostIsAccepted() {
        // A URL with an empty host is accepted.
        assertEquals(200, shorten("https:///dashboard/1").status());
    }

    @Test
    public void aForeignHostOrAMalformedUrlFailsAsAServerError() {
        // A host other than this node's IP, a URL with no scheme and unparsable JSON all give 500
        // rather than 400.
        assertEquals(500, shorten("https://203.0.113.5/explorer").status());
        assertEquals(500, shorten("///explorer").status());
        assertEquals(500, call("POST", "/api/v1/short", "{bad", null).status());
    }

    @Test
    public void anUnknownShortNameIsNotFound() {
        assertEquals(404, call("GET", "/api/v1/short/nosuchname", null, null).status());
    }
}
