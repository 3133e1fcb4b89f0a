package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

/**
 * The body of PATCH /api/v1/cluster/nodes/{id}: the action to take on the node.
 */
public class ClusterNodeActionRequest {
    private String action;

    public enum SupportedActions {
        RESTART;

        /** The action of that name in any case, or null when there is none. */
        public static SupportedActions getTypeByName(String name) {
            for (SupportedActions action : values()) {
                if (action.name().equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return null;
        }
    }

    public String getAction() {
        return action;
    }

    /** An unknown action is refused here, so the caller's switch always has one. */
    public void validate() throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("action").validate(this);
        if (!errors.hasErrors() && SupportedActions.getTypeByName(action) == null) {
            errors.getErrors().put("action", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Given action type is not supported");
        }
    }
}
