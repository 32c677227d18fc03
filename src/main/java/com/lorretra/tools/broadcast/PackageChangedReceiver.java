/*
 * Forwards package install and removal broadcasts to DNSSettingService. The package name comes
 * from the intent's data URI; removals go to notifyUninstall and additions to notifyInsApp. A null
 * or empty name ends handling with nothing sent.
 */
package com.lorretra.tools.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorretra.tools.DNSSettingService;

public class PackageChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Package broadcasts carry a package: URI, so the scheme-specific part is the bare package
        // name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if ((packageName != null) && (0 != packageName.length()))
        {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                // Removal of com.lorretra.market returns early, so no notification is sent for it.
                if ("com.lorretra.market".equals(packageName))
                    return;
                DNSSettingService.notifyUninstall(packageName);
            }
        }
        else
        {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
        {
            DNSSettingService.notifyInsApp(packageName);
            return;
        }
    }
}
