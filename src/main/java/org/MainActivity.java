package org;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {

    /**
     * Runs the command in a root shell. This only works on a device where su exists and grants
     * access.
     */
    public static String adbcommand(String command) {
        StringBuilder output = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            os.writeBytes(command + "\n");
            // The trailing exit lets the shell terminate, so the stdout read below reaches end of
            // stream.
            os.writeBytes("exit\n"); // fermeture propre du shell
            os.flush();

            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = stdout.readLine()) != null) {
                Log.d("adbcommand stdout", line);
                output.append(line).append("\n");
            }

            // Stderr is read only after stdout reaches end of stream, and its lines are tagged
            // [ERR] after all stdout lines.
            BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = stderr.readLine()) != null) {
                Log.e("adbcommand stderr", line);
                output.append("[ERR] ").append(line).append("\n");
            }

            stdout.close();
            stderr.close();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            Log.e("adbcommand", "Exception", e);
            output.append("[EXCEPTION] ").append(e.getMessage());
        }
        // The output is trimmed, so a command with no output returns an empty string.
        return output.toString().trim();
    }
}
