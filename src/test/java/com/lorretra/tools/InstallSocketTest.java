/*
 * Drives the service's install server on port 21508 by sending install:<path> lines and reading
 * one reply line per connection. It builds xapk archives on the fly and checks the replies and
 * their effects: a single APK with an OBB file, a manifest large enough that one read of its
 * compressed entry cannot take it all, a split package that goes through a package installer
 * session, and bad input that is answered with null.
 */
package com.lorretra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lorretra.tools.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** One test: the service's 21508 server lives as long as this JVM. */
@RunWith(RobolectricTestRunner.class)
public class InstallSocketTest {
    /**
     * The same relative path serves as the zip entry name and the manifest's install path, so the
     * OBB should land at that path under external storage.
     */
    private static final String OBB = "Android/obb/com.example.game/main.1.com.example.game.obb";

    /**
     * Each entry's content is its own name, so an extracted file's length equals its name's
     * length; a null manifest leaves manifest.json out of the archive.
     */
    private static File xapk(String manifest, String... entries) throws Exception {
        File file = File.createTempFile("app", ".xapk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (manifest != null) {
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(manifest.getBytes("UTF-8"));
            }
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes("UTF-8"));
            }
        }
        return file;
    }

    private static String install(String path) throws Exception {
        // connect waits until the server started by the service's onCreate accepts connections.
        try (Socket socket = Host.connect(21508)) {
            new PrintWriter(socket.getOutputStream(), true).println("install:" + path);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    public void installsObbAndSingleOrSplitApks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(DNSSettingService.class).create();
        File single = xapk("{\"package_name\":\"com.example.game\",\"expansions\":[{\"file\":\"" + OBB
                + "\",\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"" + OBB + "\"}]}",
                "com.example.game.apk", OBB);
        File apk = new File(Environment.getDataDirectory(), ".install/com.example.game.apk");
        // The reply is the absolute path of the APK copied under the data directory's .install
        // folder, and the archive itself must be deleted afterwards.
        assertEquals(apk.getAbsolutePath(), install(single.getPath()));
        assertTrue(apk.canRead());
        assertFalse(single.exists());
        // The OBB content is its own path, so its length must equal OBB.length().
        assertEquals(OBB.length(), new File(Environment.getExternalStorageDirectory(), OBB).length());
        // a manifest too big for one read of its compressed entry
        StringBuilder name = new StringBuilder();
        // The fixed seed gives the same 150000 letters from a to z on every run, since the upper
        // bound 'z' + 1 is exclusive.
        new Random(1).ints(150000, 'a', 'z' + 1).forEach(c -> name.append((char) c));
        File big = xapk("{\"package_name\":\"com.example.big\",\"name\":\"" + name + "\"}", "com.example.big.apk");
        assertEquals(new File(apk.getParentFile(), "com.example.big.apk").getAbsolutePath(), install(big.getPath()));

        File split = xapk("{\"package_name\":\"com.example.split\",\"split_apks\":[{\"file\":\"base.apk\",\"id\":\"base\"},"
                + "{\"file\":\"config.arm64_v8a.apk\",\"id\":\"config.arm64_v8a\"}]}", "base.apk", "config.arm64_v8a.apk");
        // A split package replies with the text null. Instead, it must open exactly one installer
        // session and leave a broadcast aimed at MergeSplitApk that carries the package name, with
        // no extracted base.apk left behind.
        assertEquals("null", install(split.getPath()));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MergeSplitApk.class.getName(), result.getComponent().getClassName());
        assertEquals("com.example.split", result.getStringExtra("packageName"));
        assertFalse(new File(app.getExternalFilesDir("com.example.split"), "base.apk").exists());
        // An APK path that does not exist must not open a second session, so the count stays 1.
        ZipUtils.installSplitApks(Collections.singletonList("/nonexistent/base.apk"), "com.example.split");
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // A path that does not exist and an archive without manifest.json are both answered with
        // null.
        assertEquals("null", install("/nonexistent/app.xapk"));
        assertEquals("null", install(xapk(null, "com.example.game.apk").getPath()));
    }
}
