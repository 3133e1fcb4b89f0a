/*
 * Copies a Play request's whole raw body into a byte array of the buffer's size.
 */
package com.vmware.loginsight.api;

import play.mvc.Http;

public class RequestUtils {
    public static byte[] getRawBody(Http.Request request)
    {
        Http.RawBuffer rawBuffer = request.body().asRaw();
        return rawBuffer.asBytes(rawBuffer.size().intValue()).toArray();
    }
}
