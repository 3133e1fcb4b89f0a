// Stand-in for the product's outside upgrade library: one upgrade package (PAK), a tar archive
// under the data folder's upgrades/ folder holding VERSION (the version it installs) and EULA.txt.
package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Downloads a PAK over HTTP into the upgrades folder and reads it as a plain tar for VERSION and
 * EULA.txt. getPakUrl stays null until downloadPak succeeds. An answer other than 200 deletes the
 * downloaded file and throws UpgradeException.
 */
public class PakUpgrade {
    private final String pakFileName;
    private final boolean forceUpgrade;
    private String pakUrl;

    /** The licence agreement of the PAK and the version it installs. */
    public static class PakEula {
        private final String eula;
        private final String version;

        public PakEula(String eula, String version) {
            this.eula = eula;
            this.version = version;
        }

        public String getEula() {
            return eula;
        }

        public String getVersion() {
            return version;
        }
    }

    public PakUpgrade(String pakFileName, boolean forceUpgrade) {
        this.pakFileName = pakFileName;
        this.forceUpgrade = forceUpgrade;
    }

    public String getPakFileName() {
        return pakFileName;
    }

    public String getPakUrl() {
        return pakUrl;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public File getFile() {
        return new File(new File(FileManager.getUnsafeLocationInApplication("upgrades")), pakFileName);
    }

    /** Fetches the PAK onto this node, which must be a member of the cluster. */
    public void downloadPak(DistributedConfig config, String url) throws DistributedConfigException, UpgradeException {
        config.getDaemonForCurrentHost();
        try {
            Files.createDirectories(getFile().getParentFile().toPath());
            HttpResponse<java.nio.file.Path> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofFile(getFile().toPath()));
            if (response.statusCode() != 200) {
                Files.deleteIfExists(getFile().toPath());
                throw new UpgradeException("Downloading " + url + " answered " + response.statusCode());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new UpgradeException("Unable to download " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UpgradeException("Download of " + url + " interrupted", e);
        }
        pakUrl = url;
    }

    public PakEula readEula() throws UpgradeException {
        Map<String, String> entries = new HashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(getFile()))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                entries.put(entry.getName(), new String(IOUtils.toByteArray(tar), StandardCharsets.UTF_8).trim());
            }
        } catch (IOException e) {
            throw new UpgradeException("Unable to read the PAK " + pakFileName + ": " + e.getMessage(), e);
        }
        if (!entries.containsKey("VERSION") || !entries.containsKey("EULA.txt")) {
            throw new UpgradeException("The PAK " + pakFileName + " holds no VERSION or EULA.txt");
        }
        return new PakEula(entries.get("EULA.txt"), entries.get("VERSION"));
    }
}
