// Stand-in for the product's outside configuration library: a named rule of a configuration
// section's list (a log filter, a log mask, a data partition).
package com.vmware.loginsight.config;

public class ConfigRule {
    public String id;
    public String name;
    public boolean enabled = true;
}
