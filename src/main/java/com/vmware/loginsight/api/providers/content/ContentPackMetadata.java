package com.vmware.loginsight.api.providers.content;

/**
 * An installed content pack in a list: what identifies it, without its content.
 */
public class ContentPackMetadata {
    public String name;
    public String namespace;
    public String version;
    public String contentVersion;
    public String author;
    public String url;
}
