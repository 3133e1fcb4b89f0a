package com.vmware.loginsight.api.providers.upgrade;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

/**
 * The body of PUT /api/v1/upgrades/{version}/eula: true starts the upgrade, false cancels it.
 */
public class AcceptEulaRequest {
    /** A Boolean, so that a body without it is refused instead of read as false, which cancels. */
    public Boolean accepted;

    public void validateAcceptEulaRequest() throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("accepted").validate(this);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Accepted must be true or false.");
        }
    }
}
