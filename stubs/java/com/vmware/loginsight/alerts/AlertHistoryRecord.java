// Stand-in for the product's outside alerting library: one firing of an alert, as the alert engine
// records it (it PUTs the record under the alert and the time it fired).
package com.vmware.loginsight.alerts;

public class AlertHistoryRecord {
    /** When the alert fired, in milliseconds since the epoch; it is the record's key. */
    public long timestamp;
    /** The hits the run found. */
    public long hits;
    /** What the notification said. */
    public String message;
    /** Set once somebody has looked into the firing. */
    public boolean acknowledged;
}
