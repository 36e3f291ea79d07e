// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
package org.jivesoftware.smackx.omemo.util;

public final class OmemoConstants {
    public static final String PEP_NODE_BUNDLES = "eu.siacs.conversations.axolotl.bundles";

    private OmemoConstants() {
    }

    public static String PEP_NODE_BUNDLE_FROM_DEVICE_ID(int deviceId) {
        return PEP_NODE_BUNDLES + ":" + deviceId;
    }
}
