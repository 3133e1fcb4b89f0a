/*
 * Provides internal endpoints that fail on purpose with a chosen response, plus a ping. The
 * error-type argument either selects an alternate exception by name or is turned into an HTTP code
 * by ApiProvidersException.HttpResponseCode.fromCode.
 */
package controllers;

import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.rbac.Capability;

import java.util.TreeMap;

import play.mvc.BodyParser;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class InternalController extends APIController {

    private static final String ERROR_MESSAGE = "Hope response code is correct)).";
    private static final String ALTERNATE_BAD_REQUEST = "alternate_bad_request";
    private static final String ALTERNATE_INTERNAL_ERROR = "alternate_internal_error";
    private static final String ALTERNATE_ERROR_RESPONSE_MESSAGE = "Internal error occurred during request processing.";

    /**
     * The ErrorBody with two sample field errors is built first but is used only when errorType
     * matches neither alternate name. "alternate_bad_request" in any case throws
     * BadRequestException, "alternate_internal_error" throws a plain Exception, and any other
     * value goes to fromCode.
     */
    public Result forceError(String errorType) throws Exception {
        final ErrorBody errorBody = new ErrorBody();
        errorBody.setErrorMessage(ERROR_MESSAGE);
        errorBody.setErrorCode(ErrorBody.ErrorCode.FIELD_ERROR);
        // A TreeMap keeps the details in key order, field1 before field2.
        TreeMap<String, CommonErrors.FieldErrors> errors = new TreeMap<>();
        errors.put("field1", CommonErrors.FieldErrors.FIELD_REQUIRED);
        errors.put("field2", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        errorBody.setErrorDetails(errors);

        if(errorType.equalsIgnoreCase(ALTERNATE_BAD_REQUEST)) {
            throw new BadRequestException(ALTERNATE_ERROR_RESPONSE_MESSAGE);
        } else if (errorType.equalsIgnoreCase(ALTERNATE_INTERNAL_ERROR)) {
            throw new Exception(ALTERNATE_ERROR_RESPONSE_MESSAGE);
        }

        throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.fromCode(errorType),
                errorBody);
    }

    /**
     * Like forceError's last branch, but it requires the INTERNAL permission and sends a plain
     * message instead of a structured error body.
     */
    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public Result forceErrorAuthenticated(String errorType) throws ApiProvidersException {
        throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.fromCode(errorType),
                ERROR_MESSAGE);
    }

    /**
     * Returns an empty 200 and touches no provider or inventory.
     */
    public Result ping() throws Exception {
        return ok();
    }

}
