// Stand-in for the product's outside web library: gathers an owner's content (dashboards,
// bookmarked queries and alerts) into one content pack.
package com.vmware.loginsight.web.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.UserContentDAO;

public class UserContentBuilder {

    /** The shared content, with the user who asks for it as author. */
    public static ContentPack getSharedUserContentPack(User user) {
        return build(null, user);
    }

    public static ContentPack getUserContentPack(User owner) {
        return build(owner, owner);
    }

    private static ContentPack build(User owner, User author) {
        ObjectNode json = JsonUtils.newObject();
        json.put("name", owner == null ? ContentPackUtil.getUserContentNameShared() : owner.getUserName() + " content");
        if (author != null) {
            json.put("author", author.getUserName());
        }
        UserContentDAO dao = new UserContentDAO();
        json.putArray(UserContentDAO.DASHBOARDS).addAll(dao.getItems(owner, UserContentDAO.DASHBOARDS));
        json.putArray(UserContentDAO.QUERIES).addAll(dao.getItems(owner, UserContentDAO.QUERIES));
        ArrayNode alerts = json.putArray("alerts");
        for (Alert alert : new AlertDAO().getAllAlerts(owner)) {
            alerts.add(alert.toJson(true));
        }
        return ContentPack.fromJsonString(json.toString());
    }
}
