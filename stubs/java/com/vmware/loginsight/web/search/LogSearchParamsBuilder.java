// Stand-in for the product's search parameter builder: reads the JSON query the UI sends,
// {"constraints":[{"field","operator","value"}], "startTime", "endTime", "limit"} (times in ms, end
// excluded; operators as the event store names them), into search parameters.
package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.eventstore.EventQuery;

public class LogSearchParamsBuilder {
    /** Throws IllegalArgumentException on a constraint without a field or with an unknown operator. */
    public LogSearchParamsHelper constructFromQuery(String jsonQuery, User user) {
        JsonNode json = JsonUtils.parseToObject(jsonQuery);
        EventQuery query = new EventQuery();
        for (JsonNode constraint : json == null ? JsonUtils.newArray() : json.path("constraints")) {
            EventQuery.Operator operator = EventQuery.Operator.fromSymbol(constraint.path("operator").asText());
            if (operator == null || !constraint.hasNonNull("field")) {
                throw new IllegalArgumentException("Invalid constraint in query: " + constraint);
            }
            query.add(constraint.get("field").asText(), operator, constraint.hasNonNull("value") ? constraint.get("value").asText() : null);
        }
        if (json != null && json.hasNonNull("startTime")) {
            query.add("timestamp", EventQuery.Operator.GE, json.get("startTime").asText());
        }
        if (json != null && json.hasNonNull("endTime")) {
            query.add("timestamp", EventQuery.Operator.LT, json.get("endTime").asText());
        }
        return new LogSearchParamsHelper(query.setLimit(json == null ? 0 : json.path("limit").asInt(0)));
    }
}
