// Stand-in for the product's JSON helpers' checked exception: a value could not be turned into JSON.
package com.vmware.loginsight.commons.json;

public class JsonParsingException extends Exception {
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
