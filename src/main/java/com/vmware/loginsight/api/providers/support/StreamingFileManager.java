package com.vmware.loginsight.api.providers.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VM support bundles being streamed, by name, so a client can stop one by the file name it got.
 */
public class StreamingFileManager {
    private static final StreamingFileManager instance = new StreamingFileManager();

    private final Map<String, StreamingFileContext> streams = new ConcurrentHashMap<>();

    public static StreamingFileManager getInstance() {
        return instance;
    }

    public void startStream(StreamingFileContext context) {
        streams.put(context.getName(), context);
        context.start(() -> streams.remove(context.getName()));
    }

    /** False when no stream has that name (it never ran, or it is over). */
    public boolean stopStream(String bundleName) {
        StreamingFileContext context = streams.remove(bundleName);
        if (context == null) {
            return false;
        }
        context.stop();
        return true;
    }
}
