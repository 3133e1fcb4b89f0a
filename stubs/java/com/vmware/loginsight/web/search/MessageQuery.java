// Stand-in for the product's message query: a search as the search engine takes it, in PIQL.
package com.vmware.loginsight.web.search;

public class MessageQuery {
    public final String piql;

    MessageQuery(String piql) {
        this.piql = piql;
    }
}
