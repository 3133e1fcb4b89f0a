package controllers;

/**
 * Class of body of HTTP request for inventory settings
 */
class InventorySettingsRequest {
    /**
     * A value of 0 or less leaves the matching setting unchanged.
     */
    public int queryTimeoutMillis;
    public int pollingIntervalMillis;
    public int clientUpdateIntervalMillis;
    public int clientExpireSeconds;
    public int maxClients;
}
