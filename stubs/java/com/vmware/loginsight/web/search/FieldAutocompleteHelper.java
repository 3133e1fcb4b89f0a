// Stand-in for the product's field autocompletion: the field names a user can query, read from the
// event store (static fields every event has, fields events were sent with, content-pack fields).
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class FieldAutocompleteHelper {
    private static final List<String> STATIC_FIELDS = Arrays.asList(
        "appname", StoredEvent.HOSTNAME, StoredEvent.SOURCE, StoredEvent.TEXT, StoredEvent.TIMESTAMP);

    /**
     * The fields ingested events carry besides the static ones, sorted. They are shared by every
     * user; the __li_ fields the server adds itself are left out.
     */
    public static List<String> getUserAndSharedFields(User user) throws CassandraException {
        TreeSet<String> names = EventStore.getInstance().getFieldNames();
        names.removeAll(STATIC_FIELDS);
        names.removeIf(name -> name.startsWith("__li_"));
        return new ArrayList<>(names);
    }

    /** The static fields, sorted, those starting with prefix when one is given. */
    public static List<String> getStaticFields(String prefix) {
        return STATIC_FIELDS.stream().filter(name -> prefix == null || name.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The fields content packs define over the event text, sorted. */
    public static List<String> getAllAliasFields() {
        return new ArrayList<>(EventStore.getInstance().getExtractedFieldNames());
    }
}
