/*
 * Validates an ingestion JSON body, turns it into an import request, sends it to the local import
 * service, and also forwards flush requests to that service. parseRequest reads the optional
 * timestampValidation flag, collects entries from both the messages and events arrays into one
 * list, and picks a parser name. parseEvents builds each message, checks timestamps, field names
 * and duplicates, and attaches the agent id, source path and incoming address. ingest returns a
 * small status body, or null when the service reports a full disk queue, which the executor turns
 * into a retry-later answer.
 */
package controllers.events.ingestion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.ImportMessagesResponse;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.thrift.TException;

import play.libs.Json;
import play.mvc.Result;
import play.mvc.Results;

public class IngestionRequestHandler {
    public static final String DEFAULT_PARSER_NAME = "";
    /**
     * A name starts with a letter, underscore or hyphen and continues with letters, digits,
     * underscores or hyphens: "host_1" passes, while "1host" and "a.b" fail.
     */
    public static final Pattern VALID_FIELD_NAME_PATTERN = Pattern.compile("^[\\p{L}_-]+[\\p{L}\\p{Digit}_-]*$");

    /**
     * Sentinels used as asLong/asInt defaults, so a client timestamp that is literally
     * Long.MIN_VALUE is rejected as invalid too.
     */
    private static final long INVALID_TIMESTAMP  = Long.MIN_VALUE;
    private static final int INVALID_LENGTH = Integer.MIN_VALUE;
    /**
     * Also marks fields whose content is given directly rather than as a slice of the message
     * text.
     */
    private static final int INVALID_START_POSITION = -1;
    private static final String SOURCE_FIELD = "source";

    /**
     * Counts messages whose client timestamp was replaced by server time.
     */
    private static final Counter REJECTED_CLIENT_TIMESTAMPS =
        LogInsightMetrics.getInstance().createCounter(
            IngestionRequestHandler.class, "rejected-api-client-timestamps");
    private static final String TIMESTAMP_VALIDATION = "timestampValidation";

    public ObjectNode ingest(JsonNode request,
                     ApiServerConfig config,
                     String agent,
                     String remoteAddress,
                     String incomingAddress,
                     boolean authorized,
                     boolean legacy) throws Exception {
        ImportMessagesRequest req = parseRequest(request, config, agent, remoteAddress, incomingAddress, authorized, legacy);
        ImportMessagesResponse resp = pushToIngestionPipeline(req);
        if (!resp.isSuccess()) {
            // Only the DiskQueueFull error maps to null (retry later); any other failure becomes a
            // 400 carrying the service's error text.
            if(resp.isSetError() && resp.getError().equals("DiskQueueFull"))
            {
            	return null; 
            }
        	throw new BadRequestException(resp.getError());
        }
        
        ObjectNode response = Json.newObject();
        response.put("status", "ok");
        String noun = legacy ? "messages" : "events";
        response.put("message", noun + " ingested");
        // Counts every parsed message, including ones with empty text; the executor adds this
        // number to the received stats.
        response.put("ingested", req.getMessagesSize());
        return response;
    }
    
    public Result flush(JsonNode request) throws Exception {
        // A missing timeout means 0. A value asLong cannot read yields -1 and is rejected, as is
        // any negative number.
        long timeout = 0;
        if (request.get("timeout") != null) {
            timeout = request.get("timeout").asLong(-1);
        }
        
        if (timeout < 0) {
            throw new BadRequestException("Invalid flush timeout");
        }
        
        boolean succeed = flushIngestionPipeline(timeout);
        ObjectNode response = Json.newObject();
        
        // A failed flush still returns HTTP 200; only the status field shows the failure.
        response.put("status", succeed ? "ok" : "failed");

        return Results.ok(response);
    }

