// Stand-in for the product's outside configuration library: names every section of the
// configuration file, with the class that holds it. A new section class gets a constant here, so
// that GET /api/v1/config shows it.
package com.vmware.loginsight.config;

public enum ConfigurationName {
    API_SERVER(ApiServerConfig.class),
    AUTHENTICATION(AuthenticationConfig.class),
    CASSANDRA(CassandraConfig.class),
    DISTRIBUTED(DistributedConfig.class),
    LOAD_BALANCER(LoadBalancerConfig.class),
    LOG_UI(LogUiConfig.class),
    LOG_FILTER(LogFilterConfig.class),
    LOG_MASK(LogMaskConfig.class),
    LOG_PARTITION(LogPartitionConfig.class),
    PHONE_HOME(PhoneHomeConfig.class),
    RETENTION_THRESHOLD(RetentionThresholdConfig.class),
    UPGRADE(UpgradeConfig.class),
    FIPS(FipsConfig.class),
    NSX(NSXConfig.class),
    NOTIFICATION(NotificationConfig.class),
    SMTP(SmtpConfig.class),
    TIME(TimeConfig.class),
    VROPS(VropsConfig.class),
    WATERMARK(WatermarkConfig.class),
    LI_CACHE(LICacheConfig.class);

    private final Class<?> configClass;

    ConfigurationName(Class<?> configClass) {
        this.configClass = configClass;
    }

    public Class<?> getConfigClass() {
        return configClass;
    }
}
