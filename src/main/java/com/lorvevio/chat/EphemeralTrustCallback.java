/*
 * Keeps OMEMO trust decisions in memory only, as a two-level map from device to fingerprint to
 * trust state, so each decision lasts only as long as this object. Lookups fall back to undecided
 * for any device or fingerprint that was never set.
 */
package com.lorvevio.chat;

import com.lorvevio.core.helper.Lo;

import java.util.HashMap;

import org.jivesoftware.smackx.omemo.internal.OmemoDevice;
import org.jivesoftware.smackx.omemo.trust.OmemoFingerprint;
import org.jivesoftware.smackx.omemo.trust.OmemoTrustCallback;
import org.jivesoftware.smackx.omemo.trust.TrustState;

public class EphemeralTrustCallback implements OmemoTrustCallback {
    /**
     * The outer key is the device and the inner key one of its fingerprints, so a single device
     * can hold several fingerprints, each with its own state.
     */
    private final HashMap<OmemoDevice, HashMap<OmemoFingerprint, TrustState>> trustByDevice = new HashMap<>();

    @Override
    public TrustState getTrust(OmemoDevice omemoDevice, OmemoFingerprint omemoFingerprint) {
        Lo.g("EphemeralTrustCallback, getTrust device: " + omemoDevice);
        HashMap<OmemoFingerprint, TrustState> byFingerprint = trustByDevice.get(omemoDevice);
        if (byFingerprint != null) {
            TrustState state = byFingerprint.get(omemoFingerprint);
            if (state != null) {
                return state;
            }
        }
        // Reached when either the device or the fingerprint has no stored entry.
        return TrustState.undecided;
    }

    @Override
    public void setTrust(OmemoDevice omemoDevice, OmemoFingerprint omemoFingerprint, TrustState trustState) {
        Lo.g("EphemeralTrustCallback, setTrust device: " + omemoDevice);

        HashMap<OmemoFingerprint, TrustState> byFingerprint = trustByDevice.get(omemoDevice);
        if (byFingerprint == null) {
            byFingerprint = new HashMap<>();
            trustByDevice.put(omemoDevice, byFingerprint);
        }
        byFingerprint.put(omemoFingerprint, trustState);
    }
}
