// Stand-in for the product's outside Cassandra library, which drives the local database's tools:
// here the database's tables are folders of SSTable files under the data folder (cassandra/data/
// <keyspace>/<table>), a snapshot is a copy of a table's files in its snapshots/<id> folder, and a
// bulk load copies the files of a <keyspace>/<table> folder into the table.
package com.vmware.loginsight.cassandra;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CassandraUtil {
    /** The version the database was installed with, until it is upgraded. */
    private static final String INSTALLED_VERSION = "3.11.2";
    private static final CassandraUtil instance = new CassandraUtil();

    private final File root = new File(FileManager.getUnsafeLocationInApplication("cassandra"));

    public static CassandraUtil instance() {
        return instance;
    }

    private File root() throws InvalidInstallationRootDirException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new InvalidInstallationRootDirException("The database folder " + root + " can't be used");
        }
        return root;
    }

    private File tableDirectory(String keyspace, String table) throws InvalidInstallationRootDirException {
        return new File(new File(new File(root(), "data"), keyspace), table);
    }

    public void createSnapshot(String snapshotId, String keyspace, String table)
            throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        File tableDir = tableDirectory(keyspace, table);
        if (!tableDir.isDirectory()) {
            throw new ProcessExecutionFailure("snapshot failed: unknown table " + keyspace + "." + table);
        }
        copyFiles(tableDir, getSnapshotDirectory(snapshotId, keyspace, table));
    }

    public File getSnapshotDirectory(String snapshotId, String keyspace, String table) throws InvalidInstallationRootDirException {
        return new File(new File(tableDirectory(keyspace, table), "snapshots"), snapshotId);
    }

    /** Removes the snapshot from every table of the keyspace. */
    public void clearSnapshot(String snapshotId, String keyspace) throws InvalidInstallationRootDirException {
        File[] tables = new File(new File(root(), "data"), keyspace).listFiles(File::isDirectory);
        for (File tableDir : tables == null ? new File[0] : tables) {
            FileUtils.deleteFile(new File(new File(tableDir, "snapshots"), snapshotId));
        }
    }

    /**
     * Streams the SSTables of sourcePath, a folder named <keyspace>/<table>, into the database at
     * host. The only database there is is this node's, so any other host is out of reach.
     */
    public void loadSSTables(String sourcePath, String host)
            throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        if (!NetUtils.LOCALHOST.equals(host) && !NetUtils.containsIp(host)) {
            throw new ProcessExecutionFailure("bulk load failed: no database at " + host);
        }
        File source = new File(sourcePath);
        if (!source.isDirectory() || source.getParentFile() == null) {
            throw new ProcessExecutionFailure("bulk load failed: " + sourcePath + " is not a <keyspace>/<table> folder");
        }
        copyFiles(source, tableDirectory(source.getParentFile().getName(), source.getName()));
    }

    public String getCassandraVersion() throws IOException, InvalidInstallationRootDirException, ProcessExecutionFailure {
        File versionFile = new File(root(), "VERSION");
        return versionFile.isFile() ? FileUtils.getFileAsString(versionFile).trim() : INSTALLED_VERSION;
    }

    /** Records the version the database now runs. */
    public void setCassandraVersion(String version) throws IOException, InvalidInstallationRootDirException {
        Files.write(new File(root(), "VERSION").toPath(), version.getBytes(StandardCharsets.UTF_8));
    }

    /** The files (not folders) of from, into to. */
    private static void copyFiles(File from, File to) throws IOException {
        Files.createDirectories(to.toPath());
        File[] files = from.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
