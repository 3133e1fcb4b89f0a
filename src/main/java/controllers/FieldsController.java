package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.fields.Field;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.web.search.FieldAutocompleteHelper;

import java.util.List;
import java.util.stream.Collectors;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * @api {get} /fields Fields APIs
 * @apiGroup Fields
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class FieldsController extends APIController {


    /**
     * @api {get} /fields Query available field names for querying
     * @apiName ListFields
     * @apiGroup Fields
     * @apiDescription Retrieves a list of fields you can use to query logs
     *
     * @apiPermission Authentication
     * 
     * @apiSuccess {Object[]} body &nbsp; A JSON array containing all available field objects 
     * 
     *
     *      
     * @apiSuccess {String} body.[].name &nbsp; Name of the field
     * @apiSuccess {String} body.[].builtin &nbsp; Indicates whether it's a builtin field
     *
     * @apiSuccessExample {json} Success Response:
     *     HTTP/1.1 200 OK
     *     [
     *         {
     *             "name": "appname",
     *             "builtin": true
     *         },
     *         {
     *             "name": "bytes",
     *             "builtin": true
     *         }
     *     ]
     * 
     */
    @Authentication.Authenticated(wantUser = true)
    public Result list(Http.Request request) throws CassandraException {
        // The user decides which user-defined and shared fields are returned.
        final User user = User.fromRBACUser(getUser(request));

        // Get the user-defined and shared fields.
        // Turn them into com.vmware.loginsight.api.providers.fields.Field objects.
        List<Field> userAndSharedFields = FieldAutocompleteHelper.getUserAndSharedFields(user).stream().map(field -> {
            // false marks these as not builtin. Static and alias fields below are built with true.
            return new Field(field, false);
        }).collect(Collectors.toList());

        // Do the same for the static and alias fields as well. This makes collating easy.
        List<Field> staticFields = FieldAutocompleteHelper.getStaticFields(null).stream().map(field -> {
            return new Field(field, true);
        }).collect(Collectors.toList());

        List<Field> aliasFields = FieldAutocompleteHelper.getAllAliasFields().stream().map(field -> {
            return new Field(field, true);
        }).collect(Collectors.toList());

        // Collate all the static and alias fields and sort them.
        List<Field> allStaticFields = CollectionUtils.collate(staticFields, aliasFields, Field::compareTo, Integer.MAX_VALUE);

        // Collate all the static and alias fields along with the user-defined and shared fields,
        // and sort them too.
        List<Field> allFields = CollectionUtils.collate(userAndSharedFields, allStaticFields, Field::compareTo,
                Integer.MAX_VALUE);


        // Speed up request to UI by caching.
        String requestEtag = request.header("If-None-Match").orElse("");
        // The ETag is the list's hashCode as eight upper-case hex digits in quotes. For example,
        // 255 becomes "000000FF" and -1 becomes "FFFFFFFF". It changes whenever any Field's
        // hashCode or the list order changes.
        String responseEtag = String.format("\"%08X\"", allFields.hashCode());
        Result result;
        // This is an exact string match. A weak W/ tag or a list of tags never matches, and a
        // missing header becomes "", so those requests get the full 200.
        if(responseEtag.equals(requestEtag)) {
            // Etag says not modified
            result = status(Http.Status.NOT_MODIFIED, "Not modified");
        } else {
            result = ok(allFields);
        }
        // private keeps shared caches from storing the list. no-cache with max-age=0 makes clients
        // revalidate every time, which reaches the ETag check above.
        return result
                .withHeader("Cache-Control","private, no-cache, max-age=0")
                .withHeader("ETag", responseEtag);
    }


}
