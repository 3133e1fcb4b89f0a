package com.vmware.loginsight.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a script run answers: its exit code and output. A run forwarded to a node also tells the
 * node's HTTP status, and only that with its message when the node failed.
 */
public class ScriptResponse {
    public Integer exitCode;
    public String stdOut;
    public String stdErr;
    public Integer statusCode;
    public String statusMessage;

    /** The answers of a cluster-wide run, by node token. */
    public static class AggregatedScriptResponse {
        public Map<String, ScriptResponse> responses = new LinkedHashMap<>();

        public void addResponse(String nodeToken, ScriptResponse response) {
            responses.put(nodeToken, response);
        }
    }
}
