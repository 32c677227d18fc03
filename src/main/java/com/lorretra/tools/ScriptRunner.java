/*
 * Sources the same per-package command.sh as FinishToast, but with "3" as the last argument, and
 * discards the result.
 */
package com.lorretra.tools;

import com.lorretra.tools.utils.ShellUtils;

class ScriptRunner implements Runnable {
    final ToastButtonListener listener;

    ScriptRunner(ToastButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ShellUtils.execCommand("source " + ShellUtils.quote("/sdcard/Android/data/.script/" + listener.finishToast.packageName + "/temp/command.sh") + " " + ShellUtils.quote(listener.finishToast.packageName) + " = = 3", true, true);
    }
}
