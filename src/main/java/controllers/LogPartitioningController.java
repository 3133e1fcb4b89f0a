/*
 * Serves the REST endpoints that manage data partitions through one shared
 * LogPartitioningProvider: listing, reading a partition's config or its status, adding, editing,
 * deleting, and test-running an archive setting. Add and edit parse the raw body into a
 * LogPartitioningRequestResponse and pass it to the provider with the user. They then build a
 * plain-text reply and append any info and warning text the provider returns. VIEW covers the
 * reads, and every write also needs EDIT on PARTITIONS.
 */
package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.partitioning.LogPartitioningConfigResponse;
import com.vmware.loginsight.api.providers.partitioning.LogPartitioningProvider;
import com.vmware.loginsight.api.providers.partitioning.LogPartitioningRequestResponse;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction( //
                            permission = "PARTITIONS", //
                            access = Capability.Access.VIEW //
)
public class LogPartitioningController extends APIController {

    /**
     * A single provider instance, taken once when the class loads, serves all requests.
     */
    private static final LogPartitioningProvider provider = LogPartitioningProvider.getInstance();

    public Result getAll() throws ApiProvidersException {
        ObjectNode partitionsJson = JsonUtils.newObject();
        // The array goes under "partitions"; if the result of getAll() is not array-shaped,
        // Jackson throws IllegalArgumentException.
        partitionsJson.set("partitions", new ObjectMapper().convertValue(provider.getAll(), ArrayNode.class));
        return ok(partitionsJson);
    }

    public Result getConfigById(String partitionId) throws ApiProvidersException {
        return ok(provider.getConfigById(partitionId));
    }

    /**
     * Status and config are separate provider calls on the same id, so a caller wanting both makes
     * two requests.
     */
    public Result getStatusById(String partitionId) throws ApiProvidersException {
        return ok(provider.getStatusById(partitionId));
    }

    @Authentication.Restriction( //
                                permission = "PARTITIONS", //
                                access = Capability.Access.EDIT //
    )
    public Result add(Http.Request request) throws ApiProvidersException {
        LogPartitioningRequestResponse logPartitioningRequestResponse = parseBody(request,
                                                                                  LogPartitioningRequestResponse.class);
        // The base message is extended below, so it is a local variable rather than a constant.
        String responseMessage = "Successfully added the specified data partition.";
        LogPartitioningConfigResponse response = provider.add(logPartitioningRequestResponse, getUser(request));

        // Each note is added only when non-empty and starts on its own line. With info "a" and no
        // warning, the reply reads "Successfully added the specified data partition.\n Info: a".
        if (!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }
        if (!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }

        // Add answers 201, while edit below answers 200 with the same message pattern.
        return created(responseMessage);
    }

    @Authentication.Restriction( //
                                permission = "PARTITIONS", //
                                access = Capability.Access.EDIT //
    )
    public Result edit(Http.Request request) throws ApiProvidersException {
        LogPartitioningRequestResponse logPartitioningRequestResponse = parseBody(request,
                                                                                  LogPartitioningRequestResponse.class);
        String responseMessage = "Successfully updated the specified data partition.";
        // No path id is passed; the provider receives only the parsed body and the user to find
        // and change the partition.
        LogPartitioningConfigResponse response = provider.edit(logPartitioningRequestResponse, getUser(request));

        if (!response.getInfo().isEmpty()) {
            responseMessage += "\n Info: " + response.getInfo();
        }
        if (!response.getWarning().isEmpty()) {
            responseMessage += "\n Warning: " + response.getWarning();
        }

        return ok(responseMessage);
    }

    @Authentication.Restriction( //
                                permission = "PARTITIONS", //
                                access = Capability.Access.EDIT //
    )
    public Result delete(Http.Request request, String partitionId) throws ApiProvidersException {
        provider.delete(partitionId, getUser(request));
        // The reply is an empty 200 with no message, unlike the other write endpoints.
        return ok();
    }

    @Authentication.Restriction( //
                                permission = "PARTITIONS", //
                                access = Capability.Access.EDIT //
    )
    public Result testArchive(Http.Request request) throws ApiProvidersException {
        // The parsed body goes straight to the provider without the user, and whatever testArchive
        // returns becomes the 200 body.
        return ok(provider.testArchive(parseBody(request, LogPartitioningRequestResponse.class)));
    }

}
