/*
 * Sends a plain-text command over TCP to a listener on the loopback address, port 21509.
 * sendRestartCommand sends the restart string on a new thread, so the caller doesn't wait for the
 * connection. Each message opens its own socket, writes, flushes and closes without reading any
 * reply. Errors are printed and swallowed.
 */
package com.lorretra.tools.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * 此工具用于重启Installer的自启动
 */
public class SocketUtil {

    private static final String RESTART_STR = "installer:restart";

    public static void sendRestartCommand() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendSocketMessage(RESTART_STR);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Runs on the caller's thread and blocks until the write finishes or fails.
     */
    public static void sendSocketMessage(String str) {
        String host = "127.0.0.1";
        int port = 21509;
        sendSocketMessage(host, port, str);

    }

    private static void sendSocketMessage(String host, int port, String str) {
        Socket socket = null;
        PrintWriter pw = null;
        OutputStream outputStream = null;
        try {
            socket = new Socket(host, port);
            outputStream = socket.getOutputStream();
            pw = new PrintWriter(outputStream);
            // No newline is added, so after the text the connection simply closes.
            pw.write(str);
            pw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (pw != null) {
                    // Closing the PrintWriter also closes the socket's output stream, so the
                    // closes that follow repeat that step.
                    pw.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
