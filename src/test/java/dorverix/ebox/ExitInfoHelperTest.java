/*
 * Tests for ExitInfoHelper.checkLastExit: each test registers fake process exits with the
 * ActivityManager shadow, runs the check, then reads back the messages logged under the EXIT_INFO
 * tag. The first test expects the report to stop at five exits and to give each reason a label and
 * each trace in full. The second expects a reason with no label to show as OTHER with its number,
 * and an empty trace to print nothing.
 */
package dorverix.ebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExitInfoHelperTest {

    /**
     * Adds one exit record for this app's process with the given reason; a null trace leaves the
     * record without a trace stream, so both the traced and untraced paths can be built.
     */
    private static void exited(int reason, String trace) {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationExitInfoBuilder exit = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
                .setProcessName(app.getPackageName());
        if (trace != null) exit.setTraceInputStream(new ByteArrayInputStream(trace.getBytes()));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo(exit.build());
    }

    /**
     * Runs the check once and returns every message logged under EXIT_INFO, in logged order.
     */
    private static List<String> log() {
        ExitInfoHelper.checkLastExit(RuntimeEnvironment.getApplication());
        return ShadowLog.getLogsForTag("EXIT_INFO").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void theLastFiveExitsAreLoggedWithTheirLabelsAndTraces() {
        // Six exits are registered but the log must count five: the crash plus four of the five
        // low-memory exits, so exactly four LOW_MEMORY lines appear.
        for (int i = 0; i < 5; i++) exited(ApplicationExitInfo.REASON_LOW_MEMORY, null);
        exited(ApplicationExitInfo.REASON_CRASH, "java.lang.IllegalStateException\n\tat Main");

        List<String> log = log();
        assertTrue(log.contains("Found 5 exit events"));
        assertTrue(log.contains("REASON: CRASH (Java Exception)"));
        // The trace is expected verbatim after "TRACE:" and a newline, with a newline added after
        // its last line.
        assertTrue(log.contains("TRACE:\njava.lang.IllegalStateException\n\tat Main\n"));
        assertEquals(4, log.stream().filter("REASON: LOW_MEMORY (OOM Kill)"::equals).count());
    }

    @Test
    public void aReasonWithoutLabelShowsItsNumber() {
        exited(ApplicationExitInfo.REASON_FREEZER, "");

        List<String> log = log();
        assertTrue(log.contains("REASON: OTHER (" + ApplicationExitInfo.REASON_FREEZER + ")"));
        // An empty trace string must not produce any TRACE line.
        assertTrue(log.stream().noneMatch(l -> l.startsWith("TRACE")));
    }
}
