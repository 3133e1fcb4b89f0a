// Stand-in for the product's outside configuration library: writes configuration sections as the
// XML that ConfigReader reads.
package com.vmware.loginsight.config;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ConfigWriter {
    /**
     * The sections of base (an XML of the same form), or with no base and full set the current
     * sections, with the given ones put in their place.
     */
    public static String generateConfigXml(Iterable<? extends IConfigSectionHandler> configs, Reader base, boolean full)
            throws Exception {
        Map<Class<?>, Object> sections = new LinkedHashMap<>();
        if (base != null) {
            String xml = new BufferedReader(base).lines().collect(Collectors.joining("\n"));
            for (Object section : ConfigReader.readConfigSections(xml)) {
                sections.put(section.getClass(), section);
            }
        } else if (full) {
            for (Object section : ConfigReader.currentSections()) {
                sections.put(section.getClass(), section);
            }
        }
        for (IConfigSectionHandler config : configs) {
            sections.put(config.getClass(), config);
        }
        StringBuilder xml = new StringBuilder("<" + ConfigReader.ROOT + ">");
        for (Object section : sections.values()) {
            xml.append(ConfigReader.xmlMapper.writer().withRootName(section.getClass().getSimpleName())
                .writeValueAsString(section));
        }
        return xml.append("</" + ConfigReader.ROOT + ">").toString();
    }
}
