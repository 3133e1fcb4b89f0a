// Stand-in for the product's outside RBAC library: a permission held at an access level.
package com.vmware.loginsight.rbac;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds a permission name and an access level. grants compares levels by enum order, so EDIT
 * grants VIEW and NONE, while equality needs both the name and the level to match.
 */
public class Capability {
    /** Access levels, weakest first: a level grants every level before it. */
    public enum Access {
        NONE, VIEW, EDIT
    }

    /** Every permission the API checks. */
    public static final List<String> PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
        "ACCESS_CONTROL", "AGENTS", "ALERTS", "AUTHENTICATION_CONFIG", "CERTIFICATES", "CLOUD_INTEGRATION",
        "CLUSTER", "CONTENT_PACKS", "EXPORT", "EXTRACTED_FIELDS", "FORWARDING", "GENERAL_CONFIG", "HOSTS",
        "INTERACTIVE_ANALYTICS", "INTERNAL", "INVENTORY", "LICENSE", "LOG_FILTER", "LOG_MASK", "NSX_INTEGRATION",
        "PARTITIONS", "PROXY", "SCHEDULED_REPORTS", "SHARED_DASHBOARDS", "SHARED_DASHBOARD_URLS", "SMTP_CONFIG",
        "SSL_CONFIG", "STATISTICS", "SYSTEM_MONITOR", "TIME_CONFIG", "USER_DASHBOARDS", "VROPS_INTEGRATION",
        "VSPHERE_INTEGRATION", "WEBHOOK_CONFIG"));

    private String permission;
    private Access access;


    private Capability(String permission, Access access) {
        this.permission = permission;
        this.access = access;
    }

    public static Capability fromPermission(String permission, Access access) {
        return new Capability(permission, access);
    }

    public String getPermission() {
        return permission;
    }

    public Access getAccess() {
        return access;
    }

    /** True when this capability grants the required one. */
    public boolean grants(Capability required) {
        return permission.equals(required.permission) && access.compareTo(required.access) >= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Capability && permission.equals(((Capability) o).permission)
            && access == ((Capability) o).access;
    }

    @Override
    public int hashCode() {
        return Objects.hash(permission, access);
    }
}
