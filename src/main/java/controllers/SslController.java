/*
 * Lets a client switch the API server's SSL-only mode through a JSON body with a forceSsl field.
 * The current value is read from the running APIServiceController config. When it already matches,
 * the request succeeds without contacting anything. Otherwise the config section is updated,
 * rendered to XML and sent to the daemon through a Thrift setConfig stub. The daemon's error flag
 * or any exception along that path yields a 500.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.shared.APIServiceController;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@Authentication.Restriction(permission = "SSL_CONFIG", access = Capability.Access.VIEW)
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
public class SslController extends APIController {

    private static final Logger logger = CustomLogger.getLogger(SslController.class);

    /**
     * Name of the JSON field that carries the requested SSL-only state.
     */
    private static final String CONFIG_PARAM_FIELD = "forceSsl";

    @Authentication.Restriction(permission = "SSL_CONFIG", access = Capability.Access.EDIT)
    public Result setSslOnly(Http.Request request) throws ApiProvidersException {
        Result result = null;
        JsonNode requestJson = parseBody(request, JsonNode.class);
        // A body without forceSsl gets a 400. When the field is present, Jackson's asBoolean turns
        // a JSON true or the text "true" into true, and values such as null or other text into
        // false.
        if (!requestJson.has(CONFIG_PARAM_FIELD)) {
            return badRequest(DEFAULT_JSON_FAILURE);
        }
        Boolean enable = requestJson.get(CONFIG_PARAM_FIELD).asBoolean();
        ApiServerConfig config = APIServiceController.getServiceInstance().getServerConfig();
        if (enable == config.getSslOnly()) {
            // No change
            result = ok(DEFAULT_JSON_SUCCESS);
        }

        else {
            try {
                // The live config object is changed first, because the XML below is generated from
                // that object.
                config.setSslOnly(enable);
                List<IConfigSectionHandler> configsToSave = new ArrayList<>();
                configsToSave.add(config);
                // Only the API server section is placed in the XML handed to the daemon.
                String xml = ConfigWriter.generateConfigXml(configsToSave, (Reader) null, true);
                SetConfigRequest configRequest = new SetConfigRequest().setConfigBlob(xml).setConfigGeneration(-42);
                DaemonCommands.Iface stub =
                        (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "setConfig");
                // The daemon applies the config. A result with its error field set means it
                // refused, and this is reported as a 500 rather than thrown.
                SetConfigResult configResult = stub.setConfig(configRequest);
                if (configResult.isSetError()) {
                    logger.error("Could not reconfig sslOnly value");
                    result = internalServerError(DEFAULT_JSON_FAILURE);
                }
                else {
                    logger.info("APIService has been reconfigured successfully");
                    result = ok(DEFAULT_JSON_SUCCESS);
                }
            } catch (Exception e) {
                logger.error("Could not reconfig sslOnly value");
                result = internalServerError(DEFAULT_JSON_FAILURE);
            }
        }
        return result;
    }
}
