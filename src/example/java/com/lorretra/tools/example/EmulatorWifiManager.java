package com.lorretra.tools.example;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpConfiguration;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorretra.tools.network.Property;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

/**
 * Stand-in for the emulator's Wi-Fi, not part of the app: one network, named by the Wi-Fi name
 * property, with a DHCP lease; while Wi-Fi is off the configured networks read as none, and
 * Wi-Fi switched on joins that network again when nothing is configured.
 */
@Implements(WifiManager.class)
public class EmulatorWifiManager extends ShadowWifiManager {

    /**
     * While Wi-Fi is off this reads as null, not as an empty list, so callers must check for null
     * before iterating.
     */
    @Implementation
    protected List<WifiConfiguration> getConfiguredNetworks() {
        return isWifiEnabled() ? super.getConfiguredNetworks() : null;
    }

    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        super.setWifiEnabled(enabled);
        // Joins only when nothing is configured, so switching Wi-Fi on again does not add the
        // network a second time.
        if (enabled && super.getConfiguredNetworks().isEmpty()) {
            join();
        }
        // Always reports success, whatever was asked.
        return true;
    }

    /** Joins the emulator's network: configured, connected, with its DHCP lease. */
    public void join() {
        // This calls the superclass, not the override: the override calls join while nothing is
        // configured, so calling it here would recurse without end.
        super.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        // The configuration holds the name in double quotes, as Android stores UTF-8 SSIDs; the
        // connection info below takes it bare.
        config.SSID = "\"" + Property.getWifiName() + "\"";
        config.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
        // Each call adds one more configured network.
        int networkId = addNetwork(config);
        WifiInfo wifiInfo = getConnectionInfo();
        ShadowWifiInfo shadowWifiInfo = Shadow.extract(wifiInfo);
        shadowWifiInfo.setSSID(Property.getWifiName());
        shadowWifiInfo.setNetworkId(networkId);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = address(2);
        dhcpInfo.gateway = address(1);
        dhcpInfo.dns1 = address(1);
        dhcpInfo.netmask = 0x00ffffff;
        setDhcpInfo(dhcpInfo);
        ShadowConnectivityManager connectivityManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivityManager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** 192.168.232.host, the emulator's Wi-Fi network, in DhcpInfo's byte order. */
    private static int address(int host) {
        // The first octet sits in the lowest byte: address(2) is 0x02E8A8C0, read as
        // 192.168.232.2.
        return 192 | 168 << 8 | 232 << 16 | host << 24;
    }

    public static EmulatorWifiManager of(Context context) {
        return Shadow.extract(context.getSystemService(Context.WIFI_SERVICE));
    }
}
