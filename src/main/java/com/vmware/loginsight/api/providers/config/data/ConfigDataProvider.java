/*
 * exportConfig turns the current value of each section that can move into a JSON tree, named by
 * its class's simple name. storeConfigFile finds config_data.json in an uploaded .tar.gz and keeps
 * its parsed contents in one field shared by all requests. importConfig reads that field, turns
 * each chosen tree back into its section class and saves it. storeConfigFile must therefore run
 * before importConfig; nothing here clears the upload, so it serves every later import until the
 * next upload replaces it.
 */
package com.vmware.loginsight.api.providers.config.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Moves configuration between nodes: an export is every section a node can hand over; the
 * uploaded file (an export's .tar.gz) is kept here until its sections are imported, each one on its
 * own through the daemon, so that some may be taken while others fail. The cluster membership and
 * the internal cache settings belong to the node and are never moved.
 */
public class ConfigDataProvider {
    /** The file in the export's .tar.gz that holds the configuration. */
    static final String CONFIG_FILE = "config_data.json";
    private static final ConfigDataProvider instance = new ConfigDataProvider();
    /**
     * Fields of any visibility are read and written, getters and setters are ignored, and unknown
     * properties are skipped, so export and import agree and a file with fields this node lacks
     * still loads.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Volatile, so an upload in one request is seen by an import in another; importConfig copies
     * it once, so a new upload during an import does not change which data that import uses.
     */
    private volatile ConfigData uploaded;

    public static ConfigDataProvider getInstance() {
        return instance;
    }

    /**
     * Rebuilt on each call and keyed by simple class name, the same name used in exports and in
     * import requests.
     */
    private static Map<String, Class<?>> transferableSections() {
        Map<String, Class<?>> sections = new LinkedHashMap<>();
        for (ConfigurationName name : ConfigurationName.values()) {
            Class<?> sectionClass = name.getConfigClass();
            if (!sectionClass.equals(LICacheConfig.class) && !sectionClass.equals(DistributedConfig.class)) {
                sections.put(sectionClass.getSimpleName(), sectionClass);
            }
        }
        return sections;
    }

    public ConfigData exportConfig() {
        ConfigData data = new ConfigData();
        for (Map.Entry<String, Class<?>> section : transferableSections().entrySet()) {
            data.sections.put(section.getKey(), mapper.valueToTree(ConfigReader.getConfigSection(section.getValue())));
        }
        return data;
    }

    /** Keeps the configuration of an uploaded export for a later import. */
    public void storeConfigFile(File file) throws ApiProvidersException {
        try (InputStream in = new FileInputStream(file);
             TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                if (CONFIG_FILE.equals(entry.getName())) {
                    // Reading the tar stream here yields only this entry's bytes. The first entry
                    // with exactly that name wins, and the field is set only after parsing
                    // succeeds, so a bad file leaves the previous upload in place.
                    uploaded = mapper.readValue(tar.readAllBytes(), ConfigData.class);
                    return;
                }
            }
        } catch (IOException e) {
            // Jackson's parse errors are IOExceptions too, so malformed JSON also ends here as
            // BAD_REQUEST.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                "The file is not a configuration export: " + e.getMessage());
        }
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
            "The file is not a configuration export: it holds no " + CONFIG_FILE);
    }

    /** Imports the sections the request names from the uploaded file; fails only when none could be. */
    public ConfigDataResponse importConfig(ConfigDataRequest request, RBACUser user) throws ApiProvidersException {
        ConfigData data = uploaded;
        if (data == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                "No configuration file has been uploaded.");
        }
        // A null or empty list of names means every section in the file.
        List<String> names = request.sections == null || request.sections.isEmpty()
            ? new ArrayList<>(data.sections.keySet()) : request.sections;
        ConfigDataResponse response = new ConfigDataResponse();
        for (String name : names) {
            Class<?> sectionClass = transferableSections().get(name);
            if (sectionClass == null) {
                // Unknown names and the two excluded sections fail here, even when the file holds
                // them.
                response.failed.put(name, "Not a configuration section that can be imported.");
            } else if (!data.sections.containsKey(name)) {
                response.failed.put(name, "Not in the uploaded configuration file.");
            } else {
                try {
                    // Each section is saved on its own, so one failure is recorded and the loop
                    // goes on; only IOException and ApiProvidersException are caught, and anything
                    // else stops the import.
                    ApiProvidersHelper.saveConfig((IConfigSectionHandler) mapper.treeToValue(data.sections.get(name), sectionClass));
                    response.imported.add(name);
                } catch (IOException | ApiProvidersException e) {
                    response.failed.put(name, e.getMessage());
                }
            }
        }
        // Fails only when nothing was imported and something failed. With A imported and B failed,
        // the call returns with partialSuccess true, while a file with no sections and no names
        // returns an empty response with partialSuccess false.
        if (response.imported.isEmpty() && !response.failed.isEmpty()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, response.failed, "No configuration could be imported.");
        }
        response.partialSuccess = !response.failed.isEmpty();
        new AuditLogger().logAudit("Imported configuration sections " + response.imported, user);
        return response;
    }
}
