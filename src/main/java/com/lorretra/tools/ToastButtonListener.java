/*
 * Handles the overlay's open button. For type "1" it asks the service to show a QR overlay using
 * the same window manager and params. Any other type sends a game-cleardata click event with the
 * app's label, shows the toast text if there is any, and runs ScriptRunner on a new thread. Either
 * way the current overlay view is then removed and cleared.
 */
package com.lorretra.tools;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorretra.tools.network.NetworkRequest;
import com.lorretra.tools.network.PointEventUtils;

class ToastButtonListener implements View.OnClickListener {
    final FinishToast finishToast;
    final String type;
    final WindowManager.LayoutParams params;
    final String toastMessage;

    ToastButtonListener(FinishToast finishToast, String type, WindowManager.LayoutParams params, String toastMessage) {
        this.finishToast = finishToast;
        this.type = type;
        this.params = params;
        this.toastMessage = toastMessage;
    }

    @Override
    public void onClick(View v) {
        // This is an exact string match, so an empty type or any other value takes the else path.
        if (type.equals("1")) {
            finishToast.dnsSettingService.showQrToast(finishToast.dnsSettingService.windowManager, params, finishToast.packageName);
        } else {
            PackageManager pm = finishToast.dnsSettingService.getPackageManager();
            try {
                // If the package is not installed, no event is sent, but the toast and the script
                // still run.
                ApplicationInfo appInfo = pm.getApplicationInfo(finishToast.packageName, 0);
                String appName = appInfo.loadLabel(pm).toString();
                NetworkRequest.sendPointEvent(PointEventUtils.getClickHeader("game-cleardata", finishToast.packageName, appName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(toastMessage)) {
                Toast.makeText(finishToast.dnsSettingService.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
            // A separate thread keeps the click handler from waiting on the shell command.
            new Thread(new ScriptRunner(this)).start();
        }
        // Unlike the close path, windowManager stays set here and nothing is null-checked first.
        finishToast.dnsSettingService.windowManager.removeView(finishToast.dnsSettingService.overlayView);
        finishToast.dnsSettingService.overlayView = null;

    }
}
