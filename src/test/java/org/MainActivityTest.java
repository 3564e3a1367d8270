/*
 * Tests for MainActivity.adbcommand, which runs a command line through a shell and returns
 * standard output first, with trailing whitespace removed, then each standard error line prefixed
 * with [ERR], in order.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aRootCommandReturnsItsOutput() {
        // The leading spaces of the last line survive, while the trailing spaces and the final
        // newline are removed.
        assertEquals("root\n  ebox", MainActivity.adbcommand("id -un; echo '  ebox  '"));
    }

    @Test
    public void errorLinesFollowTheOutput() {
        assertEquals("out\n[ERR] first\n[ERR] second",
                MainActivity.adbcommand("echo first >&2; echo out; echo second >&2"));
    }

    @Test
    public void errorsThatFillThePipeDoNotStopTheOutput() throws Exception {
        // 20000 error lines are more than a pipe buffer holds, so a command whose error stream is
        // not drained would block; it runs on a daemon thread with a 20 s limit so a hang fails
        // the test instead of stalling it.
        FutureTask<String> command =
                new FutureTask<>(() -> MainActivity.adbcommand("seq 20000 >&2; echo out"));
        Thread thread = new Thread(command);
        thread.setDaemon(true);
        thread.start();
        String output = command.get(20, TimeUnit.SECONDS);
        assertTrue(output.startsWith("out\n[ERR] 1\n"));
        assertTrue(output.endsWith("\n[ERR] 20000"));
    }
}
