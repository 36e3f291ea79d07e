// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
package org.jivesoftware.smackx.omemo.internal;

import org.jxmpp.jid.BareJid;

/**
 * Unlike Smack's OmemoDevice, which also offers getJid and prints as the JID, a colon and the
 * device id, this one exposes only the device id and prints in Object's default form.
 */
public class OmemoDevice {
    private final BareJid jid;
    private final int deviceId;

    public OmemoDevice(BareJid jid, int deviceId) {
        this.jid = jid;
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OmemoDevice && ((OmemoDevice) other).deviceId == deviceId
                && String.valueOf(((OmemoDevice) other).jid).equals(String.valueOf(jid));
    }

    @Override
    public int hashCode() {
        return String.valueOf(jid).hashCode() * 31 + deviceId;
    }
}
