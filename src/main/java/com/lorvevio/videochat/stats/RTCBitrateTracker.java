package com.lorvevio.videochat.stats;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Turns successive byte counters of one stream into its bitrate: the bits added since the previous
 * count, over the time between the two.
 */
class RTCBitrateTracker {

    /**
     * -1 means no count yet: the first update only sets the base.
     */
    private long lastBytes = -1;
    private long lastTime;
    private double bitrate;

    RTCBitrateTracker() {
    }

    static String bitrateStringForBitrate(double bitrate) {
        // For example, 1500000 gives "1.50 Mbps", 64000 gives "64 kbps" and 800 gives "800 bps".
        if (bitrate >= 1000000) {
            return String.format(Locale.US, "%.2f Mbps", bitrate / 1000000);
        } else if (bitrate >= 1000) {
            return String.format(Locale.US, "%.0f kbps", bitrate / 1000);
        }
        return String.format(Locale.US, "%.0f bps", bitrate);
    }

    void updateBitrate(long bytes) {
        long now = SystemClock.elapsedRealtime();
        // A counter that went back, or no time passing, keeps the old bitrate but still becomes
        // the new base.
        if (lastBytes >= 0 && now > lastTime && bytes >= lastBytes) {
            // For example, 125000 bytes more after 1000 ms gives 1000000 bps.
            bitrate = (bytes - lastBytes) * 8 * 1000d / (now - lastTime);
        }
        lastBytes = bytes;
        lastTime = now;
    }

    String getValue() {
        return bitrateStringForBitrate(bitrate);
    }
}
