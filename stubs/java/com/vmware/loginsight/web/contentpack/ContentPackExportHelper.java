// Stand-in for the product's outside web library: readies a pack of content for export.
package com.vmware.loginsight.web.contentpack;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.ContentPack;

public class ContentPackExportHelper {

    /** A copy of the pack under that name and namespace. */
    public static ContentPack adjustContentPackForExport(ContentPack cp, String name, String namespace) {
        ObjectNode json = cp.toContentPackJson(true);
        json.put("name", name);
        json.put("namespace", namespace);
        return ContentPack.fromJsonString(json.toString());
    }
}
