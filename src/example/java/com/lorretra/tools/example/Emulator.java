package com.lorretra.tools.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.lorretra.tools.DNSSettingService;
import com.lorretra.tools.MergeSplitApk;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Android system's part, under Robolectric: boots the app on a stand-in emulator, reads adb
 * shell lines from standard input and prints what shows on the device after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorWifiManager.class)
public class Emulator {
    private static final String END = "\u0000end";
    private static final long TICK_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private DNSSettingService service;
    private int startId;
    private int toastCount;
    private int logCount;
    private final List<View> windows = new ArrayList<>();
    private final Set<Intent> answered = new HashSet<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Emulator.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Installs a user app with a launcher activity, as `pm install` does, without the broadcast. */
    public static void install(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        // the stand-in app icon: a solid amber square, apart from the QR code's black and white
        Bitmap iconBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        iconBitmap.eraseColor(Color.rgb(0xFF, 0xB3, 0x00));
        BitmapDrawable icon = new BitmapDrawable(context.getResources(), iconBitmap);
        pm.setApplicationIcon(packageName, icon);
        pm.setUnbadgedApplicationIcon(packageName, icon);
    }

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(END);
            }
        });
        reader.setDaemon(true);
        reader.start();

        EmulatorWifiManager.of(app).join();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        tick();
        System.out.println("booted; reading adb shell lines");
        int endTicks = -1;
        while (endTicks != 0) {
            String line = lines.poll(TICK_MS, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                endTicks = 30; // let what is under way finish
            } else if (line != null && !line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                try {
                    handle(line.trim().split("\\s+"));
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            tick();
            if (endTicks > 0) {
                endTicks--;
            }
        }
    }

    private void handle(String[] words) throws Exception {
        String command = words[0] + (words.length > 1 ? " " + words[1] : "");
        if (command.equals("am startservice") || command.equals("am broadcast")) {
            Intent intent = new Intent();
            for (int i = 2; i + 1 < words.length; i += 2) {
                String value = words[i + 1];
                switch (words[i]) {
                    case "-a": intent.setAction(value); break;
                    case "-d": intent.setData(Uri.parse(value)); break;
                    case "--es": intent.putExtra(value, words[i + 2]); i++; break;
                    case "--ei": intent.putExtra(value, Integer.parseInt(words[i + 2])); i++; break;
                    default: break; // -n: the app has one service
                }
            }
            if (command.equals("am broadcast")) {
                app.sendBroadcast(intent);
            } else {
                app.startService(intent.setComponent(new ComponentName(app, DNSSettingService.class)));
            }
        } else if (command.equals("pm install") && words.length == 4) {
            install(app, words[2], words[3]);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + words[2])));
        } else if (words[0].equals("setprop") && words.length == 3) {
            ShadowSystemProperties.override(words[1], words[2]);
        } else if (words[0].equals("tap") && words.length == 2) {
            int id = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
            for (View window : windowViews()) {
                View view = id == 0 ? null : window.findViewById(id);
                if (view != null) {
                    view.performClick();
                    return;
                }
            }
            System.out.println("no view " + words[1]);
        } else {
            System.out.println("unknown: " + String.join(" ", words));
        }
    }

    /** Lets the main looper run for one tick and prints what the device shows that is new. */
    private void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DNSSettingService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        completeInstallSessions();
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<View> now = windowViews();
        for (View window : now) {
            if (!windows.contains(window)) {
                List<CharSequence> texts = new ArrayList<>();
                texts(window, texts);
                System.out.println("window: " + texts);
            }
        }
        for (View window : windows) {
            if (!now.contains(window)) {
                System.out.println("window closed");
            }
        }
        windows.clear();
        windows.addAll(now);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity: " + (intent.getComponent() != null
                    ? intent.getComponent().flattenToShortString() : intent.getAction()));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logCount < logs.size(); logCount++) {
            System.out.println("log: " + logs.get(logCount).tag + ": " + logs.get(logCount).msg);
        }
    }

    /**
     * Robolectric completes a committed install session at once, with no status; the system installer
     * asks the user first: each such result reaches MergeSplitApk again as STATUS_PENDING_USER_ACTION.
     */
    private void completeInstallSessions() {
        for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(MergeSplitApk.class.getName())
                    && !sent.hasExtra(PackageInstaller.EXTRA_STATUS) && answered.add(sent)) {
                app.sendBroadcast(new Intent(sent)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
            }
        }
    }

    private static List<View> windowViews() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    private static void texts(View view, List<CharSequence> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
