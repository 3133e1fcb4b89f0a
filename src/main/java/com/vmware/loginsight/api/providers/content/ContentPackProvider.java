/*
 * Answers the API's requests about installed content packs and about the content each user owns,
 * through one shared instance. Pack lists are read from ContentPackManager's cache, refreshed on
 * each call, while reading or removing one pack by namespace goes through ContentPackDAO, and
 * installed() turns an unknown namespace into NOT_FOUND. Importing copies a pack's dashboards,
 * queries, alerts and extracted fields into one owner's content, and loadUserContent goes the
 * other way, gathering an owner's content into one pack for export. Changes made for a caller are
 * written to the audit log under that caller.
 */
package com.vmware.loginsight.api.providers.content;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.UserContentDAO;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.contentpack.ContentPackExportHelper;
import com.vmware.loginsight.web.contentpack.UserContentBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The installed content packs, and the content (dashboards, bookmarked queries, alerts, extracted
 * fields) of each user; a null User stands for the shared content.
 */
public class ContentPackProvider {
    /**
     * The one instance getInstance hands out; the DAOs and audit logger below are created once
     * with it and shared by every caller.
     */
    private static final ContentPackProvider instance = new ContentPackProvider();

    private final ContentPackDAO contentPackDAO = new ContentPackDAO();
    private final UserContentDAO userContentDAO = new UserContentDAO();
    private final AlertDAO alertDAO = new AlertDAO();
    private final ExtractedFieldDAO extractedFieldDAO = new ExtractedFieldDAO();
    private final AuditLogger auditLogger = new AuditLogger();

    public static ContentPackProvider getInstance() {
        return instance;
    }

    /**
     * One entry per pack in the refreshed cache; version, contentVersion, author and url are read
     * from the pack's JSON rendered without its icon, while name and namespace come from the pack
     * itself.
     */
    public List<ContentPackMetadata> getContentPacksMetadata() {
        List<ContentPackMetadata> list = new ArrayList<>();
        for (ContentPack cp : ContentPackManager.getAndRefreshCache().getContentPacks()) {
            ObjectNode json = cp.toContentPackJson(false);
            ContentPackMetadata metadata = new ContentPackMetadata();
            metadata.name = cp.getName();
            metadata.namespace = cp.getNamespace();
            metadata.version = JsonUtils.getString(json, "version");
            metadata.contentVersion = JsonUtils.getString(json, "contentVersion");
            metadata.author = JsonUtils.getString(json, "author");
            metadata.url = JsonUtils.getString(json, "url");
            list.add(metadata);
        }
        return list;
    }

    /** The installed pack, without its icon. */
    public JsonNode getContentPack(String namespace) throws ApiProvidersException {
        return installed(namespace).toContentPackJson(false);
    }

    /** The dashboards of the pack; none for a namespace no pack has. */
    public List<ContentMetadata> getContentPackDashboardsMetadata(String namespace) {
        // Reads the cache rather than going through installed(), so an unknown namespace gives an
        // empty list instead of NOT_FOUND.
        ContentPack cp = ContentPackManager.getAndRefreshCache().getContentPackByNamespace(namespace);
        List<ContentMetadata> list = new ArrayList<>();
        if (cp != null) {
            addDashboards(list, cp);
        }
        return list;
    }

    /**
     * Dashboards of every cached pack, one pack after another in the cache's order, each tagged
     * with its pack's namespace.
     */
    public List<ContentMetadata> getAllContentPackDashboardsMetadata() {
        List<ContentMetadata> list = new ArrayList<>();
        for (ContentPack cp : ContentPackManager.getAndRefreshCache().getContentPacks()) {
            addDashboards(list, cp);
        }
        return list;
    }

    public void deleteContentPack(String namespace, RBACUser user) throws ApiProvidersException {
        // Looked up first so that an unknown namespace fails with NOT_FOUND before anything is
        // deleted; the record goes before the icon file, and the audit entry names the acting
        // user.
        ContentPack cp = installed(namespace);
        contentPackDAO.deleteContentPack(namespace);
        cp.deleteIconFile();
        auditLogger.logAudit("Content pack uninstalled, namespace: " + namespace, user);
    }

