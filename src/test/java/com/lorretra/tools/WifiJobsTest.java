package com.lorretra.tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lorretra.tools.example.EmulatorWifiManager;
import com.lorretra.tools.utils.DNSSettingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorWifiManager.class)
public class WifiJobsTest {
    private static final String ACTION = "com.lorretra.tools.intent.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    private DNSSettingService service;

    @Before
    public void setUp() {
        // a new device: nothing cached from the one before
        ReflectionHelpers.setStaticField(DNSSettingUtils.class, "wifiManager", null);
        EmulatorWifiManager.of(app).join();
        service = Robolectric.buildService(DNSSettingService.class).create().get();
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    private WifiConfiguration network() {
        return wifiManager.getConfiguredNetworks().get(0);
    }

    @Test
    public void dnsMakesTheNetworkStatic() throws Exception {
        start(new Intent(ACTION + "DNS").putExtra("ip", "192.168.232.9").putExtra("length", 24)
                .putExtra("gateway", "192.168.232.1").putExtra("dns1", "1.1.1.1").putExtra("dns2", "8.8.8.8"));
        Host.await(() -> network().getIpAssignment() == IpConfiguration.IpAssignment.STATIC
                && network().getStaticIpConfiguration() != null);
        assertEquals("192.168.232.9/24", network().getStaticIpConfiguration().getIpAddress().toString());
        try (Host host = new Host()) {
            start(new Intent(ACTION + "GET_WIFI_STATUS"));
            assertEquals("get-wifi-status wifi_enable:on;dhcp_enable:static;dns1:1.1.1.1;dns2:8.8.8.8;"
                    + "gateway:192.168.232.1;netmask:24;ip:192.168.232.9", host.next());
        }
    }
}
