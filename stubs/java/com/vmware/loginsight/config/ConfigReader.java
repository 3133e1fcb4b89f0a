// Stand-in for the product's outside configuration library and its configuration file: holds the
// current configuration sections in memory for the life of the process. A read returns a copy, so
// a change counts only once it is written back through the daemon (or reconfigure).
package com.vmware.loginsight.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ConfigReader {
    static final String ROOT = "config";
    static final XmlMapper xmlMapper = new XmlMapper();
    /** The current sections, each kept as its XML, so that every read makes a fresh copy. */
    private static final Map<Class<?>, String> current = new ConcurrentHashMap<>();

    static {
        xmlMapper.setDefaultUseWrapper(false);
        xmlMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        xmlMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /** A copy of the current section, or the section's defaults when none is set. */
    public static <T> T getConfigSection(Class<T> sectionClass) {
        String xml = current.get(sectionClass);
        try {
            if (xml == null) {
                return sectionClass.getDeclaredConstructor().newInstance();
            }
            return xmlMapper.readValue(xml, sectionClass);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read configuration section " + sectionClass.getSimpleName(), e);
        }
    }

    /** Makes the section, as it is now, current; later reads see it. */
    public static void setConfigSection(Object section) {
        try {
            current.put(section.getClass(), xmlMapper.writeValueAsString(section));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write configuration section " + section.getClass().getSimpleName(), e);
        }
    }

    /** The section classes a caller asks for, in the order asked. */
    public static class ConfigSections {
        private final List<Class<?>> classes = new ArrayList<>();

        public void add(Class<?> configClass) {
            classes.add(configClass);
        }
    }

    /** A copy of each section asked for (its defaults when none is set). */
    public static List<IConfigSectionHandler> getConfigSections(ConfigSections sections) {
        List<IConfigSectionHandler> handlers = new ArrayList<>();
        for (Class<?> sectionClass : sections.classes) {
            handlers.add((IConfigSectionHandler) getConfigSection(sectionClass));
        }
        return handlers;
    }

    static List<Object> currentSections() {
        List<Object> sections = new ArrayList<>();
        for (Class<?> sectionClass : current.keySet()) {
            sections.add(getConfigSection(sectionClass));
        }
        return sections;
    }

    /**
     * Parses a configuration XML: a "config" element holding one element per section, named by
     * the section's class in this package.
     */
    public static List<IConfigSectionHandler> readConfigSections(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        if (!ROOT.equals(root.getTagName())) {
            throw new IllegalArgumentException("The configuration's root element must be <" + ROOT + ">");
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        List<IConfigSectionHandler> sections = new ArrayList<>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Class<?> sectionClass = Class.forName(ConfigReader.class.getPackage().getName() + "." + child.getNodeName());
            if (!IConfigSectionHandler.class.isAssignableFrom(sectionClass)) {
                throw new IllegalArgumentException("Unknown configuration section " + child.getNodeName());
            }
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(child), new StreamResult(text));
            sections.add((IConfigSectionHandler) xmlMapper.readValue(text.toString(), sectionClass));
        }
        return sections;
    }
}
