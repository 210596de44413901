package co.midalor.sdk.internal.util;

import co.midalor.util.logger.RaveLog;

/**
 * Text helpers for debug output.
 */
public final class GGTextUtils {

    /** Longest piece logged in one line; longer texts are split over several lines. */
    private static final int CHUNK = 4000;

    private GGTextUtils() {
    }

    /**
     * Debug-logs a labelled text, in pieces small enough for the log.
     */
    public static void print(String tag, String label, String text) {
        // With CHUNK at 4000, a 9000-character text logs pieces of 4000, 4000 and 1000 characters;
        // an empty text logs nothing.
        for (int i = 0; i < text.length(); i += CHUNK) {
            RaveLog.d(tag, label + ": " + text.substring(i, Math.min(text.length(), i + CHUNK)));
        }
    }
}
