package com.vmware.loginsight.api.providers.watermark;

/**
 * The watermark the UI lays over its pages: its text and its opacity, from 0 (unseen) to 1.
 */
public class WatermarkRequestAndResponse {
    public String text;
    public Double opacity;
}
