/*
 * Writes and reads the three chat markers. The XML element name is the enum constant's name, so
 * markable, received and displayed map one to one onto elements, each with an optional id
 * attribute.
 */
package com.lorvevio.chat.model;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A chat marker: markable on a message that asks for receipts, received and displayed (with the id
 * of the message they answer) as those receipts.
 */
public class ChatMarkersExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:chat-markers:0";

    private final ChatMarker marker;
    private final String id;

    public ChatMarkersExtension(ChatMarker marker, String id) {
        this.marker = marker;
        this.id = id;
    }

    public ChatMarker getMarker() {
        return marker;
    }

    @Override
    public String getElementName() {
        // name() returns the constant exactly as declared, so the lowercase constants are the
        // lowercase element names. Renaming a constant changes what goes on the wire.
        return marker.name();
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        // A null id leaves the attribute out, as for a markable marker.
        return new XmlStringBuilder(this).optAttribute("id", id).closeEmptyElement();
    }

    public enum ChatMarker {
        markable,
        received,
        displayed
    }

    public static class Provider extends ExtensionElementProvider<ChatMarkersExtension> {

        @Override
        public ChatMarkersExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // valueOf throws IllegalArgumentException for any element name that is not one of the
            // three constants, so parsing fails for other names.
            ChatMarkersExtension extension = new ChatMarkersExtension(ChatMarker.valueOf(parser.getName()),
                    parser.getAttributeValue("", "id"));
            ParserUtils.forwardToEndTagOfDepth(parser, initialDepth);
            return extension;
        }
    }
}
