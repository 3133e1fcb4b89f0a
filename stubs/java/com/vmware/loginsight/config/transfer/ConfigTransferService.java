// Stand-in for the product's outside configuration library: moves the user configuration between
// installations as a tarball holding its XML (the XML of GET /api/v1/config). An import goes
// through the daemon stand-in, which makes the sections current.
package com.vmware.loginsight.config.transfer;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.daemon.InProcessDaemon;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class ConfigTransferService {
    static final String CONFIG_FILE = "user-config.xml";
    private static final ConfigTransferService instance = new ConfigTransferService();

    public static ConfigTransferService getInstance() {
        return instance;
    }

    public void exportConfig(TarArchiveOutputStream out) throws ImportExportException {
        try {
            ConfigReader.ConfigSections sections = new ConfigReader.ConfigSections();
            for (ConfigurationName name : ConfigurationName.values()) {
                if (!name.getConfigClass().equals(LICacheConfig.class)) {
                    sections.add(name.getConfigClass());
                }
            }
            byte[] xml = ConfigWriter.generateUserConfigXml(ConfigReader.getConfigSections(sections), false)
                .getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(CONFIG_FILE);
            entry.setSize(xml.length);
            out.putArchiveEntry(entry);
            out.write(xml);
            out.closeArchiveEntry();
        } catch (Exception e) {
            throw new ImportExportException("Unable to export the configuration", e);
        }
    }

    /** Imports the configuration of an extracted export. */
    public void importConfig(File extractedDir) throws ImportExportException {
        SetConfigResult result;
        try {
            String xml = new String(Files.readAllBytes(new File(extractedDir, CONFIG_FILE).toPath()), StandardCharsets.UTF_8);
            result = InProcessDaemon.getInstance().setConfig(new SetConfigRequest().setConfigBlob(xml).setConfigGeneration(-1));
        } catch (Exception e) {
            throw new ImportExportException("Unable to read the exported configuration", e);
        }
        if (result.isSetError()) {
            throw new ImportExportException(result.error, null);
        }
    }
}
