package com.lorretra.tools;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/** The PC program's listener on 127.0.0.1:21505, and waits for the service's threads. */
class Host implements AutoCloseable {
    private final ServerSocket serverSocket;

    Host() throws Exception {
        serverSocket = new ServerSocket();
        // Reuse must be set before bind so that a socket left over from the previous test on this
        // port does not stop the new bind.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 21505));
        // accept gives up after 5 seconds with a SocketTimeoutException, so a job that never
        // reports fails the test instead of hanging it.
        serverSocket.setSoTimeout(5000);
    }

    /** What the service sends on its next connection. */
    String next() throws Exception {
        try (Socket socket = serverSocket.accept()) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // The loop reads until the service closes the connection, so one message is one whole
            // connection.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    public void close() throws Exception {
        serverSocket.close();
    }

    /** A connection to one of the service's servers, once it listens. */
    static Socket connect(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                // Only a refused connection is retried; any other failure goes straight to the
                // caller.
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so the method never returns normally on a timeout.
        fail("timed out");
    }
}
