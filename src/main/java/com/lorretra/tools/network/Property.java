/*
 * Reads emulator-wide settings from system properties under the lorretra prefix, returning a fixed
 * default when a key is unset.
 */
package com.lorretra.tools.network;

import android.os.SystemProperties;

/**
 * 读取 PC 端程序在模拟器上设置的系统属性
 */
public class Property
{
    public static String getWifiName()
    {
        // EmulatorWifiManager builds its network's SSID from this value, so a setprop of
        // lorretra.wifi.name made before the network is joined changes the name it joins.
        return SystemProperties.get("lorretra.wifi.name", "AndroidWifi");
    }

    public static String getChannel()
    {
        return SystemProperties.get("lorretra.channel", "");
    }

    public static String getHostMacProp()
    {
        return SystemProperties.get("lorretra.host.mac", "");
    }

    public static String getMemuVersion()
    {
        return SystemProperties.get("lorretra.version", "");
    }

    public static String getBaseHostName()
    {
        return SystemProperties.get("lorretra.host.base", NetworkConstant.BASE_URL);
    }

    public static String getEventHostName()
    {
        return SystemProperties.get("lorretra.host.event", NetworkConstant.BASE_URL);
    }
}
