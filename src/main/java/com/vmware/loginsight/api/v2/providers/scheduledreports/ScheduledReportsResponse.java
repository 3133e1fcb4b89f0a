package com.vmware.loginsight.api.v2.providers.scheduledreports;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A scheduled report. The summary holds id, name, owner, state and frequency; the details (left
 * out of the JSON unless asked for) hold the rest of the definition.
 */
public class ScheduledReportsResponse {
    UUID id;
    UUID ownerId;
    String ownerName;
    String name;
    boolean enabled = true;
    String frequency;
    String description;
    String query;
    Long searchPeriod;
    Integer hour;
    Integer minute;
    Integer dayOfWeek;
    Integer dayOfMonth;
    List<String> emails;
    List<UUID> webhookIds;

    /** A copy, with or without the details. */
    ScheduledReportsResponse view(boolean showDetails) {
        ScheduledReportsResponse view = new ScheduledReportsResponse();
        view.id = id;
        view.ownerId = ownerId;
        view.ownerName = ownerName;
        view.name = name;
        view.enabled = enabled;
        view.frequency = frequency;
        if (showDetails) {
            view.description = description;
            view.query = query;
            view.searchPeriod = searchPeriod;
            view.hour = hour;
            view.minute = minute;
            view.dayOfWeek = dayOfWeek;
            view.dayOfMonth = dayOfMonth;
            view.emails = new ArrayList<>(emails);
            view.webhookIds = new ArrayList<>(webhookIds);
        }
        return view;
    }
}
