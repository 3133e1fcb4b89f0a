package com.vmware.loginsight.api.providers;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of adding a batch of configurations: those created, and for each one refused, the
 * request with the status and error body it got. A client tells them apart by the multistatus list.
 */
public class BatchConfigResponse {
    private final List<Object> created = new ArrayList<>();
    private final List<ItemStatus> multistatus = new ArrayList<>();

    private static class ItemStatus {
        private final Object request;
        private final String code;
        private final ErrorBody response;

        ItemStatus(Object request, String code, ErrorBody response) {
            this.request = request;
            this.code = code;
            this.response = response;
        }
    }

    public void addCreated(Object config) {
        created.add(config);
    }

    public void addFailure(Object request, ApiProvidersException e) {
        multistatus.add(new ItemStatus(request, String.valueOf(e.getHttpResponseCode().getStatusCode()), e.getErrorBody()));
    }

    public List<?> getMultistatus() {
        return multistatus;
    }
}
