/*
 * Exposes in-production check data fetched through the local client stub of a Thrift client pool:
 * the names of available checks, the latest cluster results as JSON, and a one-word OK/NOT OK
 * summary. Each of the three endpoints requires the INTERNAL permission and turns a TException
 * into a logged 500 response.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.InProductionChecksClientPools;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.prodcheck.service.TCheckResult;
import com.vmware.loginsight.rbac.Capability;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

import play.mvc.Result;

@LifeCycle.Internal
public class InProductionChecksAPIController extends APIController {
    private static final Logger logger = CustomLogger.getLogger(InProductionChecksAPIController.class);

    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public Result getChecks() {
        try  {
            // The list of check names becomes the response body as is.
            return ok(checkNames());
        } catch(TException e) {
            logger.error("failed to return list", e);
            return internalServerError(DEFAULT_JSON_FAILURE);
        }
    }

    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public Result getCheckResults() {
        try {
            // Results arrive as one JSON string per check; each is parsed and appended to a
            // "checks" array, so the body has the form {"checks":[{...},{...}]}.
            ObjectNode onode = JsonUtils.newObject();
            ArrayNode arr = onode.putArray("checks");
            InProductionChecksClientPools.getInstance().getLocalClientStub().getClusterCheckResultsAsJson().forEach(jstring -> {
                arr.add(JsonUtils.parseToObject(jstring));
            });
            return ok(onode);
        } catch (TException e) {
            logger.error("failed to return latest results", e);
            // Unlike getChecks, this 500 carries no body.
            return internalServerError();
        }
    }

    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public Result getSimpleSummary() {
        // Declared outside the try so it can be read after it; the catch returns, so lst is always
        // assigned before the check below.
        List<TCheckResult> lst = null;
        try {
            lst = InProductionChecksClientPools.getInstance().getLocalClientStub().getClusterCheckResults();
        } catch (TException e) {
            logger.error("failed to return latest results", e);
            return internalServerError();
        }

        // Any result whose trimmed status is not "green", ignoring case, gives NOT OK. For
        // example, statuses " Green " and "GREEN" give OK, while "green" plus "yellow" gives NOT
        // OK; an empty list gives OK.
        if (lst.stream().anyMatch(tCheckResult -> !tCheckResult.getStatus().trim().equalsIgnoreCase("green"))) {
            return ok("NOT OK");
        } else {
            return ok("OK");
        }

    }

    /**
     * Used by getChecks; a TException propagates to that method's handler.
     */
    private static List<String> checkNames() throws TException {
        return InProductionChecksClientPools.getInstance().getLocalClientStub().availableCheckNames();
    }
}
