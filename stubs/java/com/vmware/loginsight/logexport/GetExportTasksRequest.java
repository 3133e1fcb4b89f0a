// Stand-in for the log export service's Thrift search request: filters on the task columns (the
// names of the task's fields: name, storagePath, createDate, status, ...), the owner and an order.
package com.vmware.loginsight.logexport;

import java.util.ArrayList;
import java.util.List;

public class GetExportTasksRequest {
    String userId;
    List<ExportTaskSearchDateFilter> dateFilters = new ArrayList<>();
    List<ExportTaskSearchStringFilter> stringFilters = new ArrayList<>();
    List<ExportTaskSearchIntFilter> intFilters = new ArrayList<>();
    String orderByColumn = "createDate";
    boolean asc;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDateFilters(List<ExportTaskSearchDateFilter> dateFilters) {
        this.dateFilters = dateFilters;
    }

    public void setStringFilters(List<ExportTaskSearchStringFilter> stringFilters) {
        this.stringFilters = stringFilters;
    }

    public void setIntFilters(List<ExportTaskSearchIntFilter> intFilters) {
        this.intFilters = intFilters;
    }

    public void setOrderByColumn(String orderByColumn) {
        this.orderByColumn = orderByColumn;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}
