/*
 * Builds and reads the replace element of a corrected message. toXML writes an empty element
 * holding the earlier message's id and, when set, the addition flag, and the nested Provider turns
 * such an element back into an instance.
 */
package com.lorvevio.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Marks a message as the new text of an earlier one: &lt;replace id='...'/&gt;. addition='true'
 * appends the body to the earlier text instead of replacing it.
 */
public class MessageEditExtension implements ExtensionElement {

    public static final String ELEMENT = "replace";
    public static final String NAMESPACE = "urn:xmpp:message-correct:0";

    private final String messageId;
    private final boolean addition;

    public MessageEditExtension(String messageId, boolean addition) {
        this.messageId = messageId;
        this.addition = addition;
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
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute leaves the id out when messageId is null, so the element can go out with no
        // id at all.
        xml.optAttribute("id", messageId);
        // addition is written only when true. A reader sees a missing attribute as false:
        // Boolean.parseBoolean(null) gives false in Provider.
        if (addition) {
            xml.attribute("addition", true);
        }
        return xml.closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<MessageEditExtension> {

        @Override
        public MessageEditExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // parseBoolean is true only for "true", in any case. "1", "yes" or a missing attribute
            // all give false.
            MessageEditExtension extension = new MessageEditExtension(parser.getAttributeValue("", "id"),
                    Boolean.parseBoolean(parser.getAttributeValue("", "addition")));
            // Moves the parser to this element's end tag, so the caller resumes after it even if
            // children were present.
            ParserUtils.forwardToEndTagOfDepth(parser, initialDepth);
            return extension;
        }
    }
}
