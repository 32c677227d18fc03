/*
 * Dismisses the overlay from the cancel icon and clears both shared service fields. The null check
 * makes later taps do nothing.
 */
package com.lorretra.tools;

import android.view.View;

class ToastCloseListener implements View.OnClickListener {
    final FinishToast finishToast;

    ToastCloseListener(FinishToast finishToast) {
        this.finishToast = finishToast;
    }

    @Override
    public void onClick(View v) {
        if (finishToast.dnsSettingService.windowManager != null && finishToast.dnsSettingService.overlayView != null) {
            finishToast.dnsSettingService.windowManager.removeView(finishToast.dnsSettingService.overlayView);
            finishToast.dnsSettingService.overlayView = null;
            finishToast.dnsSettingService.windowManager = null;
        }
    }
}
