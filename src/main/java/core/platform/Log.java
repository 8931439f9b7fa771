/*
 * Static log shortcuts: i and infof log at info level under the given tag, and e logs an error
 * under the "yo" tag.
 */
package core.platform;

public class Log {
    public static void i(String tag, String message) {
        rs.lib.mp.LoggerKt.logInfo(tag, message);
    }

    public static void infof(String tag, String format, Object... args) {
        i(tag, String.format(format, args));
    }

    public static void e(String message) {
        android.util.Log.e("yo", message);
    }
}
