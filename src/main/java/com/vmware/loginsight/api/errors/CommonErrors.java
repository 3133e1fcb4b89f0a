package com.vmware.loginsight.api.errors;

/**
 * Reasons shared by the API's error details.
 */
public class CommonErrors {

    /** Why a field of a request was refused. */
    public enum FieldErrors {
        FIELD_REQUIRED, FIELD_VALUE_IS_OUT_OF_RANGE
    }
}
