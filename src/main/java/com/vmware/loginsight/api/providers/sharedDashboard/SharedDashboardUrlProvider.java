/*
 * Keeps shared dashboard URLs in memory, keyed by a generated eight-character short name, in a map
 * that holds them in creation order. Every read and write of the map synchronizes on the map
 * itself, and list copies the values under that lock so callers filter and return them without
 * holding it. Creates and updates check the owner against the user store before touching the map,
 * and every change is audited after the lock is released. The objects handed back are the stored
 * ones, so later updates show in them.
 */
package com.vmware.loginsight.api.providers.sharedDashboard;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The shared dashboard URLs, kept by short name for the life of the process. Every change is
 * audited under the user who made it.
 */
public class SharedDashboardUrlProvider {
    private static final SharedDashboardUrlProvider instance = new SharedDashboardUrlProvider();

    private final AuditLogger auditLogger = new AuditLogger();
    /** Guarded by itself; in order of creation. */
    private final Map<String, SharedDashboardUrl> urls = new LinkedHashMap<>();

    public static SharedDashboardUrlProvider getInstance() {
        return instance;
    }

    /** The URLs the user owns. */
    public List<SharedDashboardUrl> getAllByUser(RBACUser user) {
        // Filters a copy of the values by owner id; a URL with no owner never matches.
        return list().stream().filter(u -> user.getId().equals(u.ownerId)).collect(Collectors.toList());
    }

    public List<SharedDashboardUrl> getAllSharedDashboardUrls(RBACUser user) {
        // Returns every stored URL in creation order, whoever the user is.
        return list();
    }

    public SharedDashboardUrl getSharedDashboardUrl(RBACUser user, String shortName) throws ApiProvidersException {
        synchronized (urls) {
            // Returns the stored object itself, not a copy; a missing short name is a 404.
            SharedDashboardUrl url = urls.get(shortName);
            if (url == null) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    "Shared dashboard URL '" + shortName + "' not found");
            }
            return url;
        }
    }

    public void deleteSharedDashboardUrl(String shortName, RBACUser user) throws ApiProvidersException {
        synchronized (urls) {
            // The check and the removal share one lock, so the entry cannot vanish between them;
            // Java monitors are reentrant, so the nested synchronized in getSharedDashboardUrl
            // does not block.
            getSharedDashboardUrl(user, shortName);
            urls.remove(shortName);
        }
        // Reached only when something was deleted, so a 404 writes no audit line.
        auditLogger.logAudit("Deleted shared dashboard URL '" + shortName + "'", user);
    }

    /** Shares the URL under a new short name; the owner must be a known user. */
    public SharedDashboardUrl createSharedDashboardUrl(SharedDashboardUrlRequest request, RBACUser executor)
            throws ApiProvidersException {
        // A missing url or ownerId gives one 400 that lists every field at fault; name is
        // optional.
        ValidationErrors errors = new ValidationErrors().required("url", "ownerId").validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Shared dashboard URL fields are incorrect.");
        }
        // The owner must exist before anything is built or stored.
        checkOwner(request.ownerId);
        SharedDashboardUrl url = new SharedDashboardUrl();
        url.url = request.url;
        url.name = request.name;
        url.ownerId = request.ownerId;
        url.createdTime = System.currentTimeMillis();
        synchronized (urls) {
            do {
                // Takes the first eight characters of a random UUID's text, which are hex digits,
                // and draws again until no stored URL has that name; the draw and the put share
                // the lock, so two creates can't take the same name.
                url.shortName = UUID.randomUUID().toString().substring(0, 8);
            } while (urls.containsKey(url.shortName));
            urls.put(url.shortName, url);
        }
        auditLogger.logAudit("Created shared dashboard URL '" + url.shortName + "' for " + url.url, executor);
        return url;
    }

    /** Sets the fields the request carries; the short name stays. */
    public SharedDashboardUrl updateSharedDashboardUrl(String shortName, SharedDashboardUrlRequest request, RBACUser user)
            throws ApiProvidersException {
        // The owner is checked before the lock is taken and before the short name is looked up, so
        // a bad owner gives a 400 even for an unknown short name.
        if (request.ownerId != null) {
            checkOwner(request.ownerId);
        }
        SharedDashboardUrl url;
        synchronized (urls) {
            url = getSharedDashboardUrl(user, shortName);
            // Null fields keep their value, so this call cannot clear a field to null.
            if (request.url != null) {
                url.url = request.url;
            }
            if (request.name != null) {
                url.name = request.name;
            }
            if (request.ownerId != null) {
                url.ownerId = request.ownerId;
            }
        }
        auditLogger.logAudit("Updated shared dashboard URL '" + shortName + "'", user);
        return url;
    }

    private List<SharedDashboardUrl> list() {
        synchronized (urls) {
            // A copy, so callers can stream over it while other threads change the map.
            return new ArrayList<>(urls.values());
        }
    }

    private static void checkOwner(UUID ownerId) throws ApiProvidersException {
        // Any id the user store can't find becomes a field error on ownerId, reported as out of
        // range.
        if (new RBACUserDAO(Collections.emptySet()).getUser(ownerId) == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                Collections.singletonMap("ownerId", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE),
                "No user has the id " + ownerId);
        }
    }
}
