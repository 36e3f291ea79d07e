package com.lorvevio.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Tells the other side that a message was deleted: &lt;remove id='...'/&gt;.
 */
public class MessageRemoveExtension implements ExtensionElement {

    public static final String ELEMENT = "remove";
    public static final String NAMESPACE = "urn:xmpp:message-delete:0";

    /**
     * Id of the deleted message, not of the stanza carrying this element.
     */
    private final String messageId;

    public MessageRemoveExtension(String messageId) {
        this.messageId = messageId;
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
        // A null id leaves the attribute out, and parse then returns null for it.
        return new XmlStringBuilder(this).optAttribute("id", messageId).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<MessageRemoveExtension> {

        @Override
        public MessageRemoveExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            MessageRemoveExtension extension = new MessageRemoveExtension(parser.getAttributeValue("", "id"));
            // Moves past any children to this element's end tag, where the provider must leave the
            // parser.
            ParserUtils.forwardToEndTagOfDepth(parser, initialDepth);
            return extension;
        }
    }
}
