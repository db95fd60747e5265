/*
 * Gives fixed-arity log entry points for one, two, three, four or seven messages, plus error,
 * debug and warning variants. The plain log overloads all forward to logVarargs and the logError
 * overloads to logThrowable, so any output behaviour for them lives in those two private methods.
 */
package com.raltatia.datacollection.helpers;

public class Logger {
    public static void log(Object tag, Object msg) {
        logVarargs(tag, msg);
    }
    public static void log(Object tag, Object msg1, Object msg2) {
        logVarargs(tag, msg1, msg2);
    }
    public static void log(Object tag, Object msg1, Object msg2, Object msg3) {
        logVarargs(tag, msg1, msg2, msg3);
    }
    public static void log(Object tag, Object msg1, Object msg2, Object msg3, Object msg4) {
        logVarargs(tag, msg1, msg2, msg3, msg4);
    }
    public static void log(Object tag, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6, Object msg7) {
        logVarargs(tag, msg1, msg2, msg3, msg4, msg5, msg6, msg7);
    }

    private static void logVarargs(Object tag, Object... msg) {
    }
    private static void logThrowable(Object tag, Throwable throwable, Object... msg) {
    }
    /**
     * With no message, an empty array is passed so logThrowable still receives a non-null varargs
     * array.
     */
    public static void logError(String tag, Throwable throwable) { logThrowable(tag, throwable, new Object[0]);  }
    public static void logError(String tag, Throwable throwable, Object msg) {
        logThrowable(tag, throwable, msg);
    }
    public static void logError(String tag, Throwable throwable, Object msg1, Object msg2) {
        logThrowable(tag, throwable, msg1, msg2);
    }
    public static void logDebug(String tag, Object... msg) {
    }
    public static void logWarning(String tag, Object... msg) {
    }
}
