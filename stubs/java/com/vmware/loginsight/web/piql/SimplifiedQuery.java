// Stand-in for the product's simplified query: constraints written as in the simple query URLs
// ("text/CONTAINS error/timestamp/>1000"), how many events to return and in which time order.
package com.vmware.loginsight.web.piql;

public class SimplifiedQuery {
    public String constraints = "";
    public int limit = 100;
    /** ASC or DESC (newest first). */
    public String orderByDirection = "DESC";
}
