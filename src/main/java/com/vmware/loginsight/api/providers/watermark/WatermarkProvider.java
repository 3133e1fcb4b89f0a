/*
 * Reads, sets, updates and deletes the cluster watermark in the WatermarkConfig section, writing
 * an audit entry for the acting user after each change. An empty text stands for no watermark, so
 * delete only clears the text, while update and delete first require a text to be present. Set and
 * update share save, which checks the opacity before changing anything.
 */
package com.vmware.loginsight.api.providers.watermark;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.WatermarkConfig;
import com.vmware.loginsight.rbac.RBACUser;

/**
 * The cluster's watermark, kept in its configuration section; a section without text means no
 * watermark is set.
 */
public class WatermarkProvider {
    private static final WatermarkProvider instance = new WatermarkProvider();
    private final AuditLogger auditLogger = new AuditLogger();

    public static WatermarkProvider getInstance() {
        return instance;
    }

    /** The watermark, or null when none is set. */
    public WatermarkRequestAndResponse getWatermark() throws ApiProvidersException {
        WatermarkConfig config = loadConfig();
        // An empty text means no watermark, whatever opacity is stored.
        if (StringUtils.empty(config.getText())) {
            return null;
        }
        WatermarkRequestAndResponse response = new WatermarkRequestAndResponse();
        response.text = config.getText();
        response.opacity = config.getOpacity();
        return response;
    }

    /** Sets the watermark anew: it needs a text; the opacity is 0.5 unless given. */
    public synchronized void setWatermark(WatermarkRequestAndResponse request, RBACUser user) throws ApiProvidersException {
        // A blank text such as "   " is refused, but a text that passes is stored untrimmed.
        if (request == null || request.text == null || request.text.trim().isEmpty()) {
            throw badRequest("A watermark needs a text.");
        }
        WatermarkConfig config = loadConfig();
        // The stored opacity is reset to 0.5 first, so set never keeps the old value; save
        // replaces it when the request gives one.
        config.setOpacity(0.5);
        save(request, config, user, "Set the watermark");
    }

    /** Changes the text or opacity of the watermark that is set. */
    public synchronized void updateWatermark(WatermarkRequestAndResponse request, RBACUser user) throws ApiProvidersException {
        WatermarkConfig config = existing();
        // Runs after existing(), so with no watermark the answer is NOT_FOUND even for a bad body.
        // A null text keeps the stored one; only an explicit blank text is refused.
        if (request == null || request.text != null && request.text.trim().isEmpty()) {
            throw badRequest("A watermark needs a text.");
        }
        save(request, config, user, "Updated the watermark");
    }

    public synchronized void deleteWatermark(RBACUser user) throws ApiProvidersException {
        WatermarkConfig config = existing();
        // The stored opacity is kept, and the next set resets it anyway.
        config.setText(null);
        ApiProvidersHelper.saveConfig(config);
        auditLogger.logAudit("Deleted the watermark", user);
    }

    private void save(WatermarkRequestAndResponse request, WatermarkConfig config, RBACUser user, String message)
            throws ApiProvidersException {
        // The negated range test also refuses NaN: 1.5 and -0.1 fail, while 0 and 1 pass. It runs
        // before any field changes, so a refused request saves nothing.
        if (request.opacity != null && !(request.opacity >= 0 && request.opacity <= 1)) {
            throw badRequest("The opacity must be from 0 to 1.");
        }
        if (request.text != null) {
            config.setText(request.text);
        }
        if (request.opacity != null) {
            config.setOpacity(request.opacity);
        }
        ApiProvidersHelper.saveConfig(config);
        // Audited only after the save has returned, so a failed save logs nothing.
        auditLogger.logAudit(message, user);
    }

    private static WatermarkConfig existing() throws ApiProvidersException {
        WatermarkConfig config = loadConfig();
        if (StringUtils.empty(config.getText())) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "No watermark is set.");
        }
        return config;
    }

    private static ApiProvidersException badRequest(String message) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, message);
    }

    private static WatermarkConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(WatermarkConfig.class);
    }
}
