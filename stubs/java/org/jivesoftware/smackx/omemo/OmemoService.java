// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
// No device lists are fetched, so every cached list is empty.
package org.jivesoftware.smackx.omemo;

import org.jivesoftware.smackx.omemo.internal.OmemoDevice;
import org.jxmpp.jid.BareJid;

import java.util.Collections;
import java.util.Set;

public class OmemoService {
    private static final OmemoService INSTANCE = new OmemoService();

    public static OmemoService getInstance() {
        return INSTANCE;
    }

    /**
     * New Store per call; Smack reuses one backend.
     */
    public Store getOmemoStoreBackend() {
        return new Store();
    }

    public static class Store {
        public DeviceList loadCachedDeviceList(OmemoDevice userDevice, BareJid contact) {
            return new DeviceList();
        }
    }

    public static class DeviceList {
        public Set<Integer> getAllDevices() {
            return Collections.emptySet();
        }
    }
}
