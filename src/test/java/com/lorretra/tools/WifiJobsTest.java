/*
 * Exercises the service's Wi-Fi and DNS jobs under Robolectric, with EmulatorWifiManager shadowing
 * WifiManager. Each test starts a job by calling onStartCommand directly. It then reads the
 * configured network back from WifiManager, or reads the line the service sends to a Host opened
 * for the test. DNS jobs switch the network between a static configuration and DHCP, status jobs
 * report a semicolon-separated key:value line, and reconnect jobs report when the network is gone
 * or back. Static changes are awaited, and network reads retry while a reconnect briefly leaves no
 * network.
 */
package com.lorretra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lorretra.tools.bean.WifiInfo;
import com.lorretra.tools.example.EmulatorWifiManager;
import com.lorretra.tools.utils.DNSSettingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorWifiManager.class)
public class WifiJobsTest {
    private static final String ACTION = "com.lorretra.tools.intent.action.";
    private static final String DHCP_STATUS = "wifi_enable:on;dhcp_enable:auto;dns1:192.168.232.1;dns2:0.0.0.0;"
            + "gateway:192.168.232.1;netmask:24;ip:192.168.232.2";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    private DNSSettingService service;

    @Before
    public void setUp() {
        // a new device: nothing cached from the one before
        ReflectionHelpers.setStaticField(DNSSettingUtils.class, "wifiManager", null);
        ReflectionHelpers.setStaticField(DNSSettingUtils.class, "wifiConf", null);
        EmulatorWifiManager.of(app).join();
        service = Robolectric.buildService(DNSSettingService.class).create().get();
    }

    private void start(Intent intent) {
        // Unlike in the overlay tests, the looper is not idled here; tests that need posted work
        // to run idle it themselves.
        service.onStartCommand(intent, 0, 1);
    }

    private WifiConfiguration network() throws Exception {
        // a job's reconnect switches Wi-Fi off for a moment: the network reads as none then
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        // Up to 500 tries 10 ms apart, about 5 seconds; if the list is still null, networks.get
        // throws and the test fails.
        for (int i = 0; networks == null && i < 500; i++) {
            Thread.sleep(10);
            networks = wifiManager.getConfiguredNetworks();
        }
        return networks.get(0);
    }

    private boolean isStatic() throws Exception {
        // Both conditions are needed: a STATIC assignment and a static configuration present.
        return network().getIpAssignment() == IpConfiguration.IpAssignment.STATIC
                && network().getStaticIpConfiguration() != null;
    }

    private void awaitStatic() throws Exception {
        Host.await(this::isStatic);
        Thread.sleep(200); // the job's reconnect follows
    }

    private static Intent dns(String dns1) {
        // Extras for the DNS job: address, prefix length 24, gateway and two DNS servers. Only
        // dns1 varies, so that "auto" can be tested.
        return new Intent(ACTION + "DNS").putExtra("ip", "192.168.232.9").putExtra("length", 24)
                .putExtra("gateway", "192.168.232.1").putExtra("dns1", dns1).putExtra("dns2", "8.8.8.8");
    }

    @Test
    public void dnsMakesTheNetworkStaticAndWifiStatusReportsIt() throws Exception {
        start(dns("1.1.1.1"));
        awaitStatic();
        assertEquals("192.168.232.9/24", network().getStaticIpConfiguration().getIpAddress().toString());
        WifiInfo info = new WifiInfo();
        // getDNS1 fills the given WifiInfo with both DNS servers of the current network.
        DNSSettingUtils.getDNS1(info);
        assertEquals("1.1.1.1", info.getDns1());
        assertEquals("8.8.8.8", info.getDns2());
        try (Host host = new Host()) {
            start(new Intent(ACTION + "GET_WIFI_STATUS"));
            // After the static change, dhcp_enable reads static and the values are those of the
            // DNS intent.
            assertEquals("get-wifi-status wifi_enable:on;dhcp_enable:static;dns1:1.1.1.1;dns2:8.8.8.8;"
                    + "gateway:192.168.232.1;netmask:24;ip:192.168.232.9", host.next());
            // connected to no saved network: the mode is unknown, not the last network's
            wifiManager.removeNetwork(network().networkId);
            start(new Intent(ACTION + "GET_WIFI_STATUS"));
            assertTrue(host.next().startsWith("get-wifi-status wifi_enable:on;dhcp_enable:error;"));
        }
    }

