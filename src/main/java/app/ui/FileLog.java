package app.ui;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Appends log lines to a file if a log path is available.
 */
public class FileLog {

    private File logFile = null;
    /**
     * While logPath is null, writeLog does nothing. Writing also requires API 26 or later for
     * java.nio.file.
     */
    private Path logPath = null;

    public FileLog(Context context) {}

    public void log(String tag, String msg) {
        writeLog(tag, msg, null);
    }

    public void writeLog(final String tag, final String msg, final Exception ex) {
        if ((null != logPath) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

            // A null tag falls back to the log file name, so logFile must be set whenever logPath
            // is.
            final String logtag = tag == null ? logFile.getName() : tag;
            final String logmsg = msg == null ? (ex == null ? "" : ex.getMessage()) : msg;
            // The line holds time as HH:MM:SS, then the tag padded or cut to 12 characters. For
            // example, "BoatSpeedActivity" becomes "BoatSpeedAct".
            final String line = String.format("%tT %-12.12s %s", new Date(), logtag, logmsg);
            List<String> lines = new LinkedList<>();
            lines.add(line);
            if (ex != null) {
                for (StackTraceElement ste : ex.getStackTrace()) {
                    lines.add(String.format("     %s", ste.toString()));
                }
            }
            try {
                // Each call appends, creating the file if needed. I/O errors are printed and never
                // thrown to the caller.
                Files.write(logPath, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
