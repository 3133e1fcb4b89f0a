package com.vmware.loginsight.api.providers.agent;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * An agent install package, described by its file name: the extension is its type, the first
 * dotted number (with an optional "-build") its version, and x86_64/amd64/x64/64bit in the name
 * make it a 64-bit package (32-bit otherwise).
 */
public class AgentInfo {
    String fileName;
    String packageType;
    String version;
    int osBitness;

    /** Null when the name is not that of an agent package. */
    static AgentInfo fromFileName(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        String type = lower.substring(lower.lastIndexOf('.') + 1);
        Matcher version = AgentsUpdateRequest.VERSION.matcher(fileName);
        if (!AgentsUpdateRequest.PACKAGE_TYPES.contains(type) || !version.find()) {
            return null;
        }
        AgentInfo info = new AgentInfo();
        info.fileName = fileName;
        info.packageType = type;
        info.version = version.group();
        info.osBitness = lower.matches(".*(x86_64|amd64|x64|64bit).*") ? 64 : 32;
        return info;
    }

    public String getFileName() {
        return fileName;
    }

    public String getVersion() {
        return version;
    }
}
