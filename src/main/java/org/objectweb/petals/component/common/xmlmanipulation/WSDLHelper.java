/*
 * Parses a file from disk into a namespace-aware DOM, folding every read or parse failure into a
 * null result.
 */
package org.objectweb.petals.component.common.xmlmanipulation;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads service descriptions and unit descriptors (.wsdl files and jbi.xml).
 */
public class WSDLHelper {

    /**
     * Parses the file into a namespace-aware DOM. Returns null when it cannot be read or parsed.
     */
    public static Document createDocumentFromWSDL(File file) {
        Document result = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed so that getLocalName and getNamespaceURI give values;
            // without it they return null for parsed elements.
            factory.setNamespaceAware(true);
            result = factory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            // unreadable or not XML: callers treat null as missing
        }
        return result;
    }
}
