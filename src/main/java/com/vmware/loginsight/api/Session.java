package com.vmware.loginsight.api;

import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A signed-in user's session. Its id, given out by serialize, is a random token that names the
 * session in this process; the session ends ttl seconds after it began or was last extended, and
 * never later than maxTtl seconds after it began.
 */
public class Session {
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private final RBACUser user;
    private final long startMillis = System.currentTimeMillis();
    private final long maxTtl;
    private volatile long expiresMillis;
    private volatile Set<Capability> capabilities = Collections.emptySet();
    private String id;

    public Session(RBACUser user, long ttl, long maxTtl) {
        this.user = user;
        this.maxTtl = maxTtl;
        extend(ttl);
    }

    /**
     * The session with that id, or null when there is none, it has expired or its user has been
     * deleted. Its capabilities are read again, so a change to the user's roles counts at once.
     */
    public static Session parse(String id) {
        Session session = id == null ? null : sessions.get(id);
        if (session != null && (System.currentTimeMillis() >= session.expiresMillis || !session.refreshCapabilities())) {
            sessions.remove(id);
            return null;
        }
        return session;
    }

    /** Registers the session on its first call and gives its id; the id is the same on every call. */
    public synchronized String serialize(ApiServerConfig config) {
        if (id == null) {
            byte[] token = new byte[32];
            random.nextBytes(token);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            sessions.put(id, this);
        }
        return id;
    }

    /** The session now ends timeout seconds from now, within its maximum. */
    public void extend(long timeout) {
        long now = System.currentTimeMillis();
        expiresMillis = Math.min(now + TimeUnit.SECONDS.toMillis(timeout), startMillis + TimeUnit.SECONDS.toMillis(maxTtl));
    }

    /** The key responses to this session are signed with: the user's API key, null when it has none. */
    public String getKey() {
        return user.getApiKey();
    }

    /** Reads the user's capabilities again from the user store; false when the user is no longer there. */
    public boolean refreshCapabilities() {
        RBACUser stored = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getUser(user.getId());
        capabilities = stored == null ? Collections.emptySet() : new HashSet<>(stored.getCapabilities());
        return stored != null;
    }

    public boolean hasCapability(Capability required) {
        for (Capability capability : capabilities) {
            if (capability.grants(required)) {
                return true;
            }
        }
        return false;
    }

    public RBACUser getUser() {
        return user;
    }
}
