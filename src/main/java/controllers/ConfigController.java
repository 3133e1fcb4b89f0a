/*
 * Handles internal configuration. It pushes an XML configuration blob to the daemon over Thrift,
 * optionally after checking it against the bundled XSD, and it renders the current configuration
 * as XML. It also offers tar-based export and import through the config transfer service. Set
 * requests reply with one of two prebuilt JSON bodies, chosen by whether the daemon reports that a
 * restart is needed. Export streams a gzipped tar, produced on a separate thread, through a pipe,
 * and import extracts a tar archive into a temporary directory that is removed afterwards.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.config.ImportConfigRequest;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.environment.InvalidApplicationDirException;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.transfer.ConfigTransferService;
import com.vmware.loginsight.config.transfer.ImportExportException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.xml.sax.SAXException;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class ConfigController extends APIController {

    private static final Logger logger = CustomLogger.getLogger(ConfigController.class);
    private static final String CONFIG_BLOB_FIELD = "configBlob";
    /**
     * Parser feature that makes the schema factory reject any document containing a DOCTYPE
     * declaration.
     */
    private static final String XML_DTD_DISABLE = "http://apache.org/xml/features/disallow-doctype-decl";

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result setConfig(Http.Request request, boolean validate) throws ApiProvidersException {
        DaemonCommands.Iface  stub;
        try {
            JsonNode configNode = parseBody(request, JsonNode.class);
            // A body lacking the configBlob field is answered with 400.
            if (!configNode.has(CONFIG_BLOB_FIELD)) {
                return badRequest(DEFAULT_JSON_FAILURE);
            }
            String configBlob = configNode.get(CONFIG_BLOB_FIELD).asText();
            // Schema validation runs only when the validate flag is true; otherwise the blob goes
            // to the daemon as given.
            if(validate && !validateConfig(configBlob)) {
                return badRequest(DEFAULT_JSON_FAILURE);
            }

            SetConfigRequest configRequest = new SetConfigRequest().setConfigBlob(configBlob).setConfigGeneration(-42);

            // A client stub for the daemon service is looked up on each call.
            stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "setConfig");
            SetConfigResult result = stub.setConfig(configRequest);

            // A daemon-reported error is logged and turned into a 500; the audit entry is written
            // only on success.
            if (result.isSetError()) {
                logger.error(result.error);
                return internalServerError(DEFAULT_JSON_FAILURE);
            } else {
                new AuditLogger().logAudit("Changed internal configuration", getUser(request));
                // Picks the prebuilt body whose restartRequired flag matches the daemon result.
                return ok(result.isRestartRequired() ? SET_CONFIG_SUCCESS_RESTART : SET_CONFIG_SUCCESS_NORESTART);
            }
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            return badRequest(DEFAULT_JSON_FAILURE);
        } catch (TException e) {
            logger.error(e.getMessage());
            return internalServerError(DEFAULT_JSON_FAILURE);
        }
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result getConfig(boolean defaults) throws ApiProvidersException {
        try {
            ConfigReader.ConfigSections sections = new ConfigReader.ConfigSections();
            // Every configuration section is requested except the one whose class is
            // LICacheConfig.
            for (ConfigurationName cn : ConfigurationName.values()) {
                if (cn.getConfigClass().equals(LICacheConfig.class)) {
                    continue;
                }
                sections.add(cn.getConfigClass());
            }

            List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(sections);
            // The defaults flag is passed to the XML writer; any failure while reading or writing
            // yields a logged 500.
            return ok(ConfigWriter.generateUserConfigXml(handlers, defaults));
        } catch (Exception e) {
            logger.error("Failed to load config", e);
            return internalServerError(DEFAULT_JSON_FAILURE);
        }
    }

    protected static boolean validateConfig(String configBlob) {
        // An empty blob fails at once without loading the schema.
        if (StringUtils.empty(configBlob)) {
            return false;
        }
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Source xmlSource = new StreamSource(new StringReader(configBlob));
        try {
            // The DOCTYPE ban is set before newSchema so it is in force when the XSD is loaded.
            schemaFactory.setFeature(XML_DTD_DISABLE, true);
            File xsd = FileManager.getFileInApplication(IInstallationNames.DEFAULT_CONFIG_XSD);
            Schema schema = schemaFactory.newSchema(xsd);
            Validator validator = schema.newValidator();
            // Block external DTDs and entities in the validated document
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.validate(xmlSource);
        } catch (FileNotFoundException | InvalidApplicationDirException e) {
            logger.error("Failed to load the corresponding XSD file.", e);
            return false;
        } catch (SAXException | IOException e) {
            logger.error("Config validation failed.", e);
            return false;
        }
        return true;
    }

    @Deprecated
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result exportConfig() throws IOException {
        // The pipe's read end becomes the response body while a background thread writes the
        // gzipped tar into its write end.
        PipedInputStream pipedInputStream = new PipedInputStream();
        final TarArchiveOutputStream tarArchiveOutputStream = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new PipedOutputStream(pipedInputStream)));

        Thread export = new Thread("export") {
            public void run() {
                try {
                    ConfigTransferService.getInstance().exportConfig(tarArchiveOutputStream);
                } catch (ImportExportException e) {
                    logger.error("Export failed", e);
                } finally {
                    try {
                        // Closing the tar stream also closes the gzip and pipe streams beneath it,
                        // which marks the end of data for the reader; it runs in finally so this
                        // happens even after a failed export.
                        tarArchiveOutputStream.close();
                    } catch (IOException e) {
                        logger.error("Failed to close tar stream", e);
                    }
                }
            }
        };

        // The writer thread is started before returning so the response reader has a producer;
        // export errors are only logged, and the response ends where the stream was closed.
        export.start();

        return ok(pipedInputStream);
    }

    @Deprecated
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public CompletionStage<Result> importConfig(Http.Request request) {

        // Work runs off the request thread through supplyAsync with no executor, which uses the
        // common fork-join pool; the returned stage completes with 200 or exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            File extracted = null;
            try {
                ImportConfigRequest importConfigRequest = parseBody(request, ImportConfigRequest.class);
                // The archive is read from a path given in the request body, not from uploaded
                // bytes.
                File source = new File(importConfigRequest.sourcePath);
                extracted = FileUtils.createTempDirectory("import");

                // The archive is unpacked by the tar command into a new temporary directory, which
                // the import service then reads.
                ProcessExecutor.executeCommand(MaskedCommand.fromList(new String[]{"tar", "-C", extracted.getAbsolutePath(), "-xzf",
                        source.getAbsolutePath()}));

                ConfigTransferService.getInstance().importConfig(extracted);

            } catch (ImportExportException e) {
                logger.error("Import failed", e);
                // Import failures are rewrapped as an internal-error ApiProvidersException inside
                // the CompletionException; any other exception is wrapped as is.
                throw new CompletionException(new ApiProvidersException(
                        ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage()));
            } catch (Exception e) {
                logger.error("Import failed", e);
                throw new CompletionException(e);
            } finally {
                // The temporary directory is deleted whether or not the import succeeded, but only
                // if it was created before any failure.
                if (extracted != null) {
                    FileUtils.deleteFile(extracted);
                }
            }
            return ok();
        });
    }

    private static JsonNode SET_CONFIG_SUCCESS_RESTART;
    private static JsonNode SET_CONFIG_SUCCESS_NORESTART;

    static {
        // Runs once at class load and builds the two replies
        // {"success":true,"restartRequired":true} and the same with false, which setConfig
        // returns.
        String success = "success", restartRequired = "restartRequired";
        ObjectNode jsonRestart = JsonUtils.newObject();
        jsonRestart.put(success, true);
        jsonRestart.put(restartRequired, true);
        SET_CONFIG_SUCCESS_RESTART = jsonRestart;
        ObjectNode jsonNoRestart = JsonUtils.newObject();
        jsonNoRestart.put(success, true);
        jsonNoRestart.put(restartRequired, false);
        SET_CONFIG_SUCCESS_NORESTART = jsonNoRestart;
    }
}
