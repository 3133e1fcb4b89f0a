// Stand-in for the log export service's Thrift filter: a text column containing the value (any case).
package com.vmware.loginsight.logexport;

public class ExportTaskSearchStringFilter {
    final String columnName;
    final String value;

    public ExportTaskSearchStringFilter(String columnName, String value) {
        this.columnName = columnName;
        this.value = value;
    }
}
