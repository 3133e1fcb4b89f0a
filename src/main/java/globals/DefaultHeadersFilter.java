/*
 * Adds headers to every response after the rest of the chain has produced it: the X-LI-Build build
 * number, a CORS allow-origin and expose-headers pair, and a Date header. It also logs the API
 * call through LifeCycle along the way. apply attaches a single thenApply step to the downstream
 * stage, so none of this runs until that stage completes, and the original request header is
 * reused from the closure.
 */
package globals;

import akka.stream.Materializer;

import com.vmware.loginsight.api.CorsValidator;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;

import play.mvc.Filter;
import play.mvc.Http;
import play.mvc.Result;

public class DefaultHeadersFilter extends Filter {

    /**
     * Read once per filter instance and sent unchanged on each response.
     */
    private final String buildNum = Version.getDefaultInstance().build();

    private CorsValidator corsValidator;
    private static final String UI_SESSION_ID = "JSESSIONID";


    @Inject
    DefaultHeadersFilter(Materializer mat, CorsValidator corsValidator) {
        super(mat);
        this.corsValidator = corsValidator;
    }

    private Result setCorsOriginHeader(Http.RequestHeader request, Result response) {
        String origin = request.header("ORIGIN").orElse(null);
        if (!StringUtils.empty(origin)) {
            // To mitigate CORS attack we'll accept request coming only from white list origins
            // if user is logged in in UI
            if (!request.cookies().get(UI_SESSION_ID).isPresent()
                    || corsValidator.isValidOrigin(origin)) {
                response = response.withHeader("ACCESS-CONTROL-ALLOW-ORIGIN", origin);
            }
        }
        return response;
    }

    private Result setCorsExposeHeaders(Http.RequestHeader request, Result response) {
        // OPTIONS requests, which are CORS preflights, are returned without an expose list.
        if (request.method().equals("OPTIONS")) {
            return response;
        }
        // Lists every header name already on the result, which by now includes X-LI-Build and any
        // allow-origin header just added; Date is set afterwards, so it is left out unless it was
        // already present.
        List<String> exposedHeaders = new ArrayList<>(response.headers().size());
        exposedHeaders.addAll(response.headers().keySet());
        response = response.withHeader(
                "ACCESS-CONTROL-EXPOSE-HEADERS", StringUtils.join(exposedHeaders));
        return response;
    }

    private Result setDateHeader(Result response) {
        // The same HTTP date (GMT, under a lock) as the lifecycle Warning header.
        return response.withHeader("Date", LifeCycle.LifeCycleAction.getHttpTime());
    }

    private static void logApiCall(Http.RequestHeader request) {
        // Logging and tracking happen only when LifeCycle.willTrackRequest returns false for this
        // request.
        if (!LifeCycle.willTrackRequest(request)) {
            LifeCycle.logApiCall(request, null);
            LifeCycle.trackRequest(request);
        }
    }

    /**
     * Order matters: the expose list is built from the headers that the origin step has already
     * set.
     */
    private Result setStandardHeaders(Http.RequestHeader request, Result response) {
        logApiCall(request);
        Result r = setCorsOriginHeader(request, response);
        r = setCorsExposeHeaders(request, r);
        r = setDateHeader(r);
        return r;
    }

    @Override
    public CompletionStage<Result> apply(
            Function<Http.RequestHeader, CompletionStage<Result>> next,
            Http.RequestHeader rh) {
        return next.apply(rh).thenApply(result -> {
            result = result.withHeader("X-LI-Build", buildNum);
            result = setStandardHeaders(rh, result);
            return result;
        });
    }

}
