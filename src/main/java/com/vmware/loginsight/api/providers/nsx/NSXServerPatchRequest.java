package com.vmware.loginsight.api.providers.nsx;

/**
 * The NSX Manager fields to change; a missing one keeps its value.
 */
public class NSXServerPatchRequest extends NSXServerPostRequest {
}
