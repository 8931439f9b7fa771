/*
 * Static logging entry points that forward to rs.lib.mp's logger. Debug messages are logged at
 * info level under the "yo" tag.
 */
package common.base;

public class Logger {
    public static boolean isDebug = false;

    public static void debug(String message) {
        rs.lib.mp.Logger.log(message);
    }

    public static void info(String tag, String message) {
        rs.lib.mp.LoggerKt.logInfo(tag, message);
    }

    public static void warning(String message) {
        rs.lib.mp.Logger.warning(message);
    }
}
