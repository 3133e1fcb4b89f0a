package com.vmware.loginsight.api.providers.support;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.List;

/**
 * The body of a support bundle request: which nodes (this one, the nodes listed by token, or all),
 * and how many seconds to wait for the bundle before answering 202. It is read through its fields
 * and, when a node passes it on to its peers, written through its getters: both give the same names.
 */
public class SerializableBundleRequest {
    public enum CollectNode {
        SINGLE, LIST, ALL
    }

    private CollectNode collect = CollectNode.SINGLE;
    private Long timeout = 60L;
    private List<String> nodes;

    public CollectNode getCollect() {
        return collect;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public List<String> getNodes() {
        return nodes;
    }

    @JsonIgnore
    public ValidationErrors getValidationErrors() {
        ValidationErrors errors = new ValidationErrors().required("collect", "timeout").validate(this);
        if (timeout != null && timeout < 0) {
            errors.getErrors().put("timeout", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        return errors;
    }
}
