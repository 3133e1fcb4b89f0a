package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.List;

/**
 * The body of a VM support bundle request: the ids of the manifests to collect (see GET
 * manifests); none means all of them.
 */
public class StreamBundleRequest {
    List<String> manifests;

    public ValidationErrors getValidationErrors() {
        ValidationErrors errors = new ValidationErrors();
        if (manifests != null && !SupportBundleProvider.MANIFESTS.keySet().containsAll(manifests)) {
            errors.getErrors().put("manifests", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        return errors;
    }
}
