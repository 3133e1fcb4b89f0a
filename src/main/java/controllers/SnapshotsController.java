/*
 * Exposes create, read, update, delete and reorder operations on a user's saved snapshots over
 * REST, backed by a shared SnapshotDAO and an AuditLogger. Most operations come in two public
 * forms: one takes an explicit user id, the other uses the requesting user's id from getUser, and
 * both delegate to a common Impl method. The Impl methods map a CassandraException from the DAO to
 * INTERNAL_ERROR. Where it is caught, NotFoundException maps to NOT_FOUND and
 * IllegalArgumentException to BAD_REQUEST. Audit entries are attributed to the requesting user,
 * even when the call acts on another user's id.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.snapshots.Snapshot;
import com.vmware.loginsight.database.dao.SnapshotDAO;
import com.vmware.loginsight.rbac.Capability;

import java.util.List;
import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * REST API for saving Snapshots (i.e. shortcuts to particularly interesting queries/charts/dashboards)
 */
@LifeCycle.TechPreview
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.VIEW)
public class SnapshotsController extends APIController {

    private static final AuditLogger auditLogger = new AuditLogger();

    private static final SnapshotDAO DAO = new SnapshotDAO();

    /**
     * Lists the snapshots of the given user id. getSnapshots below does the same for the caller.
     */
    public Result getSnapshotsForUser(UUID userId) throws ApiProvidersException {
        return getSnapshotsForUserImpl(userId);
    }

    public Result getSnapshots(Http.Request request) throws ApiProvidersException {
        return getSnapshotsForUserImpl(getUser(request).getId());
    }

