// Stand-in for the product's outside configuration library: the customer experience program
// section: whether usage data is sent home, and every how many hours.
package com.vmware.loginsight.config;

public class PhoneHomeConfig implements IConfigSectionHandler {
    public boolean enabled = false;
    public int intervalHours = 24;
}
