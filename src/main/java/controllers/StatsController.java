/*
 * Lets callers feed meters, histograms and counters in the shared LogInsightMetrics registry, and
 * read one statistic from the cluster stats gathered by the daemon. Each metric is addressed by
 * the group, type and name from the path, combined into a MetricName or StatId. The two write
 * endpoints read a StatsRequest body and act on the first of their two relevant fields that is
 * set. The read endpoint goes over a Thrift stub to the daemon's getClusterStats.
 */
package controllers;

import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.StatsRequest;
import com.vmware.loginsight.api.StatsResponse;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.RequestType;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;
import com.yammer.metrics.core.MetricName;

import java.util.HashMap;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.Internal
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "STATISTICS", access = Capability.Access.NONE)
public class StatsController extends APIController {

    private static final Logger logger = CustomLogger.getLogger(StatsController.class);

    @Authentication.Restriction(permission = "STATISTICS", access = Capability.Access.NONE)
    public Result updateMeterOrHistogram(Http.Request request, String statGroup, String statType, String statName) throws Exception {
        StatsRequest req = parseBody(request, StatsRequest.class);
        // Every meter or histogram request is logged at info level, including the parsed body
        // through its string form.
        logger.info(String.format("Post histogram or metric: group: [ %s ], type: [ %s ], name: [ %s ], %s",
                statGroup, statType, statName, req));

        // mark takes priority over update. A body with both, such as {"mark":3,"update":7}, only
        // marks the meter by 3 and leaves the histogram untouched.
        if (req.mark != null) {
            long markValue = req.mark;
            MetricName metricName = new MetricName(statGroup, statType, statName);
            LogInsightMetrics.getInstance().updateMeterMark(metricName, markValue);
            return ok();
        }

        if (req.update != null) {
            long updateValue = req.update;
            MetricName metricName = new MetricName(statGroup, statType, statName);
            LogInsightMetrics.getInstance().updateHistogram(metricName, updateValue);
            return ok();
        }
        // With neither field set, the helper always throws a 400 with an ErrorBody, so the null
        // return below is never reached.
        throwApiProviderException(new BadRequestException("Mark or update must be specified to add events to meter or histogram"));
        return null;// Just so the compiler doesn't complain
    }

    /**
     * Wraps the exception's message under a "reason" detail in a BAD_REQUEST ApiProvidersException
     * tagged JSON_FORMAT_ERROR. It never returns normally.
     */
    private static void throwApiProviderException(Exception e) throws ApiProvidersException {
        HashMap<String, String> errorDetails = new HashMap<>();
        errorDetails.put("reason", e.getMessage());
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                new ErrorBody("Invalid request body.", ErrorBody.ErrorCode.JSON_FORMAT_ERROR, errorDetails));


    }

    @Authentication.Restriction(permission = "STATISTICS", access = Capability.Access.NONE)
    public Result updateCounter(Http.Request request, String statGroup, String statType, String statName) throws Exception {
        StatsRequest req = parseBody(request, StatsRequest.class);
        // inc takes priority over dec, so {"inc":5,"dec":2} adds 5 and ignores dec.
        if (req.inc != null) {
            long incrementValue = req.inc;
            MetricName metricName = new MetricName(statGroup, statType, statName);
            LogInsightMetrics.getInstance().updateCounterInc(metricName, incrementValue);
            return ok();
        }

        if (req.dec != null) {
            long decrementValue = req.dec;
            MetricName metricName = new MetricName(statGroup, statType, statName);
            LogInsightMetrics.getInstance().updateCounterDec(metricName, decrementValue);
            return ok();
        }
        // Unlike updateMeterOrHistogram, this throws the BadRequestException as it is rather than
        // wrapping it in an ApiProvidersException.
        throw new BadRequestException("inc or dec must be specified to modify a counter");
    }

    /**
     * Requests individual stats from the daemon with caching turned off, so each call asks for
     * fresh data. The request names no particular statistic, and only the entry matching the path
     * is kept from the returned map.
     */
    public Result getIndividualClusterStats(String statGroup, String statType, String statName) throws Exception {
        ClusterStatsRequest statsRequest = new ClusterStatsRequest();
        statsRequest.setRequestType(RequestType.INDIVIDUAL);
        statsRequest.setCacheOptions(new CacheOptions().setUseCache(false));
        DaemonCommands.Iface stub =
                (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "getClusterStats");
        ClusterStatsResponse response = stub.getClusterStats(statsRequest);
        StatsResponse statsResponse = new StatsResponse();
        statsResponse.type = statType;
        statsResponse.group = statGroup;
        statsResponse.name = statName;
        StatId statId = new StatId(statGroup, statType , statName);
        // A StatId with no entry in the returned map yields NOT_FOUND with "No such statistic".
        ClusterStatsResponseData responseData = response.getStatsData().get(statId);
        if (responseData == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "No such statistic");
        }
        statsResponse.data = responseData.getIndividualStatsData();
        return ok(statsResponse);
    }
}
