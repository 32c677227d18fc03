/*
 * Runs on each broadcast it receives and applies the same two independent checks as BootReceiver.
 * Each check that passes sends DNSSettingService a start intent with the GET_WIFI_STATUS action
 * and the string extra wifi_available set to "true".
 */
package com.lorretra.tools.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lorretra.tools.DNSSettingService;
import com.lorretra.tools.utils.DNSSettingUtils;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (DNSSettingUtils.isNetworkAvaliable(context))
        {
            Intent serviceIntent = new Intent(context, DNSSettingService.class);
            serviceIntent.setAction("com.lorretra.tools.intent.action.GET_WIFI_STATUS");
            // The value is text, not a boolean, and matches what BootReceiver sends, so the
            // service handles both receivers alike.
            serviceIntent.putExtra("wifi_available", "true");
            context.startService(serviceIntent);
        }
        // This block runs only on API 23 and up, whether or not the first block already started
        // the service.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
            {
                Intent serviceIntent = new Intent(context, DNSSettingService.class);
                serviceIntent.setAction("com.lorretra.tools.intent.action.GET_WIFI_STATUS");
                serviceIntent.putExtra("wifi_available", "true");
                context.startService(serviceIntent);
            }
        }
    }
}
