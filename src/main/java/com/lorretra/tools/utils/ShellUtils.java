/*
 * Runs shell commands in one of two ways. execCommand starts a single sh or su process, feeds it
 * the commands on standard input followed by exit, and collects the exit code and, optionally, the
 * trimmed output and error text. execArgs starts the program directly from an argument list, with
 * no shell parsing, and returns only its exit code. quote makes one argument safe to paste into a
 * command string meant for execCommand.
 */
package com.lorretra.tools.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * 在 sh 或 su 中执行命令
 */
public class ShellUtils {

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(command, isRoot, true);
    }

    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        return execCommand(Collections.singletonList(command), isRoot, isNeedResultMsg);
    }

    public static CommandResult execCommand(List<String> commands, boolean isRoot, boolean isNeedResultMsg) {
        CommandResult commandResult = new CommandResult();
        // This value stays -1 when starting the process, writing to it or waiting for it fails,
        // because those exceptions are only printed.
        commandResult.result = -1;
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Each command goes on its own line, encoded in the platform's default charset.
                os.write((command + "\n").getBytes());
            }
            // Sending exit and then closing standard input makes the shell stop after the last
            // command, so the reads below reach end of stream.
            os.writeBytes("exit\n");
            os.close();
            final ByteArrayOutputStream error = new ByteArrayOutputStream();
            final InputStream errorStream = process.getErrorStream();
            // Standard error is drained on a second thread while this one drains standard output;
            // reading only one stream could block if the process fills the other stream's pipe.
            Thread errorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(errorStream, error);
                }
            });
            errorThread.start();
            ByteArrayOutputStream success = new ByteArrayOutputStream();
            copy(process.getInputStream(), success);
            // The join ensures all error text has been copied before the buffer is read.
            errorThread.join();
            commandResult.result = process.waitFor();
            // When no messages are requested, successMsg and errorMsg stay null.
            if (isNeedResultMsg) {
                commandResult.successMsg = success.toString().trim();
                commandResult.errorMsg = error.toString().trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return commandResult;
    }

    /**
     * 以参数列表执行一条命令，参数不经 shell 解析
     */
    public static int execArgs(String... args) {
        try {
            // Error output is merged into standard output, and that output is read and discarded
            // so the process cannot block on a full pipe.
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            copy(process.getInputStream(), new ByteArrayOutputStream());
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 单引号包起一个 shell 参数
     */
    public static String quote(String arg) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it; for
        // example it's becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
