/*
 * Wraps android.util.Log so that every call does nothing unless WindSettings.isDebugEnabled() is
 * true. When logging is on, each entry's tag names the file and line of the code that called the
 * log method, found on the current thread's stack, and the message is prefixed with that caller's
 * class and method name.
 */
package app.ui;

import android.util.Log;

public class Logger {

    private final String tagPrefix;

    public Logger(Class type) {
        this.tagPrefix = "** " + type.getSimpleName();
    }

    private String[] buildLogTag() {
        String tag = this.tagPrefix;
        // Fallback pair of a tag and an empty prefix, used when the stack is too short to find the
        // caller.
        String[] result = new String[] {tag, ""};
        if (isLoggingEnabled()) {
            // Get method caller
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack.length > 4) {
                // Index 4 is the caller only while exactly one public log method sits between it
                // and buildLogTag; another wrapper layer would report the wrong frame.
                StackTraceElement stackTrace = stack[4];
                tag = this.tagPrefix;
                String className = stackTrace.getClassName();
                if (className != null) {
                    String items[] = className.split("\\.");
                    if (items.length > 0) {
                        // Keeps the part after the last dot, so a.b.Foo gives Foo; a nested class
                        // keeps its $ suffix.
                        className = items[items.length - 1];
                        tag = className;
                    }
                }
                // Example: a call from parseDates gives the tag **(DisplayFormat.java:116) and the
                // prefix DisplayFormat#parseDates: .
                result[0] = "**(" + stackTrace.getFileName() + ":" + stackTrace.getLineNumber() + ")";
                result[1] = tag + "#" + stackTrace.getMethodName() + ": ";
            }
        }
        return result;
    }

    private boolean isLoggingEnabled() {
        return WindSettings.isDebugEnabled();
    }

    /**
     * Creates a logging entry with debug level.
     * @param message The message to log
     */
    public void logDebug(String message) {
        if (isLoggingEnabled()) {
            String[] tag = buildLogTag();
            Log.d(tag[0], tag[1] + message);
        }
    }

    /**
     * @param message Message to display
     * @param exception The exception to display
     */
    public void logException(Object message, Exception exception) {
        if (isLoggingEnabled()) {
            String str;
            // A null message falls back to the exception text, or to No message when both are
            // null.
            if (message == null) {
                if (exception != null) {
                    str = exception.toString();
                }
                else {
                    str = "No message";
                }
            }
            else {
                str = message.toString();
            }

            String[] tag = buildLogTag();
            Log.e(tag[0], tag[1] + str, exception);
        }
    }

    public void logError(String message) {
        if (isLoggingEnabled()) {
            String[] tag = buildLogTag();
            Log.e(tag[0], tag[1] + message);
        }
    }

    public void logInfo(String message) {
        if (isLoggingEnabled()) {
            String[] tag = buildLogTag();
            Log.i(tag[0], tag[1] + message);
        }
    }
}
