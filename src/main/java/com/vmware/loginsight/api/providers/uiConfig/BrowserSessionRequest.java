package com.vmware.loginsight.api.providers.uiConfig;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;

/**
 * The UI's browser sessions: the minutes an idle one lasts, from one minute to a day.
 */
public class BrowserSessionRequest {
    private static final int MAX_TIMEOUT_MINUTES = 24 * 60;

    public Integer timeout;

    public void validate() throws ApiProvidersException {
        if (timeout == null || timeout < 1 || timeout > MAX_TIMEOUT_MINUTES) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The browser session timeout must be from 1 to " + MAX_TIMEOUT_MINUTES + " minutes.");
        }
    }
}