    /**
     * Stores the pack's dashboards, queries, alerts and extracted fields as content of owner, each
     * with a new id. With overwrite, the owner's items of the same name are replaced.
     */
    public void importContentForUser(ContentPack cp, User owner, boolean overwrite, RBACUser actor) {
        // Each dashboard and query object below is changed in place, its id replaced by a fresh
        // random UUID, so without overwrite a second import of the same pack adds a second copy of
        // every item.
        ObjectNode json = cp.toContentPackJson(false, true);
        for (String kind : Arrays.asList(UserContentDAO.DASHBOARDS, UserContentDAO.QUERIES)) {
            for (JsonNode item : json.path(kind)) {
                // With overwrite, every stored item whose name equals the new one as a JSON value
                // is removed, not only the first match.
                if (overwrite) {
                    for (ObjectNode old : userContentDAO.getItems(owner, kind)) {
                        if (old.path("name").equals(item.path("name"))) {
                            userContentDAO.removeItem(owner, kind, old.path("id").asText());
                        }
                    }
                }
                userContentDAO.saveItem(owner, kind, ((ObjectNode) item).put("id", UUID.randomUUID().toString()));
            }
        }
        for (Alert alert : cp.getAlerts()) {
            // Without overwrite the loop runs over an empty list and deletes nothing; with it the
            // owner's alerts are fetched again for each pack alert, any of the same name is
            // deleted, and then the pack's own Alert object is given the owner and saved.
            for (Alert old : overwrite ? alertDAO.getAllAlerts(owner) : new ArrayList<Alert>()) {
                if (old.getName().equals(alert.getName())) {
                    alertDAO.deleteAlert(owner, old.getId());
                }
            }
            alert.setOwner(owner);
            alertDAO.saveAlert(alert);
        }
        for (JsonNode field : json.path("extractedFields")) {
            // Same pattern for extracted fields, matched by the text of their name; each saved
            // field is built from the pack's JSON with owner, so a null owner makes it shared
            // content.
            for (ExtractedField old : overwrite ? extractedFieldDAO.getExtractedFields(owner, false) : new ArrayList<ExtractedField>()) {
                if (old.getName().equals(field.path("name").asText())) {
                    extractedFieldDAO.deleteExtractedField(old);
                }
            }
            extractedFieldDAO.saveExtractedField(new ExtractedField(owner, (ObjectNode) field));
        }
        // A null owner is logged as shared content; the actor, not the owner, is recorded as the
        // one who imported.
        auditLogger.logAudit("Content pack imported as " + (owner == null ? "shared content" : "content of " + owner.getUserName())
            + ", name: " + cp.getName() + ", namespace: " + cp.getNamespace(), actor);
    }

    /** The user's dashboards, queries, alerts and extracted fields as one pack of that namespace. */
    public ContentPack loadUserContent(User user, String namespace) {
        // Extracted fields are appended to the built pack's extractedFields content, and the
        // result is adjusted for export under the pack's own name and the namespace given.
        ContentPack cp = UserContentBuilder.getUserContentPack(user);
        for (ExtractedField field : extractedFieldDAO.getExtractedFields(user, false)) {
            cp.getContent("extractedFields").add(field.toJson());
        }
        return ContentPackExportHelper.adjustContentPackForExport(cp, cp.getName(), namespace);
    }

    public List<ContentMetadata> getDashboardsMetadata(User user) {
        // Ids and names of the user's dashboards as stored; namespace stays null because user
        // content does not come from a pack.
        return itemsMetadata(user, UserContentDAO.DASHBOARDS);
    }

    public boolean removeDashboard(User user, UUID dashboardId) {
        // The DAO's boolean answer is passed on unchanged.
        return userContentDAO.removeItem(user, UserContentDAO.DASHBOARDS, dashboardId.toString());
    }

    public List<ContentMetadata> getBookmarkedQueriesMetadata(User user) {
        return itemsMetadata(user, UserContentDAO.QUERIES);
    }

    public boolean removeBookmarkedQuery(User user, String id) {
        return userContentDAO.removeItem(user, UserContentDAO.QUERIES, id);
    }

    public List<ContentMetadata> getExtractedFieldsMetadata(User user) {
        List<ContentMetadata> list = new ArrayList<>();
        for (ExtractedField field : extractedFieldDAO.getExtractedFields(user, false)) {
            // The field's saved id becomes the listed id; namespace is null as for other user
            // content.
            list.add(new ContentMetadata(field.getSavedId().toString(), field.getName(), null));
        }
        return list;
    }

    private ContentPack installed(String namespace) throws ApiProvidersException {
        // Shared by the single-pack read and by delete: a null from the DAO becomes a NOT_FOUND
        // error naming the namespace.
        ContentPack cp = contentPackDAO.getContentPack(namespace);
        if (cp == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                "No content pack is installed with namespace " + namespace);
        }
        return cp;
    }

    private List<ContentMetadata> itemsMetadata(User user, String kind) {
        List<ContentMetadata> list = new ArrayList<>();
        for (ObjectNode item : userContentDAO.getItems(user, kind)) {
            // Reads id and name straight from each stored JSON item; an absent key yields an empty
            // string, as Jackson's path().asText() does.
            list.add(new ContentMetadata(item.path("id").asText(), item.path("name").asText(), null));
        }
        return list;
    }

    private static void addDashboards(List<ContentMetadata> list, ContentPack cp) {
        // The pack is rendered to JSON without its icon on every call; each dashboard's id is read
        // with JsonUtils.getString and its name with asText.
        for (JsonNode dashboard : cp.toContentPackJson(false).path("dashboards")) {
            list.add(new ContentMetadata(JsonUtils.getString(dashboard, "id"), dashboard.path("name").asText(), cp.getNamespace()));
        }
    }
}
