/*
 * Internal endpoints for moving Cassandra table data and reading or setting the node's Cassandra
 * version. getSSTables snapshots a table and streams the snapshot files as a gzipped tar. A
 * background thread fills a pipe while the response reads from it, then clears the snapshot.
 * loadSSTables and setVersion run their slow work on the common async pool and complete the
 * returned stage with 200 or an exception. A table name may carry a keyspace prefix; otherwise
 * parseTable supplies the configured default keyspace.
 */
package controllers;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.CassandraVersionRequestResponse;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.LoadSSTableRequest;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.upgrade.UpgradeService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class CassandraController extends APIController
{
    private static final Logger logger = CustomLogger.getLogger(CassandraController.class);

    /**
     * Splits on the first dot only. For example, "ks.a.b" gives keyspace ks and table a.b, while
     * "events" gets the configured default keyspace, or logdb if the config is missing, in which
     * case the error is logged.
     */
    protected static Pair<String, String> parseTable(String keyspaceTable)
    {
        String[] tableComponents = keyspaceTable.split("\\.", 2);
        if (tableComponents.length > 1)
        {
            return new Pair<>(tableComponents[0], tableComponents[1]);
        }
        else
        {
            String defaultKeyspace = "logdb";
            try
            {
                CassandraConfig cassandraConfig = APIConfigManager.getInstance().getConfiguration(CassandraConfig.class);
                defaultKeyspace = cassandraConfig.getDefaultKeyspace().getKeyspace();
            }
            catch (MissingConfigurationException e)
            {
                logger.error("Failed to read cassandra config", e);
            }

            return new Pair<>(defaultKeyspace, tableComponents[0]);
        }
    }

    /**
     * Chooses the host passed to the SSTable loader. A non-distributed virtual appliance uses this
     * host's IP. Other setups use the host of this machine's daemon from the distributed config,
     * passing NetUtils.LOCALHOST to getHost. A config error of either kind falls back to this
     * host's IP.
     */
    private static String getImportHost()
    {
        String host = null;
        try
        {
            DistributedConfig distributedConfig = APIConfigManager.getInstance().getConfiguration(DistributedConfig.class);
            if (!distributedConfig.getIsDistributedMode() && VirtualApplianceUtils.isVirtualAppliance())
            {
                host = NetUtils.getIPForCurrentHost();
            }
            else
            {
                DaemonInfo localDaemon = distributedConfig.getDaemonForCurrentHost();
                host = localDaemon.getHost(NetUtils.LOCALHOST);
            }
        }
        catch(DistributedConfigException | MissingConfigurationException e)
        {
            host = NetUtils.getIPForCurrentHost();
        }

        return host;
    }

    /**
     * Walks the file tree depth first. Each entry path is the parent prefix, a file separator and
     * the file name. A call with an empty name stores the file under its bare name, so directory d
     * holding file f becomes d/f where the separator is a slash. Only regular files get entries,
     * so an empty directory adds nothing.
     */
    private static void addFileToTarOutputStream(TarArchiveOutputStream tarArchiveOutputStream, String name, File file)
        throws IOException
    {
        String archiveEntry = StringUtils.empty(name) ? file.getName() : name + File.separator + file.getName();
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                addFileToTarOutputStream(tarArchiveOutputStream, archiveEntry, child);
            }
        }
        else
        {
            // The entry's size comes from the file when it is created, so the whole file must be
            // copied before closeArchiveEntry is called.
            tarArchiveOutputStream.putArchiveEntry(tarArchiveOutputStream.createArchiveEntry(file, archiveEntry));
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file)))
            {
                IOUtils.copy(input, tarArchiveOutputStream);
            }
            tarArchiveOutputStream.closeArchiveEntry();
        }
    }

    /**
     * Returns a gzipped tar of a fresh snapshot of the table. The 200 is returned while the
     * background thread is still writing, so errors after this point are only logged.
     */
    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public Result getSSTables(String table)
        throws ApiProvidersException
    {
        Pair<String, String> keyspaceTable = parseTable(table);

        // A random UUID names the snapshot, so concurrent requests for the same table do not share
        // a snapshot directory.
        String snapshotId = UUID.randomUUID().toString();
        try
        {
            CassandraUtil.instance().createSnapshot(snapshotId, keyspaceTable.getFirst(), keyspaceTable.getSecond());
        }
        catch (InvalidInstallationRootDirException | IOException | ProcessExecutionFailure e)
        {
            logger.error("Failed to create snapshot", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }

        // The reading end of the pipe becomes the response body, and the writer thread below fills
        // the other end.
        PipedInputStream result = new PipedInputStream();

        final TarArchiveOutputStream tarOutputStream;
        try
        {
            // Tar entries are gzipped and then written into the pipe, so closing the tar stream
            // finishes the gzip data and closes the pipe.
            tarOutputStream = new TarArchiveOutputStream(new GZIPOutputStream(new PipedOutputStream(result)));
        }
        catch (IOException e)
        {
            logger.error("Error creating tar output stream", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        // Write the snapshot archive into the pipe on a separate thread while the response reads from it
        new Thread(() -> {
            long start = System.currentTimeMillis();
            try
            {
                logger.info(String.format("Streaming SSTables from %s.%s", keyspaceTable.getFirst(), keyspaceTable.getSecond()));
                // Only the contents of the snapshot directory are archived, and each top-level
                // file or directory sits at the archive root.
                for (File file : CassandraUtil.instance().getSnapshotDirectory(snapshotId, keyspaceTable.getFirst(), keyspaceTable.getSecond())
                    .listFiles())
                {
                    addFileToTarOutputStream(tarOutputStream, null, file);
                }
                logger.info(String.format("Streamed SSTables from %s.%s in %d ms", keyspaceTable.getFirst(), keyspaceTable.getSecond(), System.currentTimeMillis() - start));
            }
            catch (Exception e)
            {
                logger.error("Error creating snapshot archive", e);
            }
            finally
            {
                try
                {
                    // Closing in finally ends the pipe even after a failure, so the reader reaches
                    // end of data.
                    tarOutputStream.close();
                }
                catch (IOException e)
                {
                    logger.error("Error closing tar output stream", e);
                }
                try
                {
                    // The snapshot is cleared by id and keyspace after the archive is written,
                    // whether writing succeeded or not.
                    CassandraUtil.instance().clearSnapshot(snapshotId, keyspaceTable.getFirst());
                }
                catch (Exception e)
                {
                    logger.error("Error clearing snapshot", e);
                }
            }
        }).start();
        return ok(result).as("application/tar+gzip");
    }

    /**
     * The body is parsed before going async, so a malformed body fails the request at once. The
     * load itself runs on the common pool, and any failure completes the stage exceptionally
     * through CompletionException.
     */
    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public CompletionStage<Result> loadSSTables(Http.Request request, String table)
        throws ApiProvidersException
    {
        Pair<String, String> keyspaceTable = parseTable(table);
        final LoadSSTableRequest loadSSTableRequest = parseBody(request, LoadSSTableRequest.class);

        return CompletableFuture.supplyAsync(() -> {
            try
            {
                long start = System.currentTimeMillis();
                logger.info(String.format("Loading sstables for %s.%s from %s", keyspaceTable.getFirst(), keyspaceTable.getSecond(), loadSSTableRequest.sourcePath));
                // Loads from the source path in the request into the host chosen by getImportHost.
                CassandraUtil.instance().loadSSTables(loadSSTableRequest.sourcePath, getImportHost());
                logger.info(String.format("Loaded sstables for %s.%s from %s in %d ms", keyspaceTable.getFirst(), keyspaceTable.getSecond(), loadSSTableRequest.sourcePath, System.currentTimeMillis() - start));
                return ok();
            }
            catch (Exception e)
            {
                throw new CompletionException(e);
            }
        });
    }

    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public CompletionStage<Result> setVersion(Http.Request request)
        throws ApiProvidersException
    {
        final CassandraVersionRequestResponse versionRequestResponse = parseBody(request, CassandraVersionRequestResponse.class);

        // Validate the version string
        if (!"3.11.11".equals(versionRequestResponse.version))
        {
            // Any version other than the one exact string accepted above is refused with 400
            // before the upgrade starts.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Invalid Cassandra version.");
        }

        // The version in the body only gates the call; upgradeLocalCassandraVersion takes no
        // argument and runs asynchronously.
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                UpgradeService.getInstance().upgradeLocalCassandraVersion();
            }
            catch (Exception e)
            {
                throw new CompletionException(e);
            }
            return ok();
        });
    }

    /**
     * Returns the version CassandraUtil reads from the local install, wrapped in the same type
     * that setVersion accepts. A read failure becomes a 500 carrying the exception message.
     */
    @Authentication.Restriction(permission = "INTERNAL", access = Capability.Access.NONE)
    public Result getVersion()
    throws ApiProvidersException
    {
        try
        {
            return ok(new CassandraVersionRequestResponse(CassandraUtil.instance().getCassandraVersion()));
        }
        catch (IOException | InvalidInstallationRootDirException | ProcessExecutionFailure e)
        {
            logger.error("Failed to read Cassandra version", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }
}
