// Stand-in for the log export service's Thrift filter: a number column (status, exportFormat,
// progress) equal to the value.
package com.vmware.loginsight.logexport;

public class ExportTaskSearchIntFilter {
    final String columnName;
    final int value;

    public ExportTaskSearchIntFilter(String columnName, int value) {
        this.columnName = columnName;
        this.value = value;
    }
}
