package com.vmware.loginsight.api.providers.internal;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ValidationErrors;

/**
 * The body of POST /api/v1/internal/cluster/action: what one node asks of the node with the token.
 */
public class InternalClusterRequest {
    private String action;
    private String token;

    public enum SupportedActions {
        CHECK_NODE, RESTART;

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

    public String getToken() {
        return token;
    }

    /** An unknown action counts as an error, so the caller only looks up known ones. */
    public ValidationErrors getValidationErrors() {
        ValidationErrors errors = new ValidationErrors().required("action", "token").validate(this);
        if (action != null && SupportedActions.getTypeByName(action) == null) {
            errors.getErrors().put("action", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        return errors;
    }
}
