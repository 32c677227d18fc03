/*
 * Single-method callback that hands a Bitmap to the implementer through onQrCodeLoadFinished.
 */
package com.lorretra.tools.listener;

import android.graphics.Bitmap;

public interface QrCodeLoadFinished
{
    public void onQrCodeLoadFinished(Bitmap bitmap);
}
