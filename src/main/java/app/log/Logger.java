/*
 * Wraps android.util.Log behind two public static switches shared by every caller: the enabled
 * flag and a level threshold. Both must pass for a message to print. Each method returns what Log
 * returned, or 0 when the message is dropped.
 */
package app.log;

import android.util.Log;

public final class Logger {
    public static boolean enabled = true;
    public static int level = Log.VERBOSE;
    /**
     * Only stored and read through setVerbose and isVerbose; none of the log methods here consult
     * it.
     */
    public static boolean verbose;

    public static int debug(String tag, String msg) {
        if (isLoggable(3) && enabled) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int debugWithThrowable(String tag, String msg, Throwable tr) {
        if (isLoggable(3) && enabled) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    public static int error(String tag, String msg) {
        if (isLoggable(6) && enabled) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static int info(String tag, String msg) {
        if (isLoggable(4) && enabled) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    /**
     * A priority passes only when it is strictly greater than level. For example, with level 4,
     * warn (5) and error (6) print, while info (4) and debug (3) are dropped.
     */
    public static boolean isLoggable(int priority) {
        return priority > level;
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static int verboseLog(String tag, String msg) {
        if (isLoggable(2) && enabled) {
            return Log.v(tag, msg);
        }
        return 0;
    }

    public static int warn(String tag, String msg) {
        if (isLoggable(5) && enabled) {
            return Log.w(tag, msg);
        }
        return 0;
    }
}
