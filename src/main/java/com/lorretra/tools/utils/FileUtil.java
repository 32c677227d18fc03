/*
 * Writes a bitmap as a PNG under external storage, one file per package name.
 */
package com.lorretra.tools.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * 保存应用图标到 Download/flagCache/包名.png
     */
    public static void saveImage(Bitmap bitmap, String packageName) {
        File imgFolder = new File(Environment.getExternalStorageDirectory(), "Download/flagCache");
        // The result of mkdirs is ignored; if the folder cannot be made, opening the file throws,
        // and the error is only printed.
        imgFolder.mkdirs();
        FileOutputStream out = null;
        try {
            // Any icon already saved for the same package is overwritten.
            out = new FileOutputStream(new File(imgFolder, packageName + ".png"));
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
