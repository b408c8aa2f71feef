package org.talrilio;

/**
 * The mod's log lines, each under the prefix {@code [Sentinel]}: information and warnings go to
 * standard output, errors to standard error.
 */
public final class SentinelLog {

    private static final String PREFIX = "[Sentinel] ";

    private SentinelLog() {
    }

    public static void info(String message) {
        System.out.println(PREFIX + message);
    }

    public static void warn(String message) {
        System.out.println(PREFIX + "warning: " + message);
    }

    public static void error(String message) {
        System.err.println(PREFIX + "error: " + message);
    }

    /** A CHALLENGE packet was read for this session. */
    public static void challengeReceived(String sessionId) {
        info("Challenge received (session " + sessionId + ")");
    }

    /** The RESPONSE for this session was sent, listing {@code modCount} mods. */
    public static void responseSent(String sessionId, int modCount) {
        info("Response sent (session " + sessionId + ", " + modCount + " mods)");
    }
}
