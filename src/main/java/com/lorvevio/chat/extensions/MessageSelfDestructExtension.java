/*
 * Writes and reads the destroy element that carries a delay in seconds. toXML always writes the
 * after attribute, and Provider builds an instance back from it.
 */
package com.lorvevio.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the receiver to destroy the message some seconds after reading it: &lt;destroy after='30'/&gt;.
 */
public class MessageSelfDestructExtension implements ExtensionElement {

    public static final String ELEMENT = "destroy";
    public static final String NAMESPACE = "urn:xmpp:message-destroy-after:0";

    private final long after;

    public MessageSelfDestructExtension(long after) {
        this.after = after;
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
        // after is written even when it is 0. For 30 the element reads after='30'.
        return new XmlStringBuilder(this).attribute("after", String.valueOf(after)).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<MessageSelfDestructExtension> {

        @Override
        public MessageSelfDestructExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // A missing after attribute gives 0, the same value a sender of 0 writes, so the two
            // cases look alike after parsing.
            MessageSelfDestructExtension extension = new MessageSelfDestructExtension(
                    ParserUtils.getLongAttribute(parser, "after", 0));
            // Skips to this element's end tag, so the caller continues after it.
            ParserUtils.forwardToEndTagOfDepth(parser, initialDepth);
            return extension;
        }
    }
}
