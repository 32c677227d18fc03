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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
        if (DNSSettingUtils.isNetworkAvaliable(paramContext) == true)
        {
            Intent intent = new Intent(paramContext, DNSSettingService.class);
            intent.setAction("com.lorretra.tools.intent.action.GET_WIFI_STATUS");
            intent.putExtra("wifi_available", "true");
            paramContext.startService(intent);
        }
        if (Build.VERSION.SDK_INT > 22)
        {
            WifiManager wifiManager = (WifiManager) paramContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int i = wifiManager.getWifiState();
            if (i == 3)
            {
                Intent intent = new Intent(paramContext, DNSSettingService.class);
                intent.setAction("com.lorretra.tools.intent.action.GET_WIFI_STATUS");
                intent.putExtra("wifi_available", "true");
                paramContext.startService(intent);
            }
        }
    }
}
