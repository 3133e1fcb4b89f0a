// Stand-in for the product's snapshot table (Cassandra): each user's ordered list of snapshots, in
// memory for the life of the process. Reads give copies, so a change counts only once written back.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.snapshots.Snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SnapshotDAO {
    /** Guarded by itself. */
    private static final Map<UUID, List<Snapshot>> snapshots = new HashMap<>();

    /** The user's snapshots in their order; null when no user has that id. */
    public List<Snapshot> getSnapshots(UUID userId) throws CassandraException {
        if (new RBACUserDAO(java.util.Collections.emptySet()).getUser(userId) == null) {
            return null;
        }
        synchronized (snapshots) {
            List<Snapshot> copies = new ArrayList<>();
            for (Snapshot snapshot : list(userId)) {
                copies.add(copy(snapshot));
            }
            return copies;
        }
    }

    /** Appends the snapshot under a new id and gives it back with that id. */
    public Snapshot createSnapshot(UUID userId, Snapshot snapshot) throws CassandraException {
        Snapshot stored = new Snapshot(UUID.randomUUID(), snapshot.getLabel(), snapshot.getUrl());
        synchronized (snapshots) {
            list(userId).add(stored);
        }
        return copy(stored);
    }

    /** The snapshot, or null when the user has none with that id. */
    public Snapshot getSnapshot(UUID userId, UUID snapshotId) throws CassandraException {
        synchronized (snapshots) {
            int i = indexOf(userId, snapshotId);
            return i < 0 ? null : copy(list(userId).get(i));
        }
    }

    public void updateSnapshot(UUID userId, Snapshot snapshot) throws CassandraException, NotFoundException {
        synchronized (snapshots) {
            list(userId).set(find(userId, snapshot.getId()), copy(snapshot));
        }
    }

    /** Moves the snapshot to index in the user's list; the index must lie within the list. */
    public void moveSnapshot(UUID userId, UUID snapshotId, int index) throws CassandraException, NotFoundException {
        synchronized (snapshots) {
            List<Snapshot> list = list(userId);
            int from = find(userId, snapshotId);
            if (index < 0 || index >= list.size()) {
                throw new IllegalArgumentException("Position " + index + " is outside 0.." + (list.size() - 1));
            }
            list.add(index, list.remove(from));
        }
    }

    public void deleteSnapshot(UUID userId, UUID snapshotId) throws CassandraException {
        synchronized (snapshots) {
            list(userId).removeIf(s -> s.getId().equals(snapshotId));
        }
    }

    public void deleteAllSnapshots(UUID userId) throws CassandraException {
        synchronized (snapshots) {
            snapshots.remove(userId);
        }
    }

    private static List<Snapshot> list(UUID userId) {
        return snapshots.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    private static int indexOf(UUID userId, UUID snapshotId) {
        List<Snapshot> list = list(userId);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(snapshotId)) {
                return i;
            }
        }
        return -1;
    }

    private static int find(UUID userId, UUID snapshotId) throws NotFoundException {
        int i = indexOf(userId, snapshotId);
        if (i < 0) {
            throw new NotFoundException("Snapshot " + snapshotId + " not found");
        }
        return i;
    }

    private static Snapshot copy(Snapshot s) {
        return new Snapshot(s.getId(), s.getLabel(), s.getUrl());
    }
}
