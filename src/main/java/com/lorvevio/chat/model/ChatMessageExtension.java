/*
 * Carries a message's custom properties and attachments as the extraParams element. The
 * constructor copies both collections in, and toXML writes all properties first, then all
 * attachments. Provider rebuilds an instance by walking child elements until the element's own end
 * tag. The LinkedHashMap keeps insertion order when writing and document order after parsing.
 * Attachment attribute names are the same both ways: the getters of LorvevioAttachment feed toXML,
 * and its setAttribute takes them back.
 */
package com.lorvevio.chat.model;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extraParams of a message: one child element per custom property (&lt;name&gt;value&lt;/name&gt;)
 * and one &lt;attachment .../&gt; per attachment, its fields as attributes.
 */
public class ChatMessageExtension implements ExtensionElement {

    public static final String ELEMENT = "extraParams";
    public static final String NAMESPACE = "jabber:client";
    private static final String ATTACHMENT = "attachment";

    /**
     * Final, but getProperties hands out this map itself, so callers can change what toXML later
     * writes.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<LorvevioAttachment> attachments = new ArrayList<>();

    public ChatMessageExtension(Map<String, String> properties, Collection<LorvevioAttachment> attachments) {
        // A null map or collection leaves that part empty instead of failing.
        if (properties != null) {
            this.properties.putAll(properties);
        }
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
    }

    public Collection<LorvevioAttachment> getAttachments() {
        return attachments;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        // rightAngleBracket closes the start tag so children can follow. closeElement(this) at the
        // end writes the matching end tag.
        XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // Entries with a null value are skipped, so a key mapped to null does not survive a
            // round trip. Keys are written unescaped as element names, so each must be a valid XML
            // name.
            if (property.getValue() != null) {
                // a raw carriage return would reach the other side as a line feed (SDP needs both)
                xml.openElement(property.getKey())
                        .append(StringUtils.escapeForXml(property.getValue()).toString().replace("\r", "&#13;"))
                        .closeElement(property.getKey());
            }
        }
        for (LorvevioAttachment attachment : attachments) {
            xml.halfOpenElement(ATTACHMENT)
                    .optAttribute("id", attachment.getId())
                    .optAttribute("type", attachment.getType())
                    .optAttribute("url", attachment.getUrl())
                    .optAttribute("name", attachment.getName())
                    .optAttribute("content-type", attachment.getContentType())
                    .optAttribute("data", attachment.getData());
            // Numbers are written only when positive, so 0 (unset) and negative values are left
            // out. When read back, a missing attribute leaves the field at 0.
            optNumber(xml, "size", attachment.getSize());
            optNumber(xml, "width", attachment.getWidth());
            optNumber(xml, "height", attachment.getHeight());
            optNumber(xml, "duration", attachment.getDuration());
            xml.closeEmptyElement();
        }
        return xml.closeElement(this);
    }

    private static void optNumber(XmlStringBuilder xml, String name, long value) {
        if (value > 0) {
            xml.attribute(name, String.valueOf(value));
        }
    }

    public static class Provider extends ExtensionElementProvider<ChatMessageExtension> {

        @Override
        public ChatMessageExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChatMessageExtension extension = new ChatMessageExtension(null, null);
            // Loops until the end tag at initialDepth. Deeper end tags and text events fall
            // through to the continue below.
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return extension;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // An attachment is read from its attributes only. The end tag of its empty element
                // is passed over on a later pass of the loop.
                if (ATTACHMENT.equals(parser.getName())) {
                    LorvevioAttachment attachment = new LorvevioAttachment();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attachment.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    extension.attachments.add(attachment);
                } else {
                    // nextText leaves the parser on this property's end tag
                    extension.properties.put(parser.getName(), parser.nextText());
                }
            }
        }
    }
}
