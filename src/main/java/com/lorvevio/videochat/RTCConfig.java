package com.lorvevio.videochat;

/**
 * Process-wide call settings, read by the sessions when they are created and started.
 */
public class RTCConfig {

    /**
     * Checked when a call is created: a session made before a change keeps the opponents it
     * already has.
     */
    private static int maxOpponentsCount = 10;
    /**
     * In seconds; startCall multiplies by 1000, so 60 waits 60000 ms. Sessions already started
     * keep their timers.
     */
    private static long answerTimeInterval = 60;
    /**
     * On by default: every signal sent and received is logged with its parameters.
     */
    private static boolean debugEnabled = true;

    private RTCConfig() {
    }

    /**
     * The most users one call may dial.
     */
    public static void setMaxOpponentsCount(int count) {
        maxOpponentsCount = count;
    }

    public static int getMaxOpponentsCount() {
        return maxOpponentsCount;
    }

    /**
     * Seconds a dialled user has to accept or reject before the caller hears onUserNotAnswer.
     */
    public static void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }

    public static long getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    /**
     * Logs every call signal sent and received.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
