/*
 * Checks service startup. The Robolectric application is MyApplication, and getInstance returns
 * that same object. Creating DNSSettingService opens servers that accept connections on ports
 * 21507 and 21508, and destroying it unregisters exactly two broadcast receivers.
 */
package com.lorretra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void serviceStartsItsServers() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        ServiceController<DNSSettingService> service = Robolectric.buildService(DNSSettingService.class).create();
        for (int port : new int[]{21507, 21508}) {
            try (Socket socket = Host.connect(port)) {
                assertTrue(socket.isConnected());
            }
        }
        // Counting just before destroy means receivers registered earlier by anything cancel out;
        // only a drop of exactly two passes.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        service.destroy();
        assertEquals(receivers - 2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
