/*
 * Looks up this app's version and other installed apps' icons and labels through the
 * application-wide PackageManager, and applies a static IP setup through DNSSettingUtils.
 * setStaticNetwork follows a fixed order: reset when every input is empty, otherwise initialise,
 * stage the IP, gateway and DNS values with fallbacks, commit them, and then, on SDK levels above
 * KITKAT, build a full static configuration on a background thread and reconnect.
 */
package com.lorretra.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorretra.tools.MyApplication;
import com.lorretra.tools.R;

import java.net.InetAddress;

public class Utils {
    public static final String PREFIX_LAUNCHER = "com.lorretra.launcher";
    public static final String PREFIX_MARKET = "com.lorretra.market";
    /**
     * the ICON of APP
     */
    public static Drawable getAppIcon(String packageName) {
        // Uses the application instance, so this works without an Activity context; an unknown
        // package prints the stack trace and yields null.
        PackageManager pmanager = MyApplication.getInstance().getPackageManager();
        try {
            return pmanager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * the LABEL of APP
     */
    public static String getAppName(String packageName) {
        PackageManager pmanager = MyApplication.getInstance().getPackageManager();
        try {
            // The label is read from the ApplicationInfo; an unknown package gives an empty string
            // rather than null.
            ApplicationInfo ai = pmanager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return pmanager.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * set the static network.
     * @param dns1 dns1 can be "auto"
     */
    public static boolean setStaticNetwork(final Context context, final Handler handler, final String ip, final int length, final String gateway, final String dns1, final String dns2) {
        // All inputs empty with length 0 means clear the configuration: it resets and returns
        // false, so false does not always mean failure.
        if(TextUtils.isEmpty(ip) && length == 0 && TextUtils.isEmpty(gateway) && TextUtils.isEmpty(dns1) && TextUtils.isEmpty(dns2)){
            DNSSettingUtils.resetWifiConfiguration(context);
            return false;
        }

        // Initialisation must succeed before any setter runs; on failure a toast is shown and
        // nothing is staged or committed.
        if (!DNSSettingUtils.initWifiConfiguration(context)) {
            Toast.makeText(context, context.getString(R.string.init_wifi_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!TextUtils.isEmpty(ip)) {
            if (length != 0) {
                DNSSettingUtils.setIP(ip, length);
            } else {
                DNSSettingUtils.setIP(ip, 24);
            }
        }
        if (!TextUtils.isEmpty(gateway)) {
            DNSSettingUtils.setGateway(gateway);
        } else {
            // The staged gateway falls back to this fixed address, while the thread-built
            // configurations below fall back to 192.168.1.1.
            DNSSettingUtils.setGateway("10.0.3.2");
        }
        if (!TextUtils.isEmpty(dns1)) {
            // "auto" skips setDNS1; staging of dns2 and commitChange still run afterwards for both
            // SDK branches.
            if(dns1.equals("auto")){
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InetAddress _ip = InetAddress.getByName(TextUtils.isEmpty(ip) ? "192.168.1.128" : ip);
                                int _length = length == 0 ? 24 : length;
                                InetAddress _gateway = InetAddress.getByName(TextUtils.isEmpty(gateway) ? "192.168.1.1" : gateway);
                                InetAddress _dns1 = InetAddress.getByName("8.8.8.8");
                                InetAddress _dns2 = InetAddress.getByName(TextUtils.isEmpty(dns2) ? "8.8.4.4" : dns2);
                                DNSSettingUtils.setStaticIpConfiguration(
                                        _ip,
                                        _length,
                                        _gateway,
                                        _dns1,
                                        _dns2);
                                // The full static configuration is applied first, then the staged
                                // one is reset and the connection restarted through the caller's
                                // handler.
                                DNSSettingUtils.resetWifiConfiguration(context);
                                DNSSettingUtils.reconnectNetwork(context,handler);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else{
                    DNSSettingUtils.resetWifiConfiguration(context);
                }
            } else {
                DNSSettingUtils.setDNS1(dns1);
            }
        }
        if (!TextUtils.isEmpty(dns2)) {
            DNSSettingUtils.setDNS2(dns2);
        } else {
            DNSSettingUtils.setDNS2("8.8.4.4");
        }

        // Commits every value staged above in one step, so it must come after all the setters.
        DNSSettingUtils.commitChange();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only an explicit dns1 does work here; an empty dns1 or "auto" makes this thread
                // end at once.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    if (!TextUtils.isEmpty(dns1) && !"auto".equals(dns1)) {
                        try {
                            InetAddress _ip = InetAddress.getByName(TextUtils.isEmpty(ip) ? "192.168.1.128" : ip);
                            int _length = length == 0 ? 24 : length;
                            InetAddress _gateway = InetAddress.getByName(TextUtils.isEmpty(gateway) ? "192.168.1.1" : gateway);
                            InetAddress _dns1 = InetAddress.getByName(dns1);
                            InetAddress _dns2 = InetAddress.getByName(TextUtils.isEmpty(dns2) ? "8.8.4.4" : dns2);
                            DNSSettingUtils.setStaticIpConfiguration(
                                    _ip,
                                    _length,
                                    _gateway,
                                    _dns1,
                                    _dns2);
                            DNSSettingUtils.reconnectNetwork(context, handler);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

        // True only means the change was committed and the thread started, not that the network is
        // up.
        return true;
    }

    public static String getToolsVersionName() {
        String versionName = "";
        try {
            // Reads this app's own versionName; a failed lookup leaves it as an empty string.
            versionName = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