    /**
     * A null list from the DAO is answered with a bare 404, while an empty list is returned as a
     * normal 200 with an empty snapshots array.
     */
    private Result getSnapshotsForUserImpl(UUID userId) throws ApiProvidersException {
        List<Snapshot> snapshots;
        try {
            snapshots = DAO.getSnapshots(userId);
        }
        catch (CassandraException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }

        if (snapshots == null) {
            return notFound();
        }
        SnapshotResponse response = new SnapshotResponse();
        response.snapshots = snapshots;
        return ok(response);
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result createSnapshotForUser(Http.Request request, UUID userId) throws ApiProvidersException {
        return createSnapshotForUserImpl(request, userId);
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result createSnapshot(Http.Request request) throws ApiProvidersException {
        return createSnapshotForUserImpl(request, getUser(request).getId());
    }

    /**
     * Parses the snapshot JSON and rejects it with a bare 400 if it has no URL. Otherwise it
     * stores the snapshot and answers 201 with the snapshot the DAO returns, not the one parsed
     * from the request.
     */
    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result createSnapshotForUserImpl(Http.Request request, UUID userId) throws ApiProvidersException {
        SnapshotRequest reqSnapshot = parseBody(request, SnapshotRequest.class);

        Snapshot snapshot = Snapshot.fromJson(reqSnapshot.snapshot);
        // Only the URL is checked here. A missing label is not rejected, and string concatenation
        // then writes it into the audit message as 'null'.
        if (StringUtils.empty(snapshot.getUrl())) {
            return badRequest();
        }
        try {
            snapshot = DAO.createSnapshot(userId, snapshot);
        }
        catch (CassandraException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        // The audit entry is written only after the DAO call succeeds, because a
        // CassandraException leaves the method before this line.
        auditLogger.logAudit("Created snapshot '" + snapshot.getLabel() + "'", getUser(request));

        SnapshotResponse response = new SnapshotResponse();
        response.snapshot = snapshot;
        return created(response);
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result updateSnapshotForUser(Http.Request request, UUID userId, UUID snapshotId) throws ApiProvidersException {
        return updateSnapshotForUserImpl(request, userId, snapshotId);
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result updateSnapshot(Http.Request request, UUID snapshotId) throws ApiProvidersException {
        return updateSnapshotForUserImpl(request, getUser(request).getId(), snapshotId);
    }

    /**
     * Merges the request into the stored snapshot. Only a non-null label that differs, and a
     * non-null URL, replace the stored values, so a body carrying just a new URL keeps the old
     * label. The merged object, not the parsed one, is saved and returned.
     */
    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result updateSnapshotForUserImpl(Http.Request request, UUID userId, UUID snapshotId) throws ApiProvidersException {
        try {
            // The existing snapshot is looked up before the body is parsed. A null from the DAO
            // gives a bare 404, whereas a NotFoundException from the DAO becomes an
            // ApiProvidersException with NOT_FOUND.
            Snapshot snapshot = DAO.getSnapshot(userId, snapshotId);
            SnapshotRequest reqSnapshot = parseBody(request, SnapshotRequest.class);
            if (snapshot == null) {
                return notFound();
            }

            Snapshot newSnapshot = Snapshot.fromJson(reqSnapshot.snapshot);
            String message = "Updated snapshot '" + newSnapshot.getLabel() + "'";
            // Example: a stored label 'CPU' and a request label 'Disk' give the message "Updated
            // snapshot 'Disk'. Name changed from 'CPU'". A request label of 'CPU' leaves only the
            // first part. A missing request label also leaves only the first part, which then
            // reads 'null'.
            if (newSnapshot.getLabel() != null && !newSnapshot.getLabel().equals(snapshot.getLabel())) {
                message += ". Name changed from '" + snapshot.getLabel() + "'";
                snapshot.setLabel(newSnapshot.getLabel());
            }
            if (newSnapshot.getUrl() != null) {
                snapshot.setUrl(newSnapshot.getUrl());
            }

            auditLogger.logAudit(message, getUser(request));
            DAO.updateSnapshot(userId, snapshot);

            SnapshotResponse response = new SnapshotResponse();
            response.snapshot = snapshot;
            return ok(response);
        } catch (CassandraException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        } catch (NotFoundException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, e.getMessage());
        }
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result updateSnapshotPositionForUser(Http.Request request, UUID userId, UUID snapshotId) throws ApiProvidersException {
        return updateSnapshotPositionForUserImpl(request, userId, snapshotId);
    }

    public Result updateSnapshotPosition(Http.Request request, UUID snapshotId) throws ApiProvidersException {
        return updateSnapshotPositionForUserImpl(request, getUser(request).getId(), snapshotId);
    }

    /**
     * Moves a snapshot to the index given in the body. The DAO's IllegalArgumentException becomes
     * a 400 and its NotFoundException a 404. No audit entry is written for a move.
     */
    public Result updateSnapshotPositionForUserImpl(Http.Request request, UUID userId, UUID snapshotId) throws ApiProvidersException {
        SnapshotPositionRequest reqSnapshot = parseBody(request, SnapshotPositionRequest.class);
        try {
            DAO.moveSnapshot(userId, snapshotId, reqSnapshot.index);
        } catch (CassandraException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
        } catch (NotFoundException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, e.getMessage());
        }
        return ok();
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteSnapshotForUser(Http.Request request, UUID userId, UUID snapshotId) throws ApiProvidersException {
        return deleteSnapshotForUserImpl(request, userId, snapshotId);
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteSnapshot(Http.Request request, UUID snapshotId) throws ApiProvidersException {
        return deleteSnapshotForUserImpl(request, getUser(request).getId(), snapshotId);
    }

    /**
     * Checks that the snapshot exists first, so an unknown id gets a bare 404. The label comes
     * from the fetched snapshot to build the audit message, which is logged only after the delete
     * call returns.
     */
    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteSnapshotForUserImpl(Http.Request request, UUID userId, UUID snapshotId) throws ApiProvidersException {
        try {
            Snapshot snapshot = DAO.getSnapshot(userId, snapshotId);
            if (snapshot == null) {
                return notFound();
            }
            String message = "Deleted snapshot '" + snapshot.getLabel() + "'";
            DAO.deleteSnapshot(userId, snapshotId);
            auditLogger.logAudit(message, getUser(request));
        } catch (CassandraException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        return ok();
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteAllSnapshotsForUser(Http.Request request, UUID userId) throws ApiProvidersException {
        return deleteAllSnapshotsForUserImpl(request, userId);
    }

    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteAllSnapshots(Http.Request request) throws ApiProvidersException {
        // Goes through deleteAllSnapshotsForUser rather than calling the Impl directly; both paths
        // end in the same Impl.
        return deleteAllSnapshotsForUser(request, getUser(request).getId());
    }

    /**
     * Removes all of the user's snapshots in one DAO call and audits them as a single entry. There
     * is no existence check first, so unless the DAO throws, the answer is 200 even for a user
     * with no snapshots.
     */
    @Authentication.Restriction(permission = "INTERACTIVE_ANALYTICS", access = Capability.Access.EDIT)
    public Result deleteAllSnapshotsForUserImpl(Http.Request request, UUID userId) throws ApiProvidersException {
        try {
            DAO.deleteAllSnapshots(userId);
            auditLogger.logAudit("Deleted all snapshots", getUser(request));
        } catch (CassandraException e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        return ok();
    }

    /**
     * Carries the snapshot as raw JSON under a "snapshot" key, which Snapshot.fromJson then turns
     * into a Snapshot.
     */
    public static class SnapshotRequest {
        public ObjectNode snapshot;
    }

    /**
     * index is a primitive int, so it is never null when it is passed to moveSnapshot.
     */
    public static class SnapshotPositionRequest {
        int index;
    }

    /**
     * Shared reply shape: the list endpoint fills snapshots and the single-item endpoints fill
     * snapshot, leaving the other field null.
     */
    public static class SnapshotResponse {
        public List<Snapshot> snapshots;
        public Snapshot snapshot;
    }

}
