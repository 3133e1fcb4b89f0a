// Stand-in for the product's outside notifications library: the body that turns one system alert
// on or off.
package com.vmware.loginsight.notifications;

public class SystemAlertStatusRequest {
    public Boolean enabled;
}
