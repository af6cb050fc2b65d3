package org.galvivo.foundation;

/**
 * The foundation's log, written to Android's log.
 */
public final class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    /**
     * The format is filled in with the arguments, as String.format does.
     */
    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }
}
