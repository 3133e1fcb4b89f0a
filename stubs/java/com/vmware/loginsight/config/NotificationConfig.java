// Stand-in for the product's outside configuration library: where system notifications go, by
// e-mail and by HTTP POST.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

public class NotificationConfig implements IConfigSectionHandler {
    public List<String> emails = new ArrayList<>();
    public List<String> webhookUrls = new ArrayList<>();
}
