/*
 * Exposes the HTTP endpoints for event ingestion, pipeline flush and simple queries. Ingestion
 * calls build an IngestionRequest with the parsed JSON body, the caller's address (optionally
 * resolved to a host name through a shared DNS cache) and whether a user was authenticated. They
 * hand it to one shared, bounded IngestionExecutor and return a future that the worker thread
 * completes later. Query calls go to one shared SimpleQueryProvider whose results are rendered
 * through APIController.ok. A daemon timer, started when the class loads, refreshes content pack
 * fields every ten minutes after a five-second delay.
 */
package controllers.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.events.simple_query.ContentPackFieldProvider;
import com.vmware.loginsight.api.providers.events.simple_query.ContentPackFieldUpdater;
import com.vmware.loginsight.api.providers.events.simple_query.SimpleQueryProvider;
import com.vmware.loginsight.commons.cache.DnsCache;
import com.vmware.loginsight.daemon.shared.APIServiceController;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.piql.SimplifiedQuery;

import controllers.APIController;
import controllers.InMemoryRawParser;
import controllers.events.ingestion.IngestionExecutor;
import controllers.events.ingestion.IngestionRequest;
import controllers.events.ingestion.IngestionRequestHandler;

import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(InMemoryRawParser.class)
@LifeCycle.Supported
public class EventsController extends APIController {
    private static final Logger logger = CustomLogger.getLogger(EventsController.class);

    /**
     * Built once when the class loads, with the entry count and expiry read from server config, so
     * every request on this server shares the same cached lookups.
     */
    private static final DnsCache dnsCache = new DnsCache(APIServiceController.getServiceInstance().getServerConfig().getDnsCacheEntries(),
            APIServiceController.getServiceInstance().getServerConfig().getDnsCacheExpire());
    
    /**
     * Read once at class load and never re-read, so a later config change does not affect this
     * flag.
     */
    private static final boolean resolveSource = APIServiceController.getServiceInstance().getServerConfig().getApiResolveSource();
    
    /**
     * One executor serves every ingest call, so its thread count and queue size bound concurrent
     * ingestion across all requests; IngestionExecutor clamps both values.
     */
    private static final IngestionExecutor INGESTION_EXECUTOR = new IngestionExecutor(
            APIServiceController.getServiceInstance().getServerConfig().getIngestionThreads(),
            APIServiceController.getServiceInstance().getServerConfig().getIngestionQueueSize());

    /**
     * Passes legacy false, so the success body says "events ingested" and a missing body array is
     * reported as "Missing events".
     */
    @LifeCycle.TechPreview(log = false, addHeaders = false)
    @Authentication.OptionallyAuthenticated
    public CompletableFuture<Result> ingest(Http.Request request, String agentId) throws Exception {
        return ingest(request, agentId, false);
    }

    /**
     * Passes legacy true, which switches the response and error wording to "messages"; the body
     * may still carry either array.
     */
    @LifeCycle.Deprecated(log = false, addHeaders = false)
    @Authentication.OptionallyAuthenticated
    public CompletableFuture<Result> ingestLegacy(Http.Request request, String agentId) throws Exception {
        return ingest(request, agentId, true);
    }

    /**
     * Returns at once without waiting for the import. The worker job completes the future, or the
     * executor's rejection handler completes it with a retry-later answer when both pool and queue
     * are full.
     */
    private CompletableFuture<Result> ingest(Http.Request request, String agentId, boolean legacy) throws Exception {
        CompletableFuture<Result> resultFuture = new CompletableFuture<>();
        // Authentication is optional on these routes, so a null user marks an anonymous sender;
        // such a sender may not switch timestamp validation off.
        boolean authorized = Authentication.getAuthenticatedUser(request) != null;
        
        // Starts as the raw peer address and stays that way when resolution is off or the lookup
        // throws.
        String incomingAddress =  request.remoteAddress();
        // Only resolve incoming source address if configured to do so
        if(resolveSource) {
            try {
                incomingAddress = dnsCache.getHostname(incomingAddress);
            } catch (Exception e) {
                // A failed lookup is only logged; the events are still ingested with the
                // unresolved address.
                logger.warn("Could not find host address for '" + incomingAddress + "'");
            }
        }
        
        // parseBody runs on the request thread, so any exception it throws propagates from here
        // before anything is queued. The raw address becomes the source-path field, and the
        // possibly resolved one becomes the message's incoming address.
        IngestionRequest ingestionReq = new IngestionRequest(parseBody(request, JsonNode.class),
                resultFuture,
                agentId,
                request.remoteAddress(),
                incomingAddress,
                authorized,
                legacy);

        // If no thread and no queue slot is free, the rejection handler answers the future instead
        // of an exception reaching this method.
        INGESTION_EXECUTOR.execute(ingestionReq);
        
        return resultFuture;
    }

