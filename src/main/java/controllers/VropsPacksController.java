/*
 * Installs, deletes and reads content packs through the inherited ContentPackController actions,
 * adding optional alert handling. On install, the incoming pack and the cached pack with the same
 * namespace are both captured before installation. After an install that answers 200, the old
 * pack's matching user alerts can be removed when overwriting, and the new pack's alerts are saved
 * for the requesting user. On delete, matching alerts are removed before the pack itself. Two
 * alerts match when their toJson(false) strings are equal.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.rbac.Capability;

import java.util.List;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.VIEW)
public class VropsPacksController extends ContentPackController {
    /**
     * Used only to look up a pack by namespace before deleting it.
     */
    private static final ContentPackDAO DAO = new ContentPackDAO();

    @Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.EDIT)
    public Result installVropsPack(Http.Request request, boolean overwrite, boolean installAlerts) throws CassandraException, ApiProvidersException {
        String jsonString = getStringBody(request);
        ContentPack newCp = ContentPack.fromJsonString(jsonString);
        // The cache is refreshed and the current pack read before installContentPack runs, so
        // curCp is the version being replaced, or null when the namespace was not installed.
        ContentPackCache cache = ContentPackManager.getAndRefreshCache();
        ContentPack curCp = cache.getContentPackByNamespace(newCp.getNamespace());
        Result result = installContentPack(request, overwrite);
        // Alerts are touched only when the install answered exactly 200; any other status skips
        // them and the install result is returned as is.
        if (installAlerts && resultIsOk(result)) {
            makeContentPackAlerts(request, overwrite, newCp, curCp);
        }
        return result;
    }

    @Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.EDIT)
    public Result deleteVropsPack(Http.Request request, String nameSpace, boolean removeAlerts) throws CassandraException, ApiProvidersException {
        ContentPack cp = DAO.getContentPack(nameSpace);
        // A missing namespace answers 404 before any alert is deleted.
        if (cp == null) {
            return notFound();
        }
        if (removeAlerts) {
            removeContentPackAlerts(request, cp);
        }
        return deleteContentPack(request, nameSpace);
    }

    @Authentication.Authenticated
    public Result getVropsPack(String nameSpace) throws CassandraException, ApiProvidersException {
        return getContentPack(nameSpace);
    }

    @Authentication.Authenticated
    public Result getVropsPacks() throws CassandraException {
        return getContentPacksMetadata();
    }

    @Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.EDIT)
    private static void makeContentPackAlerts(Http.Request request, boolean overwrite, ContentPack newCp, ContentPack curCp) throws CassandraException {
        AlertDAO alertDao = new AlertDAO();
        User user = User.fromRBACUser(getUser(request));
        List<Alert> userAlerts = alertDao.getAllAlerts(user);
        // With overwrite, each user alert equal to one of the old pack's alerts is deleted, so the
        // replaced version's alerts do not stay beside the new ones; userAlerts is read once,
        // before any deletion.
        if (overwrite && curCp != null && curCp.getAlerts() != null) {
            for (Alert alert : curCp.getAlerts()) {
                for (Alert userAlert : userAlerts) {
                    if (isSameAlert(userAlert, alert)) {
                        alertDao.deleteAlert(user, userAlert.getId());
                    }
                }
            }
        }
        // Each alert of the new pack is owned by the requesting user and enabled before it is
        // saved.
        for (Alert alert : newCp.getAlerts()) {
            alert.setOwner(User.fromRBACUser(getUser(request)));
            alert.setEnabled(true);
            alertDao.saveAlert(alert);
        }
    }

    @Authentication.Restriction(permission = "CONTENT_PACKS", access = Capability.Access.EDIT)
    private static void removeContentPackAlerts(Http.Request request, ContentPack cp) throws CassandraException {
        AlertDAO alertDao = new AlertDAO();
        User user = User.fromRBACUser(getUser(request));
        for (Alert alert : cp.getAlerts()) {
            // The user's alerts are re-read for every pack alert, so alerts already deleted in an
            // earlier pass are not seen again.
            for (Alert userAlert : alertDao.getAllAlerts(user)) {
                if (isSameAlert(userAlert, alert)) {
                    alertDao.deleteAlert(user, userAlert.getId());
                }
            }
        }
    }

    private static boolean isSameAlert(Alert alert1, Alert alert2) {
        return alert1.toJson(false).equals(alert2.toJson(false));
    }

    private static boolean resultIsOk(Result result) {
        return result.status() == Http.Status.OK;
    }
}
