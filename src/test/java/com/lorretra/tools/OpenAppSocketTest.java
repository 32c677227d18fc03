/*
 * Drives the service's socket command server end to end. After DNSSettingService is created under
 * Robolectric, the test writes an open line and then a close line for an installed package to port
 * 21507. It checks that open starts the package's launcher activity, and that close writes an am
 * start command for the home launcher to am.log in the working directory.
 */
package com.lorretra.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorretra.tools.example.Emulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.net.Socket;

/** One test: the service's 21507 server lives as long as this JVM. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppSocketTest {

    @Test
    public void openStartsTheLauncherActivityAndCloseGoesHome() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Emulator.install(app, "com.example.game", "Game");
        Robolectric.buildService(DNSSettingService.class).create();
        final Intent[] started = new Intent[1];
        send("open:com.example.game");
        // getNextStartedActivity takes the entry off the queue, so the result is kept in started
        // for the assertion after the wait.
        Host.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.example.game/.MainActivity", started[0].getComponent().flattenToShortString());
        // home is the launcher, started with the am command
        final File amLog = new File("am.log");
        // Deleting any am.log from an earlier run means the check below can pass only once this
        // close command has written the file.
        amLog.delete();
        send("close:com.example.game");
        Host.await(() -> amLog.exists() && new String(Files.readAllBytes(amLog.toPath())).equals(
                "start --user 0 -n com.lorretra.launcher2/com.lorretra.launcher.Launcher\n"));
    }

    private static void send(String line) throws Exception {
        // One connection per line: the PrintWriter autoflushes on println, and try-with-resources
        // then closes the socket.
        try (Socket socket = Host.connect(21507)) {
            new PrintWriter(socket.getOutputStream(), true).println(line);
        }
    }
}
