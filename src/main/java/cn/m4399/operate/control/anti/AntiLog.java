/*
 * Logs anti-addiction events through Logger and, in debug mode, also appends them with a timestamp
 * to a text file in the app's external files directory. The log path and the debug flag are fixed
 * once, when the class is first loaded. File writes run one at a time on a single background
 * thread, so callers never wait on disk input and output.
 */
package cn.m4399.operate.control.anti;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperateSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AntiLog {
    // The pre-defined log file in "${SDCARD_ROOT}/Android/data/${PACKAGE}/files/AntiLog.txt".
    private static final String logPath;
    private static final boolean debug;

    static {
        Context c = OperateSession.getInstance().getContext();
        // Null when no session context exists at class load, which also turns debug off for the
        // life of the process.
        logPath = c == null ? null : c.getExternalFilesDir("") + File.separator + "AntiLog.txt";

        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // Debug needs a log path, a config and the config's debug switch; otherwise the executor
        // and formatter below stay null.
        debug = logPath != null && config != null && config.isDebugEnabled();
    }

    /**
     * Created only in debug mode; log() touches it only when debug is true, so the null case is
     * never dereferenced.
     */
    private static final ExecutorService executor = debug ? Executors.newSingleThreadExecutor() : null;
    private static final SimpleDateFormat dateFormat =
            debug ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA) : null;

    /**
     * All Throwables are swallowed, so a logging failure never reaches a caller such as a
     * heartbeat path.
     */
    static void log(final String message, final Object... args) {
        try {
            if (debug) {
                Logger.debug(message, args);
            } else {
                Logger.info(message, args);
            }

            // Empty messages still reach Logger but are not written to the file.
            if (debug && !TextUtils.isEmpty(message)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        writeToFile(message, args);
                    }
                });
            }
        } catch (Throwable ignored) {

        }
    }

    private static void writeToFile(String message, Object... args) {
        OutputStreamWriter writer = null;
        try {
            if (args != null) {
                // A varargs call with no extra arguments passes an empty array, so formatting
                // still runs; only an explicit null skips it.
                message = String.format(message, args);
            }

            // Opened in append mode, so each call adds a line like "date : message" to the end of
            // the file.
            writer = new OutputStreamWriter(new FileOutputStream(logPath, true));
            writer.write(dateFormat.format(new Date()));
            writer.write(" : ");
            writer.write(message);
            writer.write("\n");
            writer.flush();
        } catch (Throwable ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {

                }
            }
        }
    }
}
