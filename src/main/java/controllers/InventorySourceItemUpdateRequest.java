package controllers;

/**
 * Class of body of HTTP request to update source item
 */
class InventorySourceItemUpdateRequest {
    /**
     * Null keeps the current value. On creation it becomes an empty string.
     */
    public String remoteId;
    public String label;
    public String detailUrl;
    public String alertUrl;
    public String alertHttpMethod;
}
