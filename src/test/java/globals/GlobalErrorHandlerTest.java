/*
 * Checks how the global error handler turns failures into HTTP statuses. Each cause is wrapped in
 * a CompletionException before it is passed in, the way an asynchronous action's failure arrives.
 * Every error response must also carry the nosniff header.
 */
package globals;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;

import java.util.concurrent.CompletionException;

import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class GlobalErrorHandlerTest {
    private final GlobalErrorHandler handler = new GlobalErrorHandler();

    /**
     * Waits for the handler's future and answers the status, checking the nosniff header along the
     * way.
     */
    private int statusFor(Throwable cause) throws Exception {
        Result result = handler.onServerError(Helpers.fakeRequest("GET", "/x").build(), new CompletionException(cause))
            .toCompletableFuture().get();
        assertEquals("nosniff", result.header("X-Content-Type-Options").get());
        return result.status();
    }

    @Test
    public void mapsEachResponseCodeToItsStatus() throws Exception {
        // Paired by index with the statuses below; for example SSL_CERTIFICATE_ERROR, tenth, maps
        // to 495.
        HttpResponseCode[] codes = {HttpResponseCode.BAD_REQUEST, HttpResponseCode.UNAUTHORIZED, HttpResponseCode.FORBIDDEN,
            HttpResponseCode.NOT_FOUND, HttpResponseCode.CONFLICT, HttpResponseCode.UNPROCESSABLE_ENTITY,
            HttpResponseCode.BAD_GATEWAY, HttpResponseCode.SERVICE_UNAVAILABLE, HttpResponseCode.GATEWAY_TIMEOUT,
            HttpResponseCode.SSL_CERTIFICATE_ERROR, HttpResponseCode.INTERNAL_ERROR};
        int[] statuses = {400, 401, 403, 404, 409, 422, 502, 503, 504, 495, 500};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(statuses[i], statusFor(new ApiProvidersException(codes[i], "m")));
        }
        // The agents library's BadRequestException maps to 400 even though it is not an
        // ApiProvidersException.
        assertEquals(400, statusFor(new com.vmware.loginsight.agents.BadRequestException("bad")));
        // Any other exception falls back to 500.
        assertEquals(500, statusFor(new IllegalStateException("boom")));
    }
}
