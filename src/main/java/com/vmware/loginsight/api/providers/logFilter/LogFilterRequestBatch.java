package com.vmware.loginsight.api.providers.logFilter;

import java.util.ArrayList;

/** Several rules to add at once: the body is a JSON array of them. */
public class LogFilterRequestBatch extends ArrayList<LogFilterRequest> {
}
