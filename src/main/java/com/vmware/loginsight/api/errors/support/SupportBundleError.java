package com.vmware.loginsight.api.errors.support;

/**
 * Why a support bundle request was refused; the error details name one of these.
 */
public enum SupportBundleError {
    DOWNLOAD_FAILED, INVALID_PARAM_NODES, REQUEST_CONFLICT, INVALID_PARAM_ID, FILE_NOT_FOUND, INVALID_PARAM_TIMEOUT
}
