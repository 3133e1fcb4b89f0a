/*
 * Reads and saves the UI's browser session timeout and language, each through a fresh load of the
 * UI configuration section. The request classes double as the responses.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.config.LogUiConfig;

/**
 * The UI's settings, kept in its configuration section.
 */
public class UiConfigProvider {
    private static final UiConfigProvider instance = new UiConfigProvider();

    public static UiConfigProvider getInstance() {
        return instance;
    }

    public BrowserSessionRequest getBrowserSessionConfig() throws ApiProvidersException {
        BrowserSessionRequest response = new BrowserSessionRequest();
        // The timeout is in minutes, as BrowserSessionRequest checks it.
        response.timeout = loadConfig().getBrowserSessionTimeout();
        return response;
    }

    /** Saves a request that validate() passed. */
    public synchronized void updateBrowserSessionConfig(BrowserSessionRequest request) throws ApiProvidersException {
        // Load, change and save run under the instance lock, so concurrent updates through this
        // provider can't save over each other's change.
        LogUiConfig config = loadConfig();
        config.setBrowserSessionTimeout(request.timeout);
        ApiProvidersHelper.saveConfig(config);
    }

    public LanguageRequest getLanguageConfig() throws ApiProvidersException {
        LanguageRequest response = new LanguageRequest();
        response.language = loadConfig().getLanguage();
        return response;
    }

    /** Saves a request that validate() passed. */
    public synchronized void updateLanguageConfig(LanguageRequest request) throws ApiProvidersException {
        // There is no check here: a language that skipped validate() is stored as given.
        LogUiConfig config = loadConfig();
        config.setLanguage(request.language);
        ApiProvidersHelper.saveConfig(config);
    }

    private static LogUiConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(LogUiConfig.class);
    }
}
