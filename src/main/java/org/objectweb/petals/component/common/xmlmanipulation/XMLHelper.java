/*
 * Searches DOM trees for an element by local name and optional namespace, depth-first in document
 * order. It also reads attribute values, giving null rather than throwing when nothing matches.
 */
package org.objectweb.petals.component.common.xmlmanipulation;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Look-ups in DOM trees.
 */
public class XMLHelper {

    /**
     * The first element under the node with that local name, in any namespace.
     */
    public static Node findChild(Node node, String localName, boolean recursive) {
        return findChild(node, null, localName, recursive);
    }

    /**
     * The first element under the node, in document order, with that namespace (any namespace when
     * null) and local name. Only the direct children are searched unless recursive is true. Null
     * when there is none or the node is null.
     */
    public static Node findChild(Node node, String namespaceURI, String localName,
        boolean recursive) {
        Node result = null;
        if (node != null) {
            NodeList children = node.getChildNodes();
            // The loop stops as soon as result is set, so the first match wins. With recursive
            // true, a child's whole subtree is searched before the next sibling: for
            // <a><b><c/></b><c/></a>, searching c from a returns the c inside b.
            for (int i = 0; result == null && i < children.getLength(); i++) {
                Node child = children.item(i);
                // getLocalName is null for nodes parsed without namespace awareness, so such
                // elements never match.
                if (child.getNodeType() == Node.ELEMENT_NODE
                    && localName.equals(child.getLocalName())
                    && (namespaceURI == null || namespaceURI.equals(child.getNamespaceURI()))) {
                    result = child;
                } else if (recursive) {
                    result = findChild(child, namespaceURI, localName, true);
                }
            }
        }
        return result;
    }

    /**
     * The value of the element's attribute, or null when it has none of that name.
     */
    public static String getAttributeValue(Node node, String attributeName) {
        String result = null;
        // getAttributes is null for non-element nodes, so node must be an element.
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        if (attribute != null) {
            result = attribute.getNodeValue();
        }
        return result;
    }
}
