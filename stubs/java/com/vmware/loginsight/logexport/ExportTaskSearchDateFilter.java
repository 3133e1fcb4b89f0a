// Stand-in for the log export service's Thrift filter: a date column between from and to (ms).
package com.vmware.loginsight.logexport;

public class ExportTaskSearchDateFilter {
    final String columnName;
    final long from;
    final long to;

    public ExportTaskSearchDateFilter(String columnName, long from, long to) {
        this.columnName = columnName;
        this.from = from;
        this.to = to;
    }
}
