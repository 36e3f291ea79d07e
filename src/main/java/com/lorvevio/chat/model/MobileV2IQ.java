package com.lorvevio.chat.model;

import org.jivesoftware.smack.packet.IQ;

/*
class used to send iq stanza to server - enables or disables the mobile v2 mode
 */
public class MobileV2IQ extends IQ {
    boolean enable;
    public MobileV2IQ(boolean enable) {
        super("mobile", "http://tigase.org/protocol/mobile#v2");
        this.enable = enable;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The attribute must be written before rightAngleBracket closes the start tag. Smack
        // appends the closing element afterwards.
        xml.attribute("enable", String.valueOf(enable));
        xml.rightAngleBracket();
        return xml;
    }
}