    protected ImportMessagesRequest parseRequest(JsonNode request,
                                                 ApiServerConfig config,
                                                 String agentId,
                                                 String remoteAddress,
                                                 String incomingAddress,
                                                 boolean authorized,
                                                 boolean legacy) throws BadRequestException, ApiProvidersException {
        boolean timestampValidation = true; // to be on the safe side -- the default should be true
        JsonNode validationJson = request.get(TIMESTAMP_VALIDATION);
        // The flag counts only as a JSON boolean, so a string "false" is ignored and validation
        // stays on; an anonymous caller turning it off gets 401.
        if (validationJson != null && validationJson.isBoolean()) {
            timestampValidation = validationJson.asBoolean();
            if (!authorized && !timestampValidation) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "Request not authorized.");
            }
        }

        List<UnparsedMessage> messages = new ArrayList<>();
        long now = System.currentTimeMillis();

        // Legacy support:
        JsonNode unparsedMessages = request.get("messages");
        // Both arrays may appear in one body; messages are appended first, then events, and all of
        // them go out as a single import request.
        JsonNode unparsedEvents = request.get("events");

        if (unparsedMessages == null && unparsedEvents == null) {
            String noun = legacy ? "messages" : "events";
            throw new BadRequestException("Missing " + noun);
        }

        if (unparsedMessages != null) {
            parseEvents(messages, unparsedMessages, now, config, timestampValidation, agentId, remoteAddress, incomingAddress);
        }

        if (unparsedEvents != null) {
            parseEvents(messages, unparsedEvents, now, config, timestampValidation, agentId, remoteAddress, incomingAddress);
        }

        JsonNode parser = request.get("parserName");
        String parserName = DEFAULT_PARSER_NAME;
        if (parser != null) {
            // asText gives the text form of non-string nodes, for example 5 becomes "5"; only an
            // empty result falls back to the default name.
            parserName = parser.asText();
            if (StringUtils.empty(parserName)) {
                parserName = DEFAULT_PARSER_NAME;
            }
        }

        return new ImportMessagesRequest(messages, parserName);
    }

    private void parseEvents(List<UnparsedMessage> events, JsonNode unparsed, long now, ApiServerConfig config,
        boolean timestampValidation, String agentId, String remoteAddress, String incomingAddress)
        throws BadRequestException {
        // Each element becomes one message; a missing or null text becomes empty text rather than
        // an error.
        for (JsonNode message: unparsed) {
            String textMsg = "";
            if (message.hasNonNull("text")) {
                textMsg = message.get("text").asText();
            }
            UnparsedMessage unparsedMessage = new UnparsedMessage().setText(textMsg);
            JsonNode t = message.get("timestamp");
            if (t != null) {
                // Values asLong cannot read return the sentinel, and a single bad timestamp fails
                // the whole request.
                long timestamp = t.asLong(INVALID_TIMESTAMP);
                if (timestamp == INVALID_TIMESTAMP) {
                    throw new BadRequestException("Invalid timestamp: " + t.toString());
                }

                setTimestamp(unparsedMessage, timestamp, now, config, timestampValidation);
            }

            JsonNode fields = message.get("fields");
            if (fields != null) {
                // Names are compared in lower case, so "Host" and "host" in one message fail with
                // 400; reserved names are dropped before this check.
                Set<String> names = new TinySet();
                for (JsonNode field: fields) {
                    MessageField f = parseMessageField(field);

                    //Skip fields that failed the filter which removes reserved fields
                    if (f == null) {
                        continue;
                    }

                    if (names.contains(f.getName().toLowerCase())) {
                        throw new BadRequestException("Duplicate field: " + f.getName());
                    }

                    unparsedMessage.addToFields(f);
                    names.add(f.getName().toLowerCase());
                }
            }

            // These fields are added after the user fields, so they skip the pattern and duplicate
            // checks; the agent id goes to the non-indexed fields and the source path to the
            // ordinary ones.
            addAgentIdField(agentId, unparsedMessage);

            addRemoteAddressField(remoteAddress, unparsedMessage);
            
            // Left unset on the message when null.
            if(null != incomingAddress) {
            	unparsedMessage.setIncomingAddress(incomingAddress);
            }

            events.add(unparsedMessage);
        }
    }

    private void addAgentIdField(String agent, UnparsedMessage unparsedMessage){
        if (agent != null && !agent.isEmpty()) {
            MessageField agentField = new MessageField();
            agentField.setName("__li_agent_id");
            agentField.setContent(agent);
            agentField.setStartPosition(INVALID_START_POSITION);
            unparsedMessage.addToNonIndexedFields(agentField);
        }
    }

    private void addRemoteAddressField(String remoteAddress, UnparsedMessage unparsedMessage){
        if (remoteAddress != null && !remoteAddress.isEmpty()) {
            MessageField addressField = new MessageField();
            addressField.setName("__li_source_path");
            addressField.setContent(remoteAddress);
            addressField.setStartPosition(INVALID_START_POSITION);
            unparsedMessage.addToFields(addressField);
        }
    }

    private void setTimestamp(UnparsedMessage m, long clientTime, long serverTime, ApiServerConfig config,
                              boolean timestampValidation) {
        // Three cases: validation off keeps the client time; validation on keeps it only when
        // clients are trusted and the drift is within tolerance; otherwise server time is used and
        // counted. With a tolerance of 60000 ms, a client time 90000 ms behind the server is
        // replaced.
        if (!timestampValidation) {
            m.setTimestamp(clientTime);
        } else if (config.getTrustClientTimestamp() &&
                Math.abs(serverTime - clientTime) <= config.getMaxToleratedClientTimestampDrift()) {
            m.setTimestamp(clientTime);
        } else {
            m.setTimestamp(serverTime);
            REJECTED_CLIENT_TIMESTAMPS.inc();
        }
    }

    protected MessageField parseMessageField(JsonNode json) throws BadRequestException {
        // Checks run in order: name present, non-empty, at most 64 characters, matching the
        // pattern, and finally reserved names are dropped quietly instead of failing.
        if (!json.hasNonNull("name")) {
            throw new BadRequestException("Message field must have a name");
        }
        JsonNode t = json.get("name");
        MessageField field = new MessageField();
        String name = t.asText();

        if (StringUtils.empty(name)) {
            throw new BadRequestException("Message field name must not be empty");
        } else if (name.length() > 64) {
            throw new BadRequestException("Message field name is too long");
        } else if (!VALID_FIELD_NAME_PATTERN.matcher(name).matches()) {
            throw new BadRequestException("Invalid message field name");
        } else if (isReservedFieldName(name)) {
            return null;//Skip reserved field when ingesting
        }

        field.setName(t.asText());

        // The first of three sources wins: non-null content; a length and start position that
        // slice the message text; or an explicit JSON null content, stored as the string "null". A
        // field with none of these fails with 400.
        JsonNode jsonContent = json.get("content");
        if (jsonContent != null && !jsonContent.isNull()) {
            String content = jsonContent.asText();
            field.setContent(content).setStartPosition(INVALID_START_POSITION);
            return field;
        }

        if (extractFieldFromText(field, json)) {
            return field;
        }

        //Create empty field if message field was passed without details.
        if (jsonContent != null) {
            field.setContent("null").setStartPosition(INVALID_START_POSITION);
            return field;
        }

        throw new BadRequestException("Invalid message field: " + json);
    }

    private boolean extractFieldFromText(MessageField field, JsonNode json) {
        // Needs both keys; length must be positive and start at least 0. Length 4 at start 10 is
        // accepted, while length 0 or a non-numeric start is not.
        JsonNode t = json.get("length");
        if (t == null) {
            return false;
        }

        int length = t.asInt(INVALID_LENGTH);
        t = json.get("startPosition");
        if (t == null) {
          return false;
        }
        int startPos = t.asInt(INVALID_START_POSITION);

        if (length > 0 && startPos >= 0) {
            field.setLength(length).setStartPosition(startPos);
            return true;
        }

        return false;
    }

    protected ImportMessagesResponse pushToIngestionPipeline(ImportMessagesRequest req) throws TException {
        // Any TException from the service call propagates out of ingest to the worker's catch
        // blocks.
        return LogImporterServiceClientPools.getInstance().
                getLocalClientStub().importMessages(req);
    }
    
    protected boolean flushIngestionPipeline(long timeout) throws TException {
        // Kept protected, like pushToIngestionPipeline, so a subclass can replace both service
        // calls.
        return LogImporterServiceClientPools.getInstance().
                getLocalClientStub().flush(timeout);
    }

    public static boolean isReservedFieldName(String name)
    {
        // Matched case-insensitively, so "Source" or "TEXT" is skipped as well.
        return "text".equalsIgnoreCase(name) || "event_type".equalsIgnoreCase(name)
               || "timestamp".equalsIgnoreCase(name) || SOURCE_FIELD.equalsIgnoreCase(name);
    }

}
