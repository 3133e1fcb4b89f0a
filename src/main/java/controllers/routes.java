/*
 * Holds one shared, pre-built instance of each Reverse*Controller type in the controllers package,
 * plus a second set from the controllers.javascript package. Each instance is built once, when its
 * holding class is first initialized, from a call to RoutesPrefix.byNamePrefix(). Callers then
 * reach an instance through a static name such as routes.UsersController or
 * routes.javascript.UsersController, and never construct one themselves. The outer class and the
 * nested javascript class are initialized separately by the JVM, so using one set does not build
 * the other. There is no mutable state: every field is static and final.
 */
package controllers;

import router.RoutesPrefix;

/**
 * Lower-case class name used as it stands; callers refer to it by this exact spelling, so renaming
 * it changes every call site. It has no methods and no explicit constructor, so its only job is to
 * carry the static fields below. The JVM runs its static initializer once, on the first access to
 * any of its fields, and guards that run with a class-init lock. Each reference seen by any thread
 * therefore points to the same fully constructed object.
 */
public class routes {

    /**
     * Static final fields are assigned in source order during class initialization, so this one is
     * built first and LogPartitioningController last. If this constructor, or any call to
     * RoutesPrefix.byNamePrefix(), throws, the first access fails with ExceptionInInitializerError
     * and every later access fails with NoClassDefFoundError. A failure in one entry therefore
     * makes the whole routes class unusable, including fields unrelated to the failing one.
     */
    public static final controllers.ReverseLogFilterController LogFilterController = new controllers.ReverseLogFilterController(RoutesPrefix.byNamePrefix());
    /**
     * Every entry makes its own call to RoutesPrefix.byNamePrefix() rather than sharing one stored
     * value. Whatever that call returns is handed to each constructor separately, so no field
     * depends on another. Entries can be added, removed or reordered without affecting their
     * neighbours, apart from the order in which the constructors run.
     */
    public static final controllers.ReverseCertificateController CertificateController = new controllers.ReverseCertificateController(RoutesPrefix.byNamePrefix());
    /**
     * Field names follow one rule: take the type's simple name and drop the leading Reverse. For
     * example, ReverseVSphereController becomes VSphereController. Keeping to this rule matters
     * because callers look up entries by that shortened name.
     */
    public static final controllers.ReverseVSphereController VSphereController = new controllers.ReverseVSphereController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseNotificationWebhookConfigController NotificationWebhookConfigController = new controllers.ReverseNotificationWebhookConfigController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUiConfigController UiConfigController = new controllers.ReverseUiConfigController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseRetentionThresholdController RetentionThresholdController = new controllers.ReverseRetentionThresholdController(RoutesPrefix.byNamePrefix());
    /**
     * Type names are written fully qualified as controllers.ReverseX even though this class is
     * itself in the controllers package. This keeps the declarations uniform with the nested
     * class, where the same simple names refer to types in controllers.javascript instead.
     */
    public static final controllers.ReverseProxyController ProxyController = new controllers.ReverseProxyController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSharedDashboardUrlController SharedDashboardUrlController = new controllers.ReverseSharedDashboardUrlController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUpgradeController UpgradeController = new controllers.ReverseUpgradeController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseContentPackController ContentPackController = new controllers.ReverseContentPackController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseInProductionChecksAPIController InProductionChecksAPIController = new controllers.ReverseInProductionChecksAPIController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseConfigDataController ConfigDataController = new controllers.ReverseConfigDataController(RoutesPrefix.byNamePrefix());
    /**
     * Like every other entry, this object is shared by all callers for the life of the class
     * loader. Any state a ReverseAuthenticationController keeps would be seen by every caller.
     * Nothing here copies or resets it.
     */
    public static final controllers.ReverseAuthenticationController AuthenticationController = new controllers.ReverseAuthenticationController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseInventoryController InventoryController = new controllers.ReverseInventoryController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseClusterController ClusterController = new controllers.ReverseClusterController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseDodConsentController DodConsentController = new controllers.ReverseDodConsentController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseConfigController ConfigController = new controllers.ReverseConfigController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReversePhoneHomeController PhoneHomeController = new controllers.ReversePhoneHomeController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSnapshotsController SnapshotsController = new controllers.ReverseSnapshotsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseEventForwarderController EventForwarderController = new controllers.ReverseEventForwarderController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseRolesController RolesController = new controllers.ReverseRolesController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSharedContentController SharedContentController = new controllers.ReverseSharedContentController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUsersController UsersController = new controllers.ReverseUsersController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseLogMaskController LogMaskController = new controllers.ReverseLogMaskController(RoutesPrefix.byNamePrefix());
    /**
     * Acronyms in type names are kept exactly as written, in any letter case, when the field name
     * is formed. For example, ReverseADConfigurationController becomes ADConfigurationController
     * and ReverseCORSController becomes CORSController, with no change of case.
     */
    public static final controllers.ReverseADConfigurationController ADConfigurationController = new controllers.ReverseADConfigurationController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseCloudForwardersController CloudForwardersController = new controllers.ReverseCloudForwardersController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSslController SslController = new controllers.ReverseSslController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseFieldsController FieldsController = new controllers.ReverseFieldsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseCORSController CORSController = new controllers.ReverseCORSController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseNotificationsController NotificationsController = new controllers.ReverseNotificationsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWatermarkController WatermarkController = new controllers.ReverseWatermarkController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseStatsController StatsController = new controllers.ReverseStatsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseScriptsController ScriptsController = new controllers.ReverseScriptsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseFipsController FipsController = new controllers.ReverseFipsController(RoutesPrefix.byNamePrefix());
    /**
     * Two entries can differ only in letter case, such as VRopsController here and
     * VropsPacksController further down. Because Java names are case-sensitive, each name must
     * match its type's spelling exactly, or callers will reach the wrong field or fail to compile.
     */
    public static final controllers.ReverseVRopsController VRopsController = new controllers.ReverseVRopsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUserContentController UserContentController = new controllers.ReverseUserContentController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseVmSupportBundleController VmSupportBundleController = new controllers.ReverseVmSupportBundleController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseInternalClusterController InternalClusterController = new controllers.ReverseInternalClusterController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseDataSetsController DataSetsController = new controllers.ReverseDataSetsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseShortUrlController ShortUrlController = new controllers.ReverseShortUrlController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseVropsPacksController VropsPacksController = new controllers.ReverseVropsPacksController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseLicenseController LicenseController = new controllers.ReverseLicenseController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseCassandraController CassandraController = new controllers.ReverseCassandraController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseTimeController TimeController = new controllers.ReverseTimeController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUserGroupsController UserGroupsController = new controllers.ReverseUserGroupsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseMarketplaceController MarketplaceController = new controllers.ReverseMarketplaceController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSupportBundleController SupportBundleController = new controllers.ReverseSupportBundleController(RoutesPrefix.byNamePrefix());
    /**
     * Adding an entry needs a matching type in the controllers package whose constructor accepts
     * the value RoutesPrefix.byNamePrefix() returns. Each existing entry compiles only because its
     * type has such a constructor.
     */
    public static final controllers.ReverseNSXController NSXController = new controllers.ReverseNSXController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseCloudChannelsController CloudChannelsController = new controllers.ReverseCloudChannelsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseLogExportController LogExportController = new controllers.ReverseLogExportController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseNotificationEmailConfigController NotificationEmailConfigController = new controllers.ReverseNotificationEmailConfigController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseVersionController VersionController = new controllers.ReverseVersionController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseLIDeploymentController LIDeploymentController = new controllers.ReverseLIDeploymentController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseHostsController HostsController = new controllers.ReverseHostsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAlertsController AlertsController = new controllers.ReverseAlertsController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseQueriesController QueriesController = new controllers.ReverseQueriesController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseVIDMConfigurationController VIDMConfigurationController = new controllers.ReverseVIDMConfigurationController(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseInternalController InternalController = new controllers.ReverseInternalController(RoutesPrefix.byNamePrefix());
    /**
     * Last entry in this list, and so the last constructor run when routes is initialized. This
     * list holds 59 entries, and the javascript class below holds 59 more with the same names in
     * the same order.
     */
    public static final controllers.ReverseLogPartitioningController LogPartitioningController = new controllers.ReverseLogPartitioningController(RoutesPrefix.byNamePrefix());

    /**
     * Nested static class, again with a lower-case name, that mirrors the list above. It uses the
     * matching types from the controllers.javascript package instead. Being a separate class, it
     * has its own static initializer. That initializer runs only on the first access to a field
     * written as routes.javascript.X, and never merely because the outer routes class was
     * initialized. The reverse is also true: using this class first forces the outer class to
     * load, but not to initialize.
     */
    public static class javascript {

        /**
         * Inside this class, every field name shadows the outer field of the same name. An
         * unqualified LogFilterController written here means this entry, not the one in routes. To
         * reach the outer one from inside, write routes.LogFilterController.
         */
        public static final controllers.javascript.ReverseLogFilterController LogFilterController = new controllers.javascript.ReverseLogFilterController(RoutesPrefix.byNamePrefix());
        /**
         * Each entry pairs with the entry 62 places earlier in the outer list. For example, this
         * CertificateController pairs with the routes.CertificateController declared above. When
         * an entry is added to or removed from one list, the same change is needed in the other to
         * keep the two sets aligned by name.
         */
        public static final controllers.javascript.ReverseCertificateController CertificateController = new controllers.javascript.ReverseCertificateController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseVSphereController VSphereController = new controllers.javascript.ReverseVSphereController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNotificationWebhookConfigController NotificationWebhookConfigController = new controllers.javascript.ReverseNotificationWebhookConfigController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUiConfigController UiConfigController = new controllers.javascript.ReverseUiConfigController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseRetentionThresholdController RetentionThresholdController = new controllers.javascript.ReverseRetentionThresholdController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseProxyController ProxyController = new controllers.javascript.ReverseProxyController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSharedDashboardUrlController SharedDashboardUrlController = new controllers.javascript.ReverseSharedDashboardUrlController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUpgradeController UpgradeController = new controllers.javascript.ReverseUpgradeController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseContentPackController ContentPackController = new controllers.javascript.ReverseContentPackController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseInProductionChecksAPIController InProductionChecksAPIController = new controllers.javascript.ReverseInProductionChecksAPIController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseConfigDataController ConfigDataController = new controllers.javascript.ReverseConfigDataController(RoutesPrefix.byNamePrefix());
        /**
         * The same failure rule as in the outer class applies here on its own. A constructor that
         * throws while routes.javascript is initialized makes only this nested class unusable. The
         * outer routes fields stay reachable if they were already initialized.
         */
        public static final controllers.javascript.ReverseAuthenticationController AuthenticationController = new controllers.javascript.ReverseAuthenticationController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseInventoryController InventoryController = new controllers.javascript.ReverseInventoryController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseClusterController ClusterController = new controllers.javascript.ReverseClusterController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDodConsentController DodConsentController = new controllers.javascript.ReverseDodConsentController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseConfigController ConfigController = new controllers.javascript.ReverseConfigController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReversePhoneHomeController PhoneHomeController = new controllers.javascript.ReversePhoneHomeController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSnapshotsController SnapshotsController = new controllers.javascript.ReverseSnapshotsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseEventForwarderController EventForwarderController = new controllers.javascript.ReverseEventForwarderController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseRolesController RolesController = new controllers.javascript.ReverseRolesController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSharedContentController SharedContentController = new controllers.javascript.ReverseSharedContentController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUsersController UsersController = new controllers.javascript.ReverseUsersController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLogMaskController LogMaskController = new controllers.javascript.ReverseLogMaskController(RoutesPrefix.byNamePrefix());
        /**
         * Type names here are qualified with controllers.javascript. The simple names match those
         * in the outer list, so leaving out the qualification would not pick the intended type.
         */
        public static final controllers.javascript.ReverseADConfigurationController ADConfigurationController = new controllers.javascript.ReverseADConfigurationController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCloudForwardersController CloudForwardersController = new controllers.javascript.ReverseCloudForwardersController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSslController SslController = new controllers.javascript.ReverseSslController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseFieldsController FieldsController = new controllers.javascript.ReverseFieldsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCORSController CORSController = new controllers.javascript.ReverseCORSController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNotificationsController NotificationsController = new controllers.javascript.ReverseNotificationsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWatermarkController WatermarkController = new controllers.javascript.ReverseWatermarkController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseStatsController StatsController = new controllers.javascript.ReverseStatsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseScriptsController ScriptsController = new controllers.javascript.ReverseScriptsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseFipsController FipsController = new controllers.javascript.ReverseFipsController(RoutesPrefix.byNamePrefix());
        /**
         * As above, the field name drops only the leading Reverse from the type name. The
         * mixed-case spelling VRops is kept exactly as in the type.
         */
        public static final controllers.javascript.ReverseVRopsController VRopsController = new controllers.javascript.ReverseVRopsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUserContentController UserContentController = new controllers.javascript.ReverseUserContentController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseVmSupportBundleController VmSupportBundleController = new controllers.javascript.ReverseVmSupportBundleController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseInternalClusterController InternalClusterController = new controllers.javascript.ReverseInternalClusterController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDataSetsController DataSetsController = new controllers.javascript.ReverseDataSetsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseShortUrlController ShortUrlController = new controllers.javascript.ReverseShortUrlController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseVropsPacksController VropsPacksController = new controllers.javascript.ReverseVropsPacksController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLicenseController LicenseController = new controllers.javascript.ReverseLicenseController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCassandraController CassandraController = new controllers.javascript.ReverseCassandraController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseTimeController TimeController = new controllers.javascript.ReverseTimeController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUserGroupsController UserGroupsController = new controllers.javascript.ReverseUserGroupsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseMarketplaceController MarketplaceController = new controllers.javascript.ReverseMarketplaceController(RoutesPrefix.byNamePrefix());
        /**
         * Each nested entry makes its own call to RoutesPrefix.byNamePrefix(), just as in the
         * outer list. The outer and nested instances are separate objects, even when both exist
         * for the same controller name.
         */
        public static final controllers.javascript.ReverseSupportBundleController SupportBundleController = new controllers.javascript.ReverseSupportBundleController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNSXController NSXController = new controllers.javascript.ReverseNSXController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCloudChannelsController CloudChannelsController = new controllers.javascript.ReverseCloudChannelsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLogExportController LogExportController = new controllers.javascript.ReverseLogExportController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNotificationEmailConfigController NotificationEmailConfigController = new controllers.javascript.ReverseNotificationEmailConfigController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseVersionController VersionController = new controllers.javascript.ReverseVersionController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLIDeploymentController LIDeploymentController = new controllers.javascript.ReverseLIDeploymentController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseHostsController HostsController = new controllers.javascript.ReverseHostsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAlertsController AlertsController = new controllers.javascript.ReverseAlertsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseQueriesController QueriesController = new controllers.javascript.ReverseQueriesController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseVIDMConfigurationController VIDMConfigurationController = new controllers.javascript.ReverseVIDMConfigurationController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseInternalController InternalController = new controllers.javascript.ReverseInternalController(RoutesPrefix.byNamePrefix());
        /**
         * Last entry of the nested list, and so the last constructor run when routes.javascript is
         * initialized. Once it returns, all 59 nested fields are set and visible to every thread
         * that accesses this class.
         */
        public static final controllers.javascript.ReverseLogPartitioningController LogPartitioningController = new controllers.javascript.ReverseLogPartitioningController(RoutesPrefix.byNamePrefix());

    }

}
