/*
 * Exports and imports configuration over HTTP for callers with edit access to the cluster
 * permission. Export asks the provider for the configuration, turns it into JSON and packs it as
 * one entry in a gzip-compressed tar archive built in memory, which becomes the response body.
 * Import branches on the Content-Type header: an octet-stream body goes to the provider as a file,
 * a JSON body is parsed into a request and applied for the calling user, and any other type gets
 * an error response.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.config.data.ConfigDataProvider;
import com.vmware.loginsight.api.providers.config.data.ConfigDataRequest;
import com.vmware.loginsight.api.providers.config.data.ConfigDataResponse;
import com.vmware.loginsight.rbac.Capability;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * The raw body parser keeps the upload available as bytes, so the octet-stream branch of
 * importConfig can reach it through asRaw().asFile().
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Deprecated
public class ConfigDataController extends APIController {
    private static final ConfigDataProvider provider = ConfigDataProvider.getInstance();
    private static final String CONFIG_FILE = "config_data.json";
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public CompletionStage<Result> exportConfig(Http.Request request) throws ApiProvidersException {
        // With no executor given, supplyAsync runs on the common ForkJoin pool; checked exceptions
        // are wrapped in CompletionException so the returned stage completes exceptionally instead
        // of throwing.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonNode configExportJson = jsonMapper.valueToTree(provider.exportConfig());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                TarArchiveOutputStream tarArchiveOutputStream = new TarArchiveOutputStream(new GzipCompressorOutputStream(outputStream));
                // getBytes() uses the platform default charset, and the entry size below is taken
                // from this byte array, so the tar header matches exactly what is written.
                byte[] configExportBytes = configExportJson.toString().getBytes();
                TarArchiveEntry entry = new TarArchiveEntry(CONFIG_FILE);
                // The size must be set before putArchiveEntry, because tar writes it into the
                // entry header and closeArchiveEntry rejects an entry holding fewer bytes than
                // declared.
                entry.setSize(configExportBytes.length);
                tarArchiveOutputStream.putArchiveEntry(entry);
                tarArchiveOutputStream.write(configExportBytes);
                tarArchiveOutputStream.closeArchiveEntry();
                // Closing writes the tar trailer and the gzip footer into the buffer; reading the
                // buffer before this would return a truncated archive.
                tarArchiveOutputStream.close();
                return ok(outputStream.toByteArray());
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result importConfig(Http.Request request) throws ApiProvidersException {
        // A missing header becomes an empty string, which matches neither prefix and falls through
        // to the error branch.
        String header = request.header("Content-Type").orElse("");
        // A prefix match accepts types that carry parameters, such as "application/json;
        // charset=UTF-8".
        if (header.startsWith("application/octet-stream")) {
            provider.storeConfigFile(request.body().asRaw().asFile());
            return ok("Successfully uploaded configuration file.");
        } else if (header.startsWith("application/json")) {
            ConfigDataRequest configDataRequest = parseBody(request, ConfigDataRequest.class);
            ConfigDataResponse response = provider.importConfig(configDataRequest, getUser(request));
            // A partial success is still returned with the same body, but with status 202 instead
            // of 200.
            if (response.getPartialSuccess()) {
                return status(Http.Status.ACCEPTED, response);
            }
            return ok(response);
        } else {
            return internalServerError(DEFAULT_JSON_FAILURE);
        }
    }
}
