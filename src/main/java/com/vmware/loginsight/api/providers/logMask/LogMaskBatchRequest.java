package com.vmware.loginsight.api.providers.logMask;

import java.util.ArrayList;

/** Several rules to add at once: the body is a JSON array of them. */
public class LogMaskBatchRequest extends ArrayList<LogMaskRequest> {
}
