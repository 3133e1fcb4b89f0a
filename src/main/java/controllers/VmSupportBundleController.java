/*
 * Lets callers with VIEW on CLUSTER list VM support manifests, start streaming a support bundle
 * and cancel a running stream by its file name. Starting a stream is asynchronous: the action
 * hands a new CompletableFuture, the validated request and the calling user to
 * StreamingFileManager, and Play answers once that future is completed by the streaming side.
 * Cancelling maps the downloaded archive name back to the bundle name the manager tracks.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.support.StreamBundleRequest;
import com.vmware.loginsight.api.providers.support.StreamingFileContext;
import com.vmware.loginsight.api.providers.support.StreamingFileManager;
import com.vmware.loginsight.api.providers.support.SupportBundleProvider;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.VIEW)
public class VmSupportBundleController extends APIController {
    private static final Logger logger = CustomLogger.getLogger(VmSupportBundleController.class);

    public Result getManifests() throws ApiProvidersException {
        return ok(SupportBundleProvider.getInstance().getVMSupportManifests());
    }

    public CompletableFuture<Result> newBundleStream(Http.Request request) throws ApiProvidersException {
        StreamBundleRequest bundleRequest = parseDefaultBody(request, StreamBundleRequest.class);
        ValidationErrors vErrors = bundleRequest.getValidationErrors();
        // Invalid fields end the request with 400 and a FIELD_ERROR listing them, before any
        // stream is started.
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
                    "Some fields have incorrect values");
        }
        // Returned unfinished; the response is produced only when whoever holds the
        // StreamingFileContext completes it.
        CompletableFuture<Result> resultFuture = new CompletableFuture<Result>();
        logger.debug("VM-Support bundle is requested via API");
        StreamingFileManager.getInstance()
                .startStream(new StreamingFileContext(resultFuture, bundleRequest, getUser(request)));
        return resultFuture;
    }

    @LifeCycle.TechPreview
    public Result cancelBundleStream(String filename) throws ApiProvidersException {
        String bundleName = filename;
        // Strip the archive extension to get the stream's bundle name
        if (StringUtils.notEmpty(filename) && filename.toLowerCase().endsWith(".tgz")) {
            bundleName = filename.substring(0, filename.length() - 4);
        }
        // Both suffix checks look at the original filename, so "bundle.tgz" and "bundle.tar.gz"
        // both become "bundle", and any other name is passed through unchanged.
        if (StringUtils.notEmpty(filename) && filename.toLowerCase().endsWith(".tar.gz")) {
            bundleName = filename.substring(0, filename.length() - 7);
        }
        // Rejects null or empty input and a name that was only an extension, such as ".tgz", which
        // strips to "".
        if (StringUtils.empty(bundleName)) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Bundle file-name chould not be empty. " +
                    "Use the Content-disposition header's filename from POST appliance/vm-support-bundles response.");
        }
        boolean success = StreamingFileManager.getInstance().stopStream(bundleName);
        // A false result from stopStream, meaning no stream matched that name, becomes 404.
        return success ? ok() : notFound();
    }
}
