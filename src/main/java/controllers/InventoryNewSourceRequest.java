package controllers;

/**
 * Class of body of HTTP request to new Inventory source
 */
class InventoryNewSourceRequest {
    /**
     * Must be non-empty. When label is empty it defaults to this value.
     */
    public String id;
    public String indexName;
    public String label;
}
