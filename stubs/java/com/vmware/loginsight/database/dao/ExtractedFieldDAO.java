// Stand-in for the product's extracted-field table (Cassandra): the fields of every owner (null
// for shared ones), in memory for the life of the process.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExtractedFieldDAO {
    /** Guarded by itself. */
    private static final List<ExtractedField> fields = new ArrayList<>();

    /** The owner's fields, and the shared ones too when includeShared is set. */
    public List<ExtractedField> getExtractedFields(User owner, boolean includeShared) {
        List<ExtractedField> found = new ArrayList<>();
        synchronized (fields) {
            for (ExtractedField field : fields) {
                if (Objects.equals(field.getOwner(), owner) || includeShared && field.getOwner() == null) {
                    found.add(field);
                }
            }
        }
        return found;
    }

    public void saveExtractedField(ExtractedField field) {
        synchronized (fields) {
            fields.add(field);
        }
    }

    public void deleteExtractedField(ExtractedField field) {
        synchronized (fields) {
            fields.removeIf(f -> f.getSavedId().equals(field.getSavedId()));
        }
    }
}
