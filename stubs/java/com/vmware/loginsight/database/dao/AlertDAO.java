// Stand-in for the product's alert table (Cassandra): the content-pack view of the alerts that
// AlertStore keeps, so alerts a pack installs are the user's alerts and a user's alerts go into
// its content pack. A null owner means a shared alert.
package com.vmware.loginsight.database.dao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertStore;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class AlertDAO {
    private static final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<Alert> getAllAlerts(User owner) {
        return getAlertsOfAllOwners().stream().filter(a -> Objects.equals(a.getOwner(), owner)).collect(Collectors.toList());
    }

    public List<Alert> getAlertsOfAllOwners() {
        return AlertStore.getInstance().getAllAlerts().stream().map(AlertDAO::toContentPackAlert).collect(Collectors.toList());
    }

    public void deleteAlert(User owner, UUID alertId) {
        com.vmware.loginsight.alerts.Alert stored = AlertStore.getInstance().getAlert(alertId);
        if (stored != null && Objects.equals(owner(stored.ownerId), owner)) {
            AlertStore.getInstance().delete(alertId);
        }
    }

    /** Stores the alert, in place of the one with its id if there is one. */
    public void saveAlert(Alert alert) {
        ObjectNode json = alert.toJson(true);
        json.remove("id");
        com.vmware.loginsight.alerts.Alert stored = mapper.convertValue(json, com.vmware.loginsight.alerts.Alert.class);
        stored.id = alert.getId();
        RBACUser owner = alert.getOwner() == null ? null : users().findUser(alert.getOwner().getProvider(), alert.getOwner().getUserName());
        stored.ownerId = owner == null ? null : owner.getId();
        stored.ownerName = owner == null ? null : owner.getUser().getUserName();
        AlertStore.getInstance().save(stored);
    }

    private static Alert toContentPackAlert(com.vmware.loginsight.alerts.Alert stored) {
        Alert alert = new Alert(mapper.valueToTree(stored), stored.id);
        alert.setOwner(owner(stored.ownerId));
        return alert;
    }

    private static User owner(UUID ownerId) {
        RBACUser user = ownerId == null ? null : users().getUser(ownerId);
        return user == null ? null : user.getUser();
    }

    private static RBACUserDAO users() {
        return new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders());
    }
}
