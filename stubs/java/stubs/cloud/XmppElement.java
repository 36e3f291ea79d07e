/*
 * An XML element of the chat stand-in's XMPP streams (see XmppServer): read whole from a StAX
 * reader, changed, and written back. Namespace declarations are kept as the attributes they were
 * written as, so an element keeps its xmlns when it is relayed to another stream; ns is the
 * namespace it resolved to where it was read.
 */
package stubs.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class XmppElement {

    final String name;
    final String ns;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<XmppElement> children = new ArrayList<>();
    String text = "";

    /** A new element; a non-null ns is declared as its default namespace. */
    XmppElement(String name, String ns) {
        this.name = name;
        this.ns = ns;
        if (ns != null) {
            attributes.put("xmlns", ns);
        }
    }

    private XmppElement(String name, String ns, boolean declared) {
        this.name = name;
        this.ns = ns;
    }

    /** Reads the element the reader stands on (a start tag) up to its end tag. */
    static XmppElement read(XMLStreamReader reader) throws XMLStreamException {
        String prefix = reader.getPrefix();
        XmppElement element = new XmppElement(prefix == null || prefix.isEmpty() ? reader.getLocalName()
                : prefix + ":" + reader.getLocalName(), reader.getNamespaceURI(), false);
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            String declared = reader.getNamespacePrefix(i);
            element.attributes.put(declared == null || declared.isEmpty() ? "xmlns" : "xmlns:" + declared,
                    reader.getNamespaceURI(i));
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            String attributePrefix = reader.getAttributePrefix(i);
            element.attributes.put(attributePrefix == null || attributePrefix.isEmpty() ? reader.getAttributeLocalName(i)
                    : attributePrefix + ":" + reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                element.children.add(read(reader));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                element.text = text.toString();
                return element;
            }
        }
    }

    String attr(String attribute) {
        return attributes.get(attribute);
    }

    /** Sets the attribute; null removes it. */
    XmppElement attr(String attribute, Object value) {
        if (value == null) {
            attributes.remove(attribute);
        } else {
            attributes.put(attribute, String.valueOf(value));
        }
        return this;
    }

    XmppElement add(XmppElement child) {
        children.add(child);
        return this;
    }

    XmppElement text(String text) {
        this.text = text;
        return this;
    }

    /** The first child of that local name (and namespace, when one is given), or null. */
    XmppElement child(String localName, String namespace) {
        for (XmppElement child : children) {
            if (child.localName().equals(localName) && (namespace == null || namespace.equals(child.ns))) {
                return child;
            }
        }
        return null;
    }

    /** The first child in that namespace, or null. */
    XmppElement childIn(String namespace) {
        for (XmppElement child : children) {
            if (namespace.equals(child.ns)) {
                return child;
            }
        }
        return null;
    }

    /** The text of the child of that local name, or null. */
    String childText(String localName) {
        XmppElement child = child(localName, null);
        return child == null ? null : child.text;
    }

    String localName() {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    XmppElement copy() {
        XmppElement copy = new XmppElement(name, ns, false);
        copy.attributes.putAll(attributes);
        for (XmppElement child : children) {
            copy.children.add(child.copy());
        }
        copy.text = text;
        return copy;
    }

    String toXml() {
        StringBuilder xml = new StringBuilder();
        write(xml);
        return xml.toString();
    }

    private void write(StringBuilder xml) {
        xml.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (children.isEmpty() && text.isEmpty()) {
            xml.append("/>");
            return;
        }
        xml.append('>').append(escape(text));
        for (XmppElement child : children) {
            child.write(xml);
        }
        xml.append("</").append(name).append('>');
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", "&#13;");
    }
}
