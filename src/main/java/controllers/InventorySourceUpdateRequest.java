package controllers;

/**
 * Class of body of HTTP request to update source
 */
class InventorySourceUpdateRequest {
    /**
     * Null keeps the current value. A non-null indexName is validated first.
     */
    public String label;
    public String indexName;
}
