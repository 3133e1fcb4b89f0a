/*
 * Wraps a result future as a SuspendedRequest and stamps the wall-clock time at which the wrapper
 * was built.
 */
package controllers.agents;

import controllers.SuspendedRequest;

import java.util.concurrent.CompletableFuture;

import play.mvc.Result;

public class AgentConfigRequest extends SuspendedRequest {
    //Time moment when configuration request begun to processed
    protected long requestStartTime = System.currentTimeMillis();

    public AgentConfigRequest(CompletableFuture<Result> resultFuture) {
        super(resultFuture);
    }

    /**
     * Gives the epoch-millisecond time taken when this object was created.
     */
    public long getRequestStartTime() {
        return requestStartTime;
    }
}
