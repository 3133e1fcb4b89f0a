// Stand-in for the product's search parameters: the event query the UI's JSON query describes.
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.eventstore.EventQuery;

public class LogSearchParamsHelper {
    private final EventQuery query;

    LogSearchParamsHelper(EventQuery query) {
        this.query = query;
    }

    public void setEventSortOrder(OrderDirection direction) {
        query.setAscending(direction == OrderDirection.ASC);
    }

    /** Every user searches the same store here. */
    public MessageQuery toMessageQuery(User user) {
        return new MessageQuery(query.toPiql());
    }
}
