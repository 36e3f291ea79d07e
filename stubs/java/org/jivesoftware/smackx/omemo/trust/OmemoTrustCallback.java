// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
package org.jivesoftware.smackx.omemo.trust;

import org.jivesoftware.smackx.omemo.internal.OmemoDevice;

public interface OmemoTrustCallback {
    TrustState getTrust(OmemoDevice device, OmemoFingerprint fingerprint);

    void setTrust(OmemoDevice device, OmemoFingerprint fingerprint, TrustState state);
}
