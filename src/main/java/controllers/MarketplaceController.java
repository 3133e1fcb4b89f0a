/*
 * Keeps a marketplace index in memory, shared across the whole class and valid for a fixed
 * lifetime. postIndex parses a JSON array, checks that each element has the required keys, stores
 * it and stamps the time. getIndex returns the stored list until that lifetime passes, then drops
 * it and answers 404 until a new index is posted.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.List;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(InMemoryRawParser.class)
@LifeCycle.Internal
public class MarketplaceController extends APIController {

    /**
     * Package-visible and not final, so other code in the package can change the lifetime; it is
     * 3,600,000 ms.
     */
    static long indexLifetime = 60 * 60 * 1000; // 1hr
    private static long indexTimestamp = 0;
    /**
     * Null means either nothing has been posted yet or the copy has expired; both cases give 404.
     */
    private static List index = null;

    @Authentication.Authenticated
    public synchronized Result getIndex() {
        // Posted at time 1,000 ms, the index expires once the clock passes 3,601,000. At exactly
        // 3,601,000 the sum is not less than now, so the index is still served.
        if (indexTimestamp + indexLifetime < System.currentTimeMillis()) {
            index = null;
        }
        if (index == null) {
            return notFound();
        }
        return ok(index);
    }

    @Authentication.Authenticated
    public synchronized Result postIndex(Http.Request request) {
        try {
            // Text that is not a JSON array makes the parser throw; the catch below turns that
            // into a 400 carrying the exception message.
            ArrayNode indexArr = JsonUtils.parseToArrayWithException(getStringBody(request));
            if (!validIndexJson(indexArr)) {
                return badRequest("Unexpected JSON format");
            }
            index = JsonUtils.nodeToList(indexArr);
            // The timestamp is set only after a successful store, so a rejected post leaves the
            // old index and its expiry unchanged.
            indexTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            return badRequest(e.getMessage());
        }

        return ok();
    }

    /**
     * Each element must be a JSON object holding name, version, fileName and namespace; the first
     * failing element ends the check. An empty array has no elements to check, so it passes and is
     * stored as an empty index.
     */
    private static boolean validIndexJson(JsonNode index) {
        for (JsonNode o : index) {
            if (!o.isObject()) {
                return false;
            }
            ObjectNode obj = (ObjectNode) o;
            if (!obj.has("name") ||
                !obj.has("version") ||
                !obj.has("fileName") ||
                !obj.has("namespace")) {
                return false;
            }

        }
        return true;
    }

}
