package com.lorretra.tools.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorretra.tools.DNSSettingService;

public class PackageChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
        String str = paramIntent.getData().getSchemeSpecificPart();
        if ((str != null) && (0 != str.length()))
        {
            if (paramIntent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                if ("com.lorretra.market".equals(str))
                    return;
                DNSSettingService.notifyUninstall(str);
            }
        }
        else
        {
            return;
        }
        if (paramIntent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
        {
            DNSSettingService.notifyInsApp(str);
            return;
        }
    }
}
