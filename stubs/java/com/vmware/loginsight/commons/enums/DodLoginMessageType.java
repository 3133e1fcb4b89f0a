// Stand-in for the product's outside shared enums: the kind of DoD notice shown before sign-in.
package com.vmware.loginsight.commons.enums;

public enum DodLoginMessageType {
    CONSENT_TO_MONITORING
}
