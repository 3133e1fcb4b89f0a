/*
 * Builds, finds and deletes this node's support bundles, and stages manifest contents for both
 * stored and streamed bundles. generateSupportBundle copies them through collect into a temporary
 * folder, has tar write a .part file and then renames it. getSupportBundle finds a bundle by id or
 * takes the newest, and deleteSupportBundle goes through it. MANIFESTS is the single list of ids:
 * collect tests for its keys, and StreamBundleRequest is checked against them.
 */
package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.environment.VirtualApplianceUtils;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Support bundles of this node: tar.gz archives of the server's logs, its configuration and facts
 * about the host, kept in the support bundles folder of the data folder. A single-node bundle is
 * named after its id (epoch seconds); a compound one (several nodes) is named after its date.
 */
public class SupportBundleProvider {
    private static final Logger logger = CustomLogger.getLogger(SupportBundleProvider.class);
    private static final SupportBundleProvider instance = new SupportBundleProvider();

    /** What a bundle can hold, by manifest id: name and description. */
    static final Map<String, String[]> MANIFESTS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so manifests list as logs, config, system. collect tests for
        // these exact ids, so a new one needs its own branch there.
        MANIFESTS.put("logs", new String[] {"Logs", "The API server's log files."});
        MANIFESTS.put("config", new String[] {"Configuration", "The current configuration, passwords masked."});
        MANIFESTS.put("system", new String[] {"System", "Facts about the host and the server process."});
    }

    public static SupportBundleProvider getInstance() {
        return instance;
    }

    public static boolean isRunOnVirtualAppliance() {
        return VirtualApplianceUtils.isVirtualAppliance();
    }

    public static boolean isRunInDocker() {
        return VirtualApplianceUtils.isDocker();
    }

    /** One manifest as the API lists it. */
    public static class Manifest {
        public final String id;
        public final String name;
        public final String description;

        Manifest(String id, String[] entry) {
            this.id = id;
            this.name = entry[0];
            this.description = entry[1];
        }
    }

    public List<Manifest> getVMSupportManifests() {
        List<Manifest> manifests = new ArrayList<>();
        MANIFESTS.forEach((id, entry) -> manifests.add(new Manifest(id, entry)));
        return manifests;
    }

    private static File folder() {
        return new File(IInstallationNames.SUPPORT_BUNDLE_LOCATION);
    }

    /**
     * Writes the single-node bundle of that id. It is written under another name and renamed when
     * whole, so a reader never sees half of it; an interrupt stops it and leaves nothing.
     */
    public void generateSupportBundle(long id) throws IOException, InterruptedException {
        // For id 42, tar writes support-bundle-42.tar.gz.part, which the .tar.gz filter in
        // getSupportBundle never lists.
        File bundle = new File(folder(), "support-bundle-" + id + ".tar.gz");
        File part = new File(folder(), bundle.getName() + ".part");
        File staging = FileUtils.createTempDirectory("support-bundle-" + id, null);
        try {
            Files.createDirectories(folder().toPath());
            collect(staging, MANIFESTS.keySet());
            // Paths are stored relative to the staging folder. tar's output and errors are merged
            // and discarded, so no unread pipe can stall it.
            Process tar = new ProcessBuilder("tar", "czf", part.getAbsolutePath(), "-C", staging.getAbsolutePath(), ".")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                if (tar.waitFor() != 0) {
                    throw new IOException("tar failed with status " + tar.exitValue());
                }
            } finally {
                // This does nothing once waitFor returns. When waitFor is interrupted it kills
                // tar, and the finally below removes the .part file.
                tar.destroyForcibly();
            }
            // Both files are in the same folder, so this is a rename: a file under the final name
            // is one tar finished.
            Files.move(part.toPath(), bundle.toPath(), StandardCopyOption.ATOMIC_MOVE);
            logger.info("Support bundle written: " + bundle);
        } finally {
            // After the move the .part file is gone and this returns false. After a failure it
            // removes the partial archive.
            part.delete();
            FileUtils.deleteFile(staging);
        }
    }

    /**
     * The bundle of that id, single-node or compound, or -1 for the newest one; null when there is
     * none.
     */
    public File getSupportBundle(long id) {
        // A missing folder gives null, which counts as no bundle.
        File[] files = folder().listFiles((dir, name) -> name.endsWith(".tar.gz"));
        if (files == null || files.length == 0) {
            return null;
        }
        if (id == -1) {
            return Collections.max(Arrays.asList(files), Comparator.comparingLong(File::lastModified));
        }
        // Ids are epoch seconds, hence the times 1000. The stamp uses the JVM's default time zone
        // and must be followed by a dot in the name.
        String compoundDate = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date(id * 1000)) + ".";
        for (File file : files) {
            String name = file.getName();
            // A single-node bundle must match its full name. Any other name counts as compound
            // when it lacks that prefix and holds the stamp.
            if (name.equals("support-bundle-" + id + ".tar.gz")
                    || !name.startsWith("support-bundle-") && name.contains(compoundDate)) {
                return file;
            }
        }
        return null;
    }

    public boolean deleteSupportBundle(long id) {
        File bundle = getSupportBundle(id);
        // False both when nothing matches and when the delete fails; -1 deletes the newest bundle.
        return bundle != null && bundle.delete();
    }

    /** Copies what the manifests name into the folder. */
    static void collect(File dir, Collection<String> manifests) throws IOException {
        if (manifests.contains("logs")) {
            File logs = new File(FileManager.getUnsafeLocationInApplication("logs"));
            File[] files = logs.listFiles(File::isFile);
            Files.createDirectories(new File(dir, "logs").toPath());
            // A missing logs folder gives null and leaves an empty logs subfolder. Only top-level
            // files are copied.
            for (File log : files == null ? new File[0] : files) {
                Files.copy(log.toPath(), new File(dir, "logs/" + log.getName()).toPath());
            }
        }
        if (manifests.contains("config")) {
            String xml;
            try {
                xml = ConfigWriter.generateConfigXml(Collections.emptyList(), null, true);
            } catch (Exception e) {
                // The bundle still gets a config.xml, holding the error text instead.
                xml = "Unable to write the configuration: " + e;
            }
            Files.write(new File(dir, "config.xml").toPath(),
                xml.replaceAll("<password>[^<]*</password>", "<password>****</password>").getBytes(StandardCharsets.UTF_8));
        }
        if (manifests.contains("system")) {
            Runtime runtime = Runtime.getRuntime();
            // getLocalHost can throw UnknownHostException, an IOException that fails the whole
            // bundle.
            String facts = "time: " + new Date() + "\nhost: " + InetAddress.getLocalHost().getHostName()
                + "\nos: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + "\njava: " + System.getProperty("java.version") + "\npid: " + ProcessHandle.current().pid()
                + "\nuptime ms: " + ManagementFactory.getRuntimeMXBean().getUptime()
                + "\nprocessors: " + runtime.availableProcessors() + "\nmemory used/max: "
                + (runtime.totalMemory() - runtime.freeMemory()) + "/" + runtime.maxMemory()
                + "\ndata folder free bytes: " + new File(IInstallationNames.SUPPORT_BUNDLE_LOCATION).getParentFile()
                .getUsableSpace() + "\n";
            Files.write(new File(dir, "system.txt").toPath(), facts.getBytes(StandardCharsets.UTF_8));
        }
    }
}
