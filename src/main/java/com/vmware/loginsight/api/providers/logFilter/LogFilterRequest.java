package com.vmware.loginsight.api.providers.logFilter;

/** A log filter rule: drop the incoming events whose field relates to value by operator. */
public class LogFilterRequest {
    public String name;
    /** The event field the rule looks at; "text" when left out. */
    public String field;
    /** CONTAINS, NOT_CONTAINS, EQUALS or MATCHES (value is then a regular expression). */
    public String operator;
    public String value;
    public Boolean enabled;
}
