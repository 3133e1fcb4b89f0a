package com.vmware.loginsight.api.providers.nsx;

/**
 * The log provider fields to change; a missing one keeps its value.
 */
public class LogProviderPatchRequest extends LogProviderPostRequest {
}
