/*
 * A plain holder of provider names, kept in one public array field.
 */
package com.vmware.loginsight.api;

public class AuthProvidersResponse {
    public String[] providers;
}
