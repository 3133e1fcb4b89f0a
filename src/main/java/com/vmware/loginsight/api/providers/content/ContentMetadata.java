package com.vmware.loginsight.api.providers.content;

/**
 * One item of content in a list: a dashboard, bookmarked query or extracted field, with the
 * namespace of the pack it comes from when it comes from one.
 */
public class ContentMetadata {
    public String id;
    public String name;
    public String namespace;

    public ContentMetadata(String id, String name, String namespace) {
        this.id = id;
        this.name = name;
        this.namespace = namespace;
    }
}
