/*
 * Writes launcher messages with a local timestamp to standard error; error adds the throwable's
 * toString, class and message, without a stack trace.
 */
package dalvonix.launcher.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Журнал лаунчера: строка с временем в стандартный поток ошибок. */
public final class Log {
    private Log() {}

    public static void info(String message) {
        System.err.println(stamp() + " " + message);
    }

    public static void error(String message, Throwable error) {
        System.err.println(stamp() + " ОШИБКА " + message + ": " + error);
    }

    private static String stamp() {
        // A new formatter per call, because one SimpleDateFormat is not safe to share between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
