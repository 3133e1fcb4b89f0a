package com.vmware.loginsight.api;

import play.mvc.Http;

public class RequestUtils {
    public static byte[] getRawBody(Http.Request request)
    {
        Http.RawBuffer rawBuffer = request.body().asRaw();
        // Copies the whole buffered raw body into a new array of its reported size.
        byte[] body = rawBuffer.asBytes(rawBuffer.size().intValue()).toArray();
        return body;
    }
}
