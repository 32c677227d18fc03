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

import java.io.PrintWriter;
import java.net.Socket;

/** One test: the service's 21507 server lives as long as this JVM. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppSocketTest {

    @Test
    public void openStartsTheLauncherActivity() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Emulator.install(app, "com.example.game", "Game");
        Robolectric.buildService(DNSSettingService.class).create();
        final Intent[] started = new Intent[1];
        Host.await(() -> {
            try (Socket socket = new Socket("127.0.0.1", 21507)) {
                new PrintWriter(socket.getOutputStream(), true).println("open:com.example.game");
                return true;
            } catch (java.net.ConnectException e) {
                return false;
            }
        });
        Host.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.example.game/.MainActivity", started[0].getComponent().flattenToShortString());
    }
}
