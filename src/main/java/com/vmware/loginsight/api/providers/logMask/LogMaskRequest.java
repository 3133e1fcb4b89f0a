package com.vmware.loginsight.api.providers.logMask;

/** A log mask rule: replace what pattern matches in an event's field before it is stored. */
public class LogMaskRequest {
    public String name;
    /** The event field the rule masks; "text" when left out. */
    public String field;
    /** A regular expression. */
    public String pattern;
    /** What each match becomes; "****" when left out. */
    public String replacement;
    public Boolean enabled;
}