    @Test
    public void dnsAutoOrWithoutValuesGoesBackToDhcp() throws Exception {
        // dns1 "auto" is expected to select DHCP.
        start(dns("auto"));
        Host.await(() -> network().getIpAssignment() == IpConfiguration.IpAssignment.DHCP);
        start(dns("1.1.1.1"));
        awaitStatic();
        // An intent with no extras, or with an empty ip, also restores DHCP, and the change is
        // already there when start returns.
        start(new Intent(ACTION + "DNS"));
        assertEquals(IpConfiguration.IpAssignment.DHCP, network().getIpAssignment());
        start(dns("1.1.1.1"));
        awaitStatic();
        start(new Intent(ACTION + "DNS").putExtra("ip", ""));
        assertEquals(IpConfiguration.IpAssignment.DHCP, network().getIpAssignment());
    }

    @Test
    public void dnsWithWifiOffOrNoNetworkShowsTheErrorAndChangesNothing() throws Exception {
        wifiManager.setWifiEnabled(false);
        start(dns("1.1.1.1"));
        assertEquals(app.getString(R.string.init_wifi_error), ShadowToast.getTextOfLatestToast());
        // With Wi-Fi still off, this DHCP request adds no toast; the count below includes only the
        // two static requests.
        start(new Intent(ACTION + "DNS"));
        wifiManager.setWifiEnabled(true);
        assertEquals(IpConfiguration.IpAssignment.DHCP, network().getIpAssignment());
        start(new Intent(ACTION + "DNS")); // the job now holds this network
        wifiManager.removeNetwork(network().networkId);
        start(dns("1.1.1.1"));
        // Two toasts: one for the request made with Wi-Fi off, and one for the request made with
        // no network.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void customDnsUsesTheEmulatorsAddress() throws Exception {
        start(new Intent(ACTION + "CUSTOM_DNS").putExtra("dns1", "1.1.1.1").putExtra("dns2", "8.8.8.8"));
        awaitStatic();
        assertEquals("IP address 192.168.232.2/24 Gateway 192.168.232.1  DNS servers: [ 1.1.1.1 8.8.8.8 ] Domains ",
                network().getStaticIpConfiguration().toString());
        // Without DNS extras, the job returns the network to DHCP.
        start(new Intent(ACTION + "CUSTOM_DNS"));
        assertEquals(IpConfiguration.IpAssignment.DHCP, network().getIpAssignment());
    }

    @Test
    public void wifiAvailableStatusFromTheDhcpLease() throws Exception {
        try (Host host = new Host()) {
            // wifi_available "true" makes the report start with wifi-available instead of
            // get-wifi-status and carry the DHCP lease values.
            start(new Intent(ACTION + "GET_WIFI_STATUS").putExtra("wifi_available", "true"));
            assertEquals("wifi-available " + DHCP_STATUS, host.next());
        }
    }

    @Test
    public void reconnectWifiReportsWhenTheNetworkIsGoneAndBack() throws Exception {
        try (Host host = new Host()) {
            // off is expected to remove the network, so getConfiguredNetworks gives null, and to
            // report reset_completed off; on brings the network back and reports reset_completed
            // on.
            start(new Intent(ACTION + "RECONNECT_WIFI").putExtra("toogle_state", "off"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("reset_completed off", host.next());
            assertNull(wifiManager.getConfiguredNetworks());
            start(new Intent(ACTION + "RECONNECT_WIFI").putExtra("toogle_state", "on"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("reset_completed on", host.next());
        }
    }

    @Test(expected = SocketTimeoutException.class)
    public void reconnectWifiGivesUpAfterTenTries() throws Exception {
        // A Wi-Fi name other than the emulator's network, which the job is expected never to find.
        ShadowSystemProperties.override("lorretra.wifi.name", "OtherWifi");
        try (Host host = new Host()) {
            start(new Intent(ACTION + "RECONNECT_WIFI").putExtra("toogle_state", "on"));
            // After 12 seconds of looper time the looper is idle, so no retries remain queued; no
            // report was sent, so host.next throws the expected SocketTimeoutException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
            host.next();
        }
    }

    @Test
    public void assistantCheckReconnectsWhenNoNetworkIsConfigured() throws Exception {
        // With no network configured, the assistant check is expected to reconnect and leave one
        // configured network.
        wifiManager.removeNetwork(network().networkId);
        start(new Intent(ACTION + "CHECK_IS_WIFI_ASSISTANT_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
    }

    @Test
    public void bootAndNetworkChangeStartTheWifiStatus() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Four started services are read from the two broadcasts; if fewer were started,
        // getNextStartedService gives null and getAction fails the test.
        for (int i = 0; i < 4; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ACTION + "GET_WIFI_STATUS", started.getAction());
            assertEquals("true", started.getStringExtra("wifi_available"));
        }
    }
}
