// Stand-in for the product's outside configuration library: writes configuration sections as the
// XML that ConfigReader reads.
package com.vmware.loginsight.config;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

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

    /**
     * The sections as the configuration XML users read and edit (the form ConfigReader reads).
     * Without includeDefaults a section shows only the settings that differ from its defaults, so
     * the XML holds what was changed, and setting it back gives the same configuration.
     */
    public static String generateUserConfigXml(List<IConfigSectionHandler> handlers, boolean includeDefaults)
            throws Exception {
        Document document = parse("<" + ConfigReader.ROOT + "/>");
        for (IConfigSectionHandler handler : handlers) {
            Element section = (Element) document.importNode(parse(sectionXml(handler)).getDocumentElement(), true);
            if (!includeDefaults) {
                Transformer plain = TransformerFactory.newInstance().newTransformer();
                Element defaults = parse(sectionXml(handler.getClass().getDeclaredConstructor().newInstance()))
                    .getDocumentElement();
                // A setting may repeat (a list), so all elements of one name are compared together.
                Map<String, List<Node>> defaultChildren = childrenByName(defaults);
                for (Map.Entry<String, List<Node>> children : childrenByName(section).entrySet()) {
                    if (text(plain, children.getValue()).equals(text(plain, defaultChildren.get(children.getKey())))) {
                        for (Node child : children.getValue()) {
                            section.removeChild(child);
                        }
                    }
                }
            }
            document.getDocumentElement().appendChild(section);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return xml.toString();
    }

    private static String sectionXml(Object section) throws Exception {
        return ConfigReader.xmlMapper.writer().withRootName(section.getClass().getSimpleName()).writeValueAsString(section);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The child elements of the element, by name. */
    private static Map<String, List<Node>> childrenByName(Element element) {
        Map<String, List<Node>> children = new LinkedHashMap<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                children.computeIfAbsent(child.getNodeName(), name -> new ArrayList<>()).add(child);
            }
        }
        return children;
    }

    private static String text(Transformer transformer, List<Node> nodes) throws Exception {
        StringWriter text = new StringWriter();
        for (Node node : nodes == null ? Collections.<Node>emptyList() : nodes) {
            transformer.transform(new DOMSource(node), new StreamResult(text));
        }
        return text.toString();
    }
}
