/*
 * Serves the data set endpoints: listing, fetching, creating, updating and deleting records
 * through the shared data set DAO, writing an audit line for each change. Create and update both
 * pass the request through apply, which checks the name and every filter before setting anything
 * on the record. The write methods are synchronized, so within this provider a name's uniqueness
 * check and the change that uses it happen under one lock. Delete also takes the id out of the
 * data set ids of every user and role.
 */
package com.vmware.loginsight.api.providers.rbac;

import static com.vmware.loginsight.api.providers.rbac.RBACChecks.badRequest;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.dataSet;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.dataSets;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.validate;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACRole;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The data sets: named sets of filters that narrow the events the users and roles given them see.
 * Names are unique, without case.
 */
public class RBACDataSetsProvider {
    private static final RBACDataSetsProvider instance = new RBACDataSetsProvider();
    /**
     * Writes one audit entry per create, update or delete, naming the acting user.
     */
    private final AuditLogger auditLogger = new AuditLogger();

    public static RBACDataSetsProvider getInstance() {
        return instance;
    }

    /**
     * Every stored data set, in the order the DAO returns them.
     */
    public RBACResponse.DataSetsResponse getAllDataSets() {
        RBACResponse.DataSetsResponse response = new RBACResponse.DataSetsResponse();
        for (RBACDataSet dataSet : dataSets.getDataSets()) {
            response.dataSets.add(new RBACResponse.DataSetResponse(dataSet));
        }
        return response;
    }

    public RBACResponse.DataSetResponse getDataSet(UUID id) throws ApiProvidersException {
        return new RBACResponse.DataSetResponse(dataSet(id));
    }

    public synchronized RBACResponse.DataSetResponse createDataSet(RBACRequest.UpsertDataSetRequest request, RBACUser actingUser)
            throws ApiProvidersException {
        // Create requires name and filters; update only requires a body.
        validate(request, "name", "filters");
        RBACDataSet dataSet = new RBACDataSet(UUID.randomUUID(), null);
        apply(dataSet, request);
        // Saved only after apply passed, so a rejected request stores nothing.
        dataSets.saveDataSet(dataSet);
        auditLogger.logAudit("Created data set " + dataSet.getName(), actingUser);
        return new RBACResponse.DataSetResponse(dataSet);
    }

    /** Changes the fields the request sets. */
    public synchronized RBACResponse.DataSetResponse updateDataSet(UUID id, RBACRequest.UpsertDataSetRequest request,
            RBACUser actingUser) throws ApiProvidersException {
        // An unknown id is NOT_FOUND before the body is looked at.
        RBACDataSet dataSet = dataSet(id);
        // With no required fields validate rejects only a missing body; fields left null keep
        // their current values.
        apply(dataSet, validate(request));
        auditLogger.logAudit("Updated data set " + dataSet.getName(), actingUser);
        return new RBACResponse.DataSetResponse(dataSet);
    }

    /** Deletes the data set and takes it from the users and roles that had it. */
    public synchronized void deleteDataSet(UUID id, RBACUser actingUser) throws ApiProvidersException {
        // Looked up first so an unknown id fails with NOT_FOUND and the name is at hand for the
        // audit line.
        RBACDataSet dataSet = dataSet(id);
        dataSets.deleteDataSet(id);
        // Removes the id from each user's and each role's data set ids; those without it are left
        // as they are.
        for (RBACUser user : RBACChecks.users().getUsers()) {
            user.getDataSetIds().remove(id);
        }
        for (RBACRole role : RBACChecks.roles.getRoles()) {
            role.getDataSetIds().remove(id);
        }
        auditLogger.logAudit("Deleted data set " + dataSet.getName(), actingUser);
    }

    /** Adds the data sets of those ids that still exist. */
    static void addDataSets(RBACResponse.DataSetsResponse response, Collection<UUID> ids) {
        for (UUID id : ids) {
            RBACDataSet dataSet = dataSets.getDataSet(id);
            // Ids whose data set no longer exists are skipped rather than failing the answer.
            if (dataSet != null) {
                response.dataSets.add(new RBACResponse.DataSetResponse(dataSet));
            }
        }
    }

    /** Sets the name, description and filters the request gives, once they are all good. */
    private static void apply(RBACDataSet dataSet, RBACRequest.UpsertDataSetRequest request) throws ApiProvidersException {
        // Trimmed, so " Ops " is stored as "Ops"; a name of only spaces becomes empty and is
        // rejected.
        String name = request.name == null ? null : request.name.trim();
        if (name != null) {
            if (name.isEmpty()) {
                throw badRequest("A data set needs a name.");
            }
            for (RBACDataSet other : dataSets.getDataSets()) {
                // Case-insensitive: with "Ops" stored, a new "ops" is CONFLICT, while the record
                // itself is skipped by identity, so renaming it to "OPS" passes.
                if (other != dataSet && other.getName().equalsIgnoreCase(name)) {
                    throw RBACChecks.conflict("A data set named " + name + " exists already.");
                }
            }
        }
        List<RBACDataSet.Filter> filters = new ArrayList<>();
        // Every check runs before any setter, so one bad filter also leaves the name and
        // description unchanged.
        for (RBACRequest.DataSetFilter filter : request.filters == null ? new ArrayList<RBACRequest.DataSetFilter>() : request.filters) {
            if (filter == null || StringUtils.empty(filter.field) || StringUtils.empty(filter.operator)) {
                throw badRequest("Every filter needs a field and an operator.");
            }
            // Values are not checked and may be null or empty.
            filters.add(new RBACDataSet.Filter(filter.field, filter.operator, filter.values));
        }
        if (name != null) {
            dataSet.setName(name);
        }
        // Null filters keep the stored ones; an empty list clears them.
        if (request.filters != null) {
            dataSet.setFilters(filters);
        }
        // Only null leaves the description as it was; an empty string replaces it.
        if (request.description != null) {
            dataSet.setDescription(request.description);
        }
    }
}
