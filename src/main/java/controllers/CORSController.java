/*
 * Answers CORS preflight requests with 200 and echoes the browser's requested headers and method
 * back as allowed; a missing request header gives an empty value.
 */
package controllers;

import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class CORSController extends Controller
{
    public Result preflight(Http.Request request, String path)
    {
        return ok()
            .withHeader("ACCESS-CONTROL-ALLOW-HEADERS",
                request.header("ACCESS-CONTROL-REQUEST-HEADERS").orElse(""))
            .withHeader("ACCESS-CONTROL-ALLOW-METHODS",
                request.header("ACCESS-CONTROL-REQUEST-METHOD").orElse(""));
    }
}
