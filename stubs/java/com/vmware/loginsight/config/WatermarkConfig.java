// Stand-in for the product's outside configuration library: the watermark the UI lays over its
// pages across the cluster; no text means none is set.
package com.vmware.loginsight.config;

public class WatermarkConfig implements IConfigSectionHandler {
    private String text;
    private double opacity = 0.5;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }
}