    @LifeCycle.Deprecated
    public Result flushLegacy(Http.Request request, String agent) throws Exception {
        // Unlike ingestion, flush runs synchronously on the request thread and returns only after
        // the import service answers.
        return new IngestionRequestHandler().flush(parseBody(request, JsonNode.class));
    }

    @LifeCycle.Internal
    public Result flush(Http.Request request, String agent) throws Exception {
        return new IngestionRequestHandler().flush(parseBody(request, JsonNode.class));
    }

    @Authentication.Restriction(
            permission  = "INTERACTIVE_ANALYTICS",
            access      = Capability.Access.VIEW
    )
    public CompletableFuture<Result> simpleQueryEvents(Http.Request request, String ignored) throws Exception {
        // Both simple-query routes use the same dispatcher and differ only in the noun: plain
        // events here, aggregated events below.
        return simpleQuery(request, SimpleQueryProvider.Noun.EVENTS);
    }

    @Authentication.Restriction(
            permission  = "INTERACTIVE_ANALYTICS",
            access      = Capability.Access.VIEW
    )
    public CompletableFuture<Result> simpleQueryAggregatedEvents(Http.Request request, String ignored) throws Exception {
        return simpleQuery(request, SimpleQueryProvider.Noun.AGGREGATED_EVENTS);
    }

    @Authentication.Restriction(
            permission  = "INTERACTIVE_ANALYTICS",
            access      = Capability.Access.VIEW
    )
    public CompletableFuture<Result> queryEvents(Http.Request request) throws Exception {
        SimplifiedQuery requestJson = parseBody(request, SimplifiedQuery.class);
        // Unlike the routes above, the POST body is bound to SimplifiedQuery and goes straight to
        // queryEventsPost instead of through dispatch.
        return SIMPLE_QUERY_PROVIDER.queryEventsPost(getUser(request), requestJson, request);
    }

    /**
     * Shared by all requests; ok is overridden so the provider's results are rendered through
     * APIController.ok.
     */
    private static final SimpleQueryProvider SIMPLE_QUERY_PROVIDER = new SimpleQueryProvider() {
        @Override
        public Result ok(Object result) {
            return APIController.ok(result);
        }
    };
    private CompletableFuture<Result> simpleQuery(Http.Request request, SimpleQueryProvider.Noun noun) {
        return simpleQuery(noun, SIMPLE_QUERY_PROVIDER, getUser(request), request);
    }

    /**
     * Takes the provider as an argument, so a caller can supply a different one; the private
     * overload always passes the shared provider.
     */
    public CompletableFuture<Result> simpleQuery(SimpleQueryProvider.Noun noun, SimpleQueryProvider provider,
                                                 RBACUser user, Http.Request request) {
        return provider.dispatch(noun, user, request);
    }

    /**
     * 10 minutes = 600000 ms between content pack field refreshes.
     */
    private static final long CONTENT_PACK_FIELD_UPDATE_PERIOD = TimeUnit.MINUTES.toMillis(10);
    /**
     * Daemon timer (second argument true), so it does not keep the JVM alive; its single
     * background thread runs the updates one after another.
     */
    private static final Timer CONTENT_PACK_FIELD_UPDATER = new Timer(ContentPackFieldUpdater.class.getName(), true);
    static {
        // First run 5000 ms after the class is first loaded, then every 600000 ms.
        CONTENT_PACK_FIELD_UPDATER.schedule(new ContentPackFieldUpdater(new ContentPackFieldProvider()),
                TimeUnit.SECONDS.toMillis(5), CONTENT_PACK_FIELD_UPDATE_PERIOD);
    }
}
