// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
package org.jivesoftware.smackx.omemo;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.omemo.internal.OmemoDevice;
import org.jivesoftware.smackx.omemo.trust.OmemoFingerprint;
import org.jxmpp.jid.Jid;

public class OmemoMessage {
    public static class Sent extends OmemoMessage {
        private final String body;

        Sent(String body) {
            this.body = body;
        }

        /**
         * The body goes into the message as plain text, whereas Smack's sent OMEMO message carries
         * an encrypted element.
         */
        public Message asMessage(Jid recipient) {
            Message message = new Message(recipient, body);
            return message;
        }
    }

    public static class Received extends OmemoMessage {
        private final String body;
        private final OmemoDevice senderDevice;
        private final OmemoFingerprint sendersFingerprint;

        Received(String body, OmemoDevice senderDevice, OmemoFingerprint sendersFingerprint) {
            this.body = body;
            this.senderDevice = senderDevice;
            this.sendersFingerprint = sendersFingerprint;
        }

        public String getBody() {
            return body;
        }

        public OmemoFingerprint getSendersFingerprint() {
            return sendersFingerprint;
        }

        public OmemoDevice getSenderDevice() {
            return senderDevice;
        }

        public boolean isKeyTransportMessage() {
            return body == null;
        }
    }
}
