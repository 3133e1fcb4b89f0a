// Stand-in for the product's compare results: how many matching events each value of a field had in
// the first and in the second time range (one row "*" when no field is named).
package com.vmware.loginsight.compare.util;

import java.util.List;

public class CompareResults {
    public static class Row {
        public final String value;
        public final long firstCount;
        public final long secondCount;

        public Row(String value, long firstCount, long secondCount) {
            this.value = value;
            this.firstCount = firstCount;
            this.secondCount = secondCount;
        }
    }

    public final String routingToken;
    public final boolean complete;
    public final List<Row> results;

    /** results is null while the compare is still running. */
    public CompareResults(String routingToken, boolean complete, List<Row> results) {
        this.routingToken = routingToken;
        this.complete = complete;
        this.results = results;
    }
}
