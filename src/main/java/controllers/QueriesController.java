/*
 * HTTP layer for interactive search and comparison queries run by QueriesProvider. Search and
 * compare are asynchronous: the controller resolves the user, parses the body, logs it, starts the
 * provider's future and maps its result to a Result once it completes. Further pages of either
 * kind are fetched by routing token. Separate endpoints issue cancel tokens as {"cancelToken":
 * ...} and cancel by token. Search results and the time range go through thrift-to-JSON
 * conversion, while compare results are passed to ok directly.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.query.QueriesProvider;
import com.vmware.loginsight.api.providers.query.QueryApiRequest;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.compare.util.CompareResults;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
@Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.VIEW)
public class QueriesController extends APIController {
    /**
     * JSON key used by both token-generating endpoints.
     */
    private static final String CANCEL_TOKEN = "cancelToken";
    private static final QueriesProvider queriesProvider = QueriesProvider.getInstance();

    public CompletableFuture<Result> query(Http.Request request) throws ApiProvidersException {
        // The user is resolved before the body is parsed, so a request without an authorized user
        // fails with UNAUTHORIZED before its body is read.
        RBACUser user = getRBACUser(request);
        QueryApiRequest.SearchRequest req = parseBody(request, QueryApiRequest.SearchRequest.class);
        logger.info(String.format("Serving request: %s with body: %s",
                                  "POST /api/v1/queries",
                                  req));
        CompletableFuture<SearchResults> searchResultsPromise = queriesProvider.query(user, req);
        // Mapping happens when the provider's future completes. The lambda cannot throw the
        // checked exceptions of thriftToJson, so they are wrapped in CompletionException, which
        // completes the returned future exceptionally.
        return searchResultsPromise.thenApply(searchResults -> {
            try {
                return ok(JsonUtils.thriftToJson(searchResults));
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * There is no user lookup here: the follow-up is identified only by the routing token and the
     * timeout, which may be null because it is a boxed Long and is passed on as is.
     */
    public CompletableFuture<Result> getMoreResults(String routingToken, Long timeout) throws ApiProvidersException {
        logger.info(String.format("Serving request: %s with routing_token=%s",
                                  "GET /api/v1/queries/:routing_token",
                                  routingToken));
        QueryApiRequest.MoreResultsRequest req = new QueryApiRequest.MoreResultsRequest(routingToken, timeout);
        CompletableFuture<SearchResults> searchResultsFuture = queriesProvider.getMoreResults(req);

        // Same conversion and exception wrapping as in query.
        return searchResultsFuture.thenApply((searchResults) -> {
            try {
                return ok(JsonUtils.thriftToJson(searchResults));
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * No request or user is involved, so any caller passing the class-level VIEW check can obtain
     * a token.
     */
    public Result generateQueryToken() {
        String cancelToken = queriesProvider.generateQueryRequestToken();
        ObjectNode node = JsonUtils.newObject();
        node.put(CANCEL_TOKEN, cancelToken);
        return ok(node);
    }

    public Result cancelQuery(String requestToken) throws ApiProvidersException {
        queriesProvider.cancelQuery(requestToken);
        return ok();
    }

    public Result listQueries(Http.Request request) throws ApiProvidersException {
        // Uses getRBACUser, so a missing user gives UNAUTHORIZED rather than a null being passed
        // to the provider.
        return ok(queriesProvider.listQueries(getRBACUser(request)));
    }

    /**
     * Synchronous, unlike query. A conversion failure is reported as INTERNAL_ERROR with the
     * parser's message.
     */
    public Result getTimeRange() throws ApiProvidersException {
        TimeRange timeRange = queriesProvider.getTimeRange();
        try {
            return ok(JsonUtils.thriftToJson(timeRange));
        }
        catch (JsonParsingException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public CompletableFuture<Result> compare(Http.Request request) throws ApiProvidersException {
        RBACUser user = getRBACUser(request);
        QueryApiRequest.CompareRequest compareRequest = parseBody(request, QueryApiRequest.CompareRequest.class);
        // Logged both here and on completion with the same request text, so the start and end
        // lines of one compare can be paired.
        logger.info(String.format("Serving request: %s with body: %s",
                                  "POST /api/v1/queries/compare",
                                  compareRequest));
        CompletableFuture<CompareResults> compareResultsFuture = queriesProvider.compare(user, compareRequest);
        return compareResultsFuture.thenApply(compareResults -> {
            logger.info(String.format("Completed request: %s with body: %s",
                                      "POST /api/v1/queries/compare",
                                      compareRequest));
            // Passed to ok as is, with no thrift conversion, unlike search results.
            return ok(compareResults);
        });
    }

    public Result generateCompareCancelToken() {
        String cancelToken = queriesProvider.generateCompareCancelToken();
        ObjectNode node = JsonUtils.newObject();
        node.put(CANCEL_TOKEN, cancelToken);
        return ok(node);
    }

    public Result cancelCompareQuery(String cancelToken) throws ApiProvidersException {
        queriesProvider.cancelCompareQuery(cancelToken);
        return ok();
    }

    public CompletableFuture<Result> getMoreCompareResults(String routingToken, Long timeout) throws ApiProvidersException {
        logger.info(String.format("Serving request: %s with routing_token=%s",
                                  "GET /api/v1/compare/:routing_token",
                                  routingToken));
        // Same pattern as getMoreResults: only the token and an optional timeout, with no user
        // lookup.
        QueryApiRequest.MoreCompareResultsRequest req = new QueryApiRequest.MoreCompareResultsRequest(routingToken,
                timeout);
        CompletableFuture<CompareResults> compareResultsFuture = queriesProvider.getMoreCompareResults(req);
        // Compare pages are returned straight from ok, with no extra logging or conversion.
        return compareResultsFuture.thenApply(APIController::ok);
    }

    /**
     * Shared by query, compare and listQueries. It turns a missing user into a localized
     * UNAUTHORIZED error and logs it.
     */
    private static RBACUser getRBACUser(Http.Request request) throws ApiProvidersException {
        RBACUser user = APIController.getUser(request);
        if (user == null) {
            logger.error("Unable to get authorized user for Query");
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.noAuth"));
        }
        return user;
    }

    private static final Logger logger = CustomLogger.getLogger(QueriesController.class);
}
