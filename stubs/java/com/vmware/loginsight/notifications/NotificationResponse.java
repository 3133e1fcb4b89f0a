// Stand-in for the product's outside notifications library: the outcome of one delivery that
// failed, naming the channel ("email" or "webhook"), where it went and why it failed.
package com.vmware.loginsight.notifications;

public class NotificationResponse {
    public String channel;
    public String target;
    public String errorMessage;

    public NotificationResponse(String channel, String target, String errorMessage) {
        this.channel = channel;
        this.target = target;
        this.errorMessage = errorMessage;
    }
}
