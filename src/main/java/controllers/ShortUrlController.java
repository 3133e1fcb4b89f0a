/*
 * Maps short names to stored long URLs and back over REST, keeping them in one shared ShortUrlDAO.
 * getUrl looks up a short name and returns its long URL. A store failure becomes a 500 and a
 * missing entry becomes a 404. shortenUrl parses the body and runs checkHost before it asks the
 * DAO for a short name. As a result, the DAO only sees URLs that have no host or that point at the
 * master, a connected node or a load-balancer VIP.
 */
package controllers;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.database.dao.ShortUrlDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * A REST interface for Log Insight URL shortening
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class ShortUrlController extends APIController {

    private static final Logger logger = CustomLogger.getLogger(ShortUrlController.class);

    private static final ShortUrlDAO DAO = new ShortUrlDAO();

    public Result getUrl(String shortName) throws ApiProvidersException {

        String url = null;
        // Any exception from the lookup, not only a store error, becomes an INTERNAL_ERROR that
        // carries its message.
        try {
            url = DAO.getRedirect(shortName);
        } catch (Exception ex) {
            logger.error("Error getting redirect url for shortName '" + shortName + "'", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ex.getMessage());
        }

        // A null from the DAO is treated as an unknown short name and answered with NOT_FOUND
        // rather than an empty body.
        if (url == null) {
            String errorMsg = "Redirect url for shortName '" + shortName + "' not found";
            logger.error(errorMsg);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMsg);
        }

        LongUrlData response = new LongUrlData();
        response.longUrl = url;
        return ok(response);
    }

    public Result shortenUrl(Http.Request request) throws ApiProvidersException {
        try {
            LongUrlData longUrl = parseBody(request, LongUrlData.class);

            // Host validation runs before the DAO call, so a rejected URL never gets a short name.
            // Its failures reach the generic catch below and surface as INTERNAL_ERROR.
            checkHost(longUrl.longUrl);

            String shortName = DAO.shortenUrl(longUrl.longUrl);

            ShortNameData response = new ShortNameData();
            response.shortName = shortName;
            return ok(response);
        }
        catch (CassandraException ex) {
            logger.error("Cassandra error generating short URL for " + request.body(), ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ex.getMessage());
        }
        catch (Exception ex) {
            logger.error("Error generating short URL for " + request.body(), ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ex.getMessage());
        }
    }

    public static class ShortNameData {
        public String shortName;
    }

    public static class LongUrlData {
        public String longUrl;
    }

    /**
     * Accepts a URL with no host, or one whose host resolves to the same address as the master
     * daemon, a connected node or a load-balancer VIP. Anything else throws. Host names are
     * resolved through InetAddress, so an unresolvable host throws UnknownHostException, and a
     * malformed URL makes the URI constructor throw URISyntaxException.
     */
    private void checkHost(String longUrl) throws Exception {

        // Three or more leading slashes are refused at once. For example, "///example.com/x" is
        // rejected here, while "/search?q=a" passes and is then accepted below as having no host.
        if (Pattern.matches("^(/{3,}).*", longUrl)) {
            throw new Exception("Invalid longUrl provided");
        }

        URI uri = new URI(longUrl);
        if (uri.getHost() == null) {
            // valid use case like https:///local
            return;
        }
        InetAddress address = InetAddress.getByName(uri.getHost());

        DistributedConfig distributedConfig = APIConfigManager.getInstance().getDistributedConfig();
        String masterIP = distributedConfig.getMasterDaemon().getHost();
        // When the master host is unset, this node's own IP takes its place, so this node's own
        // address is still accepted.
        if (StringUtils.empty(masterIP)) {
            masterIP = NetUtils.getIPForCurrentHost();
        }
        // The comparison is by resolved address, so a host name and its IP literal count as the
        // same host.
        if (address.equals(InetAddress.getByName(masterIP))) {
            return;
        }

        // The config is fetched again here. Each check returns on the first match, so the later
        // node and VIP lookups run only when the earlier ones miss.
        List<StrataNodeInfo> nodes = ApiProvidersHelper.getConnectedNodes(APIConfigManager.getInstance().getDistributedConfig());
        for (StrataNodeInfo node : nodes) {
            if (address.equals(InetAddress.getByName(node.host))) {
                return;
            }
        }

        LoadBalancerConfig lbc = APIConfigManager.getInstance().getLoadBalancerConfig();
        for (VipConfig vipConfig : lbc.getVips()) {
            String ip = vipConfig.getHighAvailabilityIP();
            if (address.equals(InetAddress.getByName(ip))) {
                return;
            }
        }

        throw new Exception("Invalid host provided");

    }

}
