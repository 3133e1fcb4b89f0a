package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

/** Hands the content packs' fields to the search engine, so that queries can use them. */
public class ContentPackFieldUpdater extends TimerTask {
    private static final Logger logger = CustomLogger.getLogger(ContentPackFieldUpdater.class);
    private final ContentPackFieldProvider provider;

    public ContentPackFieldUpdater(ContentPackFieldProvider provider) {
        this.provider = provider;
    }

    /** Never throws: an exception would end the timer's thread and every later update. */
    @Override
    public void run() {
        try {
            EventStore.getInstance().setExtractedFields(provider.getFields());
        } catch (Exception e) {
            logger.warn("Unable to update the content pack fields: " + e.getMessage());
        }
    }
}
