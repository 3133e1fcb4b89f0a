/*
 * Serves agent installer packages. getInfo describes a package and gives its download path. The
 * two download methods stream the file. upload stores a new package and deleteByName removes one.
 * Lookups and storage go through the shared AgentsPackagesProvider. Both download methods end in
 * processDownload, which turns a provider SERVICE_UNAVAILABLE into a 503 with a Retry-After
 * header. Only upload and deleteByName carry an EDIT restriction.
 */
package controllers.agents;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.agent.AgentInfo;
import com.vmware.loginsight.api.providers.agent.AgentsPackagesProvider;
import com.vmware.loginsight.api.providers.agent.AgentsUpdateRequest;
import com.vmware.loginsight.api.providers.agent.AgentsUpdateResponse;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import java.io.File;

import play.libs.Files;
import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
public class AgentPackagesController extends APIController {
    private static final AgentsPackagesProvider provider = AgentsPackagesProvider.getInstance();
    /**
     * Must match the route that serves downloadByName, because getInfo builds client download
     * links from it.
     */
    private static final String AGENT_PACKAGES_FILES_PATH = "/api/v1/agent/packages/files";
    /**
     * Seconds a client is asked to wait before retrying a download that got a 503.
     */
    private static final String RETRY_AFTER_DOWNLOAD_HEADER_VALUE = "120";

    public Result getInfo(String packageType, String version, Integer osBitness) throws ApiProvidersException {
        AgentsUpdateRequest req = new AgentsUpdateRequest(packageType, version, osBitness);

        // Any validation error on the request parameters becomes a 400 FIELD_ERROR carrying the
        // field errors, and the provider is not queried.
        if (req.getValidationErrors().hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, req.getValidationErrors().getErrors(), "Wrong request paramaters.");
        }

        AgentInfo info = provider.getAgentInfo(req);
        AgentsUpdateResponse resp = new AgentsUpdateResponse(info);

        // For example, a package file named agent.rpm gives
        // "/api/v1/agent/packages/files/agent.rpm".
        String path = AGENT_PACKAGES_FILES_PATH + "/" + resp.getAgentInfo().getFileName();
        resp.setDownloadPath(path);
        return ok(resp);
    }

    public Result downloadByName(String fileName) throws ApiProvidersException {
        return processDownload(fileName);
    }

    public Result downloadByType(String packageType, Integer osBitness) throws ApiProvidersException {
        // The version is left null here, so the package is picked by type and bitness alone.
        AgentsUpdateRequest req = new AgentsUpdateRequest(packageType, null, osBitness);

        if (req.getValidationErrors().hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, req.getValidationErrors().getErrors(), "Wrong request paramaters.");
        }

        AgentInfo info = provider.getAgentInfo(req);
        // Resolves the file name first, then reuses the same download path as downloadByName.
        return processDownload(info.getFileName());
    }

    private Result processDownload(String fileName) throws ApiProvidersException {
        try {
            AgentsPackagesProvider.DownloadInputStream stream = provider.getAgentFile(fileName);
            //Content-Disposition makes the client save the download under the package file name
            return ok(stream).as("application/x-download").withHeader("Content-Disposition", "attachment; filename=" + fileName);
        } catch (ApiProvidersException ex) {
            // Only SERVICE_UNAVAILABLE is turned into a response here, with the error body as JSON
            // and a Retry-After of 120. Every other provider error is rethrown for the caller to
            // handle.
            if (ex.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.SERVICE_UNAVAILABLE) {
                return status(Http.Status.SERVICE_UNAVAILABLE, ex.getErrorBody().toJson()).withHeader("Retry-After", RETRY_AFTER_DOWNLOAD_HEADER_VALUE);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Uses the 20 MiB multipart parser instead of a default body parser.
     */
    @BodyParser.Of(AgentMultipartFormDataParser.class)
    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result upload(Http.Request request) throws ApiProvidersException {
        // Null when the body is not multipart form data. That case gets the "Corrupted agent
        // package file." error below.
        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        if (body != null) {
            // The package must be sent in a form part named "agent". Other parts are ignored.
            Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = body.getFile("agent");
            if (filePart != null) {
                Files.TemporaryFile tempFile = filePart.getRef();
                File file = tempFile.path().toFile();
                // The provider gets the client-supplied file name and the temporary file that
                // holds the uploaded bytes.
                provider.storeNewPackage(filePart.getFilename(), file);
                return ok();
            }
            // Reached when the form parses but has no "agent" file part.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Request does not contain appropriate data.");

        } else {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Corrupted agent package file.");
        }
    }

    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result deleteByName(String fileName) throws ApiProvidersException {
        provider.deletePackageByName(fileName);
        return ok();
    }
}
