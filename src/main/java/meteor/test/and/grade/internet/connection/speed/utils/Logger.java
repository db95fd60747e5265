package meteor.test.and.grade.internet.connection.speed.utils;

import android.util.Log;

/**
 * Class that contains logging helper functions.
 */
public class Logger {
    /**
     * Every tag is written as "Meteor.<tag>", so one filter on the prefix catches all app output.
     */
    private static final String TAG = "Meteor";

    public static void debug(String tag, String message) {
        // A null message is dropped instead of being passed to Log.
        if (message != null) {
            Log.d(TAG + "." + tag, message);
        }
    }

    /**
     * Logs a runtime exception or any violation that needs to be checked
     *
     * @param e
     *            the exception
     */
    public static void logException(Exception e) {
        // The start and end markers bracket each report so it can be found in logcat. A null
        // exception still prints both markers.
        Log.e(TAG, "=start=====================================================================");
        if (e != null) {
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            }
            // The stack trace goes to System.err, not through this tag.
            e.printStackTrace();
        }
        Log.e(TAG, "=end=======================================================================\n");
    }

    /**
     * Logs a runtime exception or any violation that needs to be checked
     *
     * @param ex_tag
     *            the exception tag
     * @param e
     *            the exception
     */
    public static void logExceptionWithTag(String ex_tag, Exception e) {
        Log.e(TAG, "=start=====================================================================");
        if (e != null) {
            if (e.getMessage() != null) {
                Log.e(TAG + "." + ex_tag, e.getMessage());
            }
            e.printStackTrace();
        }
        Log.e(TAG, "=end=======================================================================\n");
    }

    /**
     * Logs a runtime exception or any violation that needs to be checked
     *
     * @param ex_tag
     *            the exception tag
     * @param msg
     *            the exception message
     * @param e
     *            the exception
     */
    public static void logExceptionWithMessage(String ex_tag, String msg, Exception e) {
        Log.e(TAG, "=start=====================================================================");
        if (e != null) {
            if (e.getMessage() != null) {
                if (msg != null) {
                    // The caller's message comes first, followed by a colon and the exception
                    // message. Nothing is logged in between when the exception has no message.
                    Log.e(TAG + "." + ex_tag, msg + ":" + e.getMessage());
                } else {
                    Log.e(TAG + "." + ex_tag, e.getMessage());
                }
            }
            e.printStackTrace();
        }
        Log.e(TAG, "=end=======================================================================\n");
    }

    /**
     * Logs a section of an exception/crash for easier analysis
     *
     * @param tag
     *            the identifier
     * @param content
     *            the section content
     */
    public static void logSection(String tag, String content) {
        // Nothing is written unless both tag and content are present.
        if (tag != null && content != null) {
            Log.e(TAG + "." + tag, "=start=====================================================================");
            Log.e(TAG + "." + tag, content);
            Log.e(TAG + "." + tag, "=end=======================================================================\n");
        }
    }
}
