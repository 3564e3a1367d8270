/*
 * Runs a shell command through su and returns what it printed, as a static helper that needs no
 * activity instance. adbcommand starts a su process, writes the command and an exit line to its
 * input, and reads stdout on the calling thread and stderr on a second thread. It then appends the
 * error lines after the output and waits for the process to end.
 */
package org;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends Activity {

    /**
     * Blocks until the shell closes its output. The result is trimmed, so trailing newlines are
     * dropped, and an empty string means nothing was printed.
     */
    public static String adbcommand(String command) {
        StringBuilder output = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            os.writeBytes(command + "\n");
            os.writeBytes("exit\n"); // fermeture propre du shell
            os.flush();

            // Stderr is drained on its own thread while stdout is read, so a command with many
            // errors can't fill the pipe and block; its lines are tagged [ERR] after all stdout
            // lines.
            BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder errors = new StringBuilder();
            Thread stderrReader = new Thread(() -> {
                try {
                    String errLine;
                    while ((errLine = stderr.readLine()) != null) {
                        Log.e("adbcommand stderr", errLine);
                        errors.append("[ERR] ").append(errLine).append("\n");
                    }
                } catch (IOException e) {
                    Log.e("adbcommand", "Exception", e);
                    errors.append("[EXCEPTION] ").append(e.getMessage());
                }
            });
            stderrReader.start();

            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = stdout.readLine()) != null) {
                Log.d("adbcommand stdout", line);
                output.append(line).append("\n");
            }
            // Joining before the append makes sure the errors builder is complete and no longer
            // written by the reader thread.
            stderrReader.join();
            output.append(errors);

            stdout.close();
            stderr.close();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            Log.e("adbcommand", "Exception", e);
            // A failure such as exec throwing IOException because su is absent becomes an
            // [EXCEPTION] line in the returned text instead of being thrown.
            output.append("[EXCEPTION] ").append(e.getMessage());
        }
        return output.toString().trim();
    }
}
