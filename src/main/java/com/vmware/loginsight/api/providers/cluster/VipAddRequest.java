package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * The body of POST /api/v1/cluster/vips: the address the cluster answers on, and the name it has.
 */
public class VipAddRequest {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

    public String ipAddress;
    public String fqdn;

    public void validate() throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("ipAddress").validate(this);
        checkIpAddress(errors, ipAddress);
    }

    /**
     * A VIP is an address, not a name: only an IPv4 or IPv6 literal is taken, so no name lookup is
     * made here.
     */
    static void checkIpAddress(ValidationErrors errors, String ipAddress) throws ApiProvidersException {
        if (!errors.hasErrors() && !isIpAddress(ipAddress)) {
            errors.getErrors().put("ipAddress", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "VIP fields are incorrect.");
        }
    }

    private static boolean isIpAddress(String ipAddress) {
        if (StringUtils.empty(ipAddress)) {
            return false;
        }
        if (IPV4.matcher(ipAddress).matches()) {
            return true;
        }
        try {
            // With a colon in it the text is parsed as an IPv6 literal, never looked up.
            return ipAddress.contains(":") && InetAddress.getByName(ipAddress) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
