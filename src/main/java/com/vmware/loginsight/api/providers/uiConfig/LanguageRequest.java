/*
 * Accepts only a non-null code from the JVM's list of two-letter ISO 639 language codes. That list
 * is lowercase and contains() is case-sensitive, so "EN" fails with a 400 field error.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;

import java.util.Arrays;
import java.util.Locale;

/**
 * The UI's language, as an ISO 639 code such as "en".
 */
public class LanguageRequest {
    public String language;

    public void validate() throws ApiProvidersException {
        if (language == null || !Arrays.asList(Locale.getISOLanguages()).contains(language)) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The language must be an ISO 639 code such as \"en\".");
        }
    }
}
