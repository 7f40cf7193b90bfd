/*
 * Runs a single command line in a child sh or su process by writing it to the shell's standard
 * input. It then reads the combined output to the end and waits for the exit code, which it
 * returns. The output is only logged, and only when isNeedResultMsg is set.
 */
package com.mt.retail.mtutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShellUtils {

    /**
     * Runs the command in a shell, through su when isRoot.
     *
     * @return the shell's exit code, or -1 when it could not be run.
     */
    public static int execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        try {
            // stderr is merged into stdout, so one reader drains both and the child can't stall on
            // a full error pipe.
            Process process = new ProcessBuilder(isRoot ? "su" : "sh").redirectErrorStream(true).start();
            try (OutputStream os = process.getOutputStream()) {
                // The appended exit ends the shell after the command, and closing the stream
                // signals end of input.
                os.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream is = process.getInputStream()) {
                byte[] buf = new byte[1024];
                // Output is read to the end before waitFor, because a child blocked on a full
                // output pipe would never exit.
                for (int n; (n = is.read(buf)) > 0; ) {
                    output.write(buf, 0, n);
                }
            }
            int result = process.waitFor();
            if (isNeedResultMsg) {
                MtLog.d("execCommand %s: %d %s", command, result, output.toString("UTF-8"));
            }
            return result;
        } catch (IOException | InterruptedException e) {
            MtLog.w("execCommand %s failed: %s", command, e.toString());
            return -1;
        }
    }
}
