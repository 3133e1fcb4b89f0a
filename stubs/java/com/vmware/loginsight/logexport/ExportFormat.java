// Stand-in for the log export service's Thrift enum of file formats.
package com.vmware.loginsight.logexport;

public enum ExportFormat {
    RAW(1), CSV(2), JSON(3);

    private final int value;

    ExportFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The format with that value, or null. */
    public static ExportFormat findByValue(int value) {
        for (ExportFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        return null;
    }
}
