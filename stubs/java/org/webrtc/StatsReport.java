// Stand-in for WebRTC's StatsReport (the served WebRTC build is native Android code that cannot load here).
package org.webrtc;

/**
 * No timestamp field, unlike WebRTC's StatsReport.
 */
public class StatsReport {
    public final String id;
    public final String type;
    public final Value[] values;

    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
