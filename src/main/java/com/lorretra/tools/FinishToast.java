/*
 * Builds and shows a full-screen dimmed overlay for one package, taking its text, button label and
 * behaviour from JSON that a shell script prints. It runs as a Runnable, so the caller chooses the
 * thread. The inflated view and the window manager are stored in the shared DNSSettingService
 * fields overlayView and windowManager, which the button and close listeners later read to remove
 * the overlay. If the script prints nothing or bad JSON, no window is added.
 */
package com.lorretra.tools;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretra.tools.utils.ShellUtils;

import org.json.JSONException;
import org.json.JSONObject;

class FinishToast implements Runnable {
    final DNSSettingService dnsSettingService;
    final String packageName;

    FinishToast(DNSSettingService dnsSettingService, String packageName) {
        this.dnsSettingService = dnsSettingService;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // The view is stored on the service before the script runs, so overlayView is set even
        // when run returns early and nothing is added to the window.
        dnsSettingService.overlayView = View.inflate(dnsSettingService.getApplicationContext(), R.layout.install_finish_toast_layout, null);
        // Returning false leaves hover events unconsumed.
        dnsSettingService.overlayView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return false;
            }
        });
        TextView contentTextView = dnsSettingService.overlayView.findViewById(R.id.contentTextView);
        TextView openTextView = dnsSettingService.overlayView.findViewById(R.id.openTextView);
        ImageView cancelImageView = dnsSettingService.overlayView.findViewById(R.id.cancelImageView);
        // Sources command.sh from the package's temp folder under /sdcard/Android/data/.script,
        // passing the quoted package name followed by "=", "=" and "2", and keeps only the success
        // output.
        String successMsg = ShellUtils.execCommand("source " + ShellUtils.quote("/sdcard/Android/data/.script/" + packageName + "/temp/command.sh") + " " + ShellUtils.quote(packageName) + " = = 2", true, true).successMsg;
        // Null or empty output ends the run before any window work is done.
        if (TextUtils.isEmpty(successMsg)) {
            return;
        }
        String button = "";
        String content = "";
        String type = "";
        String toastMessage = "";
        try {
            // The output must be one JSON object with string keys button, content, type and toast;
            // a missing key throws JSONException, which ends the run without showing anything.
            JSONObject jsonObject = new JSONObject(successMsg);
            button = jsonObject.getString("button");
            content = jsonObject.getString("content");
            // "+|+" marks a line break, so "Done+|+Open now" is shown as two lines.
            content = content.replace("+|+", "\n");
            type = jsonObject.getString("type");
            toastMessage = jsonObject.getString("toast");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return;
        }
        // Stored on the service so both listeners can remove the view later.
        dnsSettingService.windowManager = (WindowManager) dnsSettingService.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
        params.x = 0;
        params.y = 0;
        params.format = PixelFormat.RGBA_8888;
        // Keeps the screen on, takes no key focus, and dims whatever is behind by dimAmount.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7f;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.windowAnimations = android.R.style.Animation_Dialog;
        params.setTitle("Toast");
        dnsSettingService.windowManager.addView(dnsSettingService.overlayView, params);
        contentTextView.setText(content);
        openTextView.setText(button);
        // The params are handed on so that the type "1" path can reuse them for the next overlay.
        openTextView.setOnClickListener(new ToastButtonListener(this, type, params, toastMessage));
        cancelImageView.setOnClickListener(new ToastCloseListener(this));

    }
}
