// Stand-in for the product's alert table (Cassandra): the stored alerts of every owner (null for
// shared ones), in memory for the life of the process.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class AlertDAO {
    /** Guarded by itself. */
    private static final List<Alert> alerts = new ArrayList<>();

    public List<Alert> getAllAlerts(User owner) {
        return getAlertsOfAllOwners().stream().filter(a -> Objects.equals(a.getOwner(), owner)).collect(Collectors.toList());
    }

    public List<Alert> getAlertsOfAllOwners() {
        synchronized (alerts) {
            return new ArrayList<>(alerts);
        }
    }

    public void deleteAlert(User owner, UUID alertId) {
        synchronized (alerts) {
            alerts.removeIf(a -> Objects.equals(a.getOwner(), owner) && a.getId().equals(alertId));
        }
    }

    /** Stores the alert, in place of the one with its id if there is one. */
    public void saveAlert(Alert alert) {
        synchronized (alerts) {
            alerts.removeIf(a -> a.getId().equals(alert.getId()));
            alerts.add(alert);
        }
    }
}
