/*
 * Handles PackageInstaller status broadcasts sent under the action
 * android.intent.action.xapk_installer. A pending-user-action status launches the confirmation
 * intent carried in the extras. Every listed failure status is logged with its message, and
 * success or unknown statuses do nothing.
 */
package com.lorretra.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;

public class MergeSplitApk extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.xapk_installer".equals(intent.getAction())) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // A missing status reads as 65535, which matches no case and falls to default.
        int status = bundle.getInt(PackageInstaller.EXTRA_STATUS, 65535);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirmIntent = (Intent) bundle.get(Intent.EXTRA_INTENT);
                // The receiver's context is not an activity, so the confirmation screen must start
                // in a new task.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmIntent);
                break;

            }
            case PackageInstaller.STATUS_SUCCESS: {

                break;

            }
            // All failure statuses fall through to one shared logging block.
            case PackageInstaller.STATUS_FAILURE:

            case PackageInstaller.STATUS_FAILURE_ABORTED:

            case PackageInstaller.STATUS_FAILURE_BLOCKED:

            case PackageInstaller.STATUS_FAILURE_CONFLICT:

            case PackageInstaller.STATUS_FAILURE_INVALID:

            case PackageInstaller.STATUS_FAILURE_STORAGE:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: {
                String message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.d("MergeSplitApk", "Install failed! " + status + ", " + message);
                break;

            }
            default: {
                break;

            }
        }
    }

}
