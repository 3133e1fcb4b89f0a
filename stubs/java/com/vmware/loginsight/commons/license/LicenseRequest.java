// Stand-in for the product's outside licence library: the body that carries a licence key.
package com.vmware.loginsight.commons.license;

public class LicenseRequest {
    public String key;
}
