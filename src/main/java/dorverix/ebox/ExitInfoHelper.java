/*
 * Logs, at error level under one tag, the process exit records the system kept for this app, so
 * the reason for an earlier shutdown can be read from logcat. checkLastExit asks ActivityManager
 * for up to five records and prints a header with their count. For each record it then prints the
 * reason, importance, status, time, description, memory figures and any trace text, framed by
 * separator lines. getReasonString turns the numeric reason into a label. Nothing is returned and
 * no state is kept between calls, and before Android 11 only a warning is written.
 */
package dorverix.ebox;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

public class ExitInfoHelper {
    private static final String TAG = "EXIT_INFO";

    /**
     * An exception from the service lookup or the history query is caught by the outer handler and
     * only logged, so callers never see it; a failure partway through the loop stops logging of
     * the remaining records.
     */
    public static void checkLastExit(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // Récupère les 5 dernières raisons de fermeture
                List<ApplicationExitInfo> exitInfos = am.getHistoricalProcessExitReasons(
                        null, // null = notre app
                        0,    // Tous les PIDs
                        5     // 5 derniers événements
                );

                Log.e(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                // With no recorded exits the size is 0, so only this header and its two separator
                // lines are written and the loop body never runs.
                Log.e(TAG, "Found " + exitInfos.size() + " exit events");
                Log.e(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                for (int i = 0; i < exitInfos.size(); i++) {
                    ApplicationExitInfo info = exitInfos.get(i);

                    // Codes not listed in the switch come back with their raw number, e.g. a code
                    // of 99 becomes OTHER (99).
                    String reason = getReasonString(info.getReason());

                    Log.e(TAG, "");
                    // Numbering is 1-based for display, so the first record, at index 0, is shown
                    // as EXIT EVENT #1; records are listed in the order the returned list holds
                    // them.
                    Log.e(TAG, "\u2550\u2550\u2550 EXIT EVENT #" + (i + 1) + " \u2550\u2550\u2550");
                    Log.e(TAG, "REASON: " + reason);
                    Log.e(TAG, "IMPORTANCE: " + info.getImportance());
                    Log.e(TAG, "STATUS: " + info.getStatus());
                    // getTimestamp gives milliseconds since the epoch, which is what the Date
                    // constructor expects, so the log shows a readable date string.
                    Log.e(TAG, "TIMESTAMP: " + new Date(info.getTimestamp()));
                    Log.e(TAG, "DESCRIPTION: " + info.getDescription());
                    // The API reports PSS and RSS in kilobytes, hence the unit suffix.
                    Log.e(TAG, "PSS: " + info.getPss() + " KB");
                    Log.e(TAG, "RSS: " + info.getRss() + " KB");

                    // Lire le trace si disponible
                    InputStream traceStream = info.getTraceInputStream();
                    // A null stream means no trace was kept for this record, which is then closed
                    // off with just its fields.
                    if (traceStream != null) {
                        // A failed trace read is caught here so the remaining events are still
                        // logged. The reader is closed once read.
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(traceStream))) {
                            StringBuilder trace = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // The line breaks are put back because readLine strips them, and
                                // the whole trace goes out as one log message.
                                trace.append(line).append("\n");
                            }
                            // An empty stream leaves the builder empty, so no TRACE line is logged
                            // for it.
                            if (trace.length() > 0) {
                                Log.e(TAG, "TRACE:\n" + trace);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error reading trace", e);
                        }
                    }

                    Log.e(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking exit info", e);
            }
        } else {
            Log.w(TAG, "ApplicationExitInfo requires Android 11+");
        }
    }

    /**
     * Maps an ApplicationExitInfo reason code to a short label for the log.
     */
    private static String getReasonString(int reason) {
        // The ApplicationExitInfo constants exist only from Android 11, so below that every code
        // maps to UNKNOWN; checkLastExit only calls this on Android 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            switch (reason) {
                case ApplicationExitInfo.REASON_CRASH:
                    return "CRASH (Java Exception)";
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return "NATIVE CRASH (C++/Segfault) \u26a0\ufe0f\u26a0\ufe0f\u26a0\ufe0f";
                case ApplicationExitInfo.REASON_ANR:
                    return "ANR (Application Not Responding)";
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return "LOW_MEMORY (OOM Kill)";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return "EXCESSIVE_RESOURCE (CPU/Memory)";
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                    return "USER_STOPPED";
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    return "DEPENDENCY_DIED";
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return "EXIT_SELF (Process.killProcess)";
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return "INITIALIZATION_FAILURE";
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    return "PERMISSION_CHANGE";
                case ApplicationExitInfo.REASON_SIGNALED:
                    return "SIGNALED (Kill signal)";
                default:
                    return "OTHER (" + reason + ")";
            }
        }
        return "UNKNOWN";
    }
}
