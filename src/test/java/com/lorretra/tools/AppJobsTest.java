/*
 * Tests the service's jobs under Robolectric. setUp installs a game with a launcher activity and
 * creates a fresh DNSSettingService. Each job is driven by handing an intent straight to
 * onStartCommand and then idling the main looper. Where a job reports to the PC side, a Host bound
 * to port 21505 catches the message; other tests check the device state afterwards, such as
 * toasts, accounts, the time zone or files.
 */
package com.lorretra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.lorretra.tools.example.Emulator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Job actions are this prefix followed by the job name, for example GET_INSTALLED_APPS.
     */
    private static final String ACTION = "com.lorretra.tools.intent.action.";
    private static final String GAME = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();
    private DNSSettingService service;

    @Before
    public void setUp() {
        // The package name, the MainActivity launcher that install adds, the label Game and
        // version code 1 are what the expected messages below are built from.
        Emulator.install(app, GAME, "Game");
        service = Robolectric.buildService(DNSSettingService.class).create().get();
    }

    private void start(Intent intent) {
        // Every call uses start id 1, since each test works against its own freshly built service.
        service.onStartCommand(intent, 0, 1);
        // Idling runs work the job posted to the main thread before any assertion reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent launchInfo(String packageName) {
        return new Intent(ACTION + "GET_LAUNCH_ACTIVITY_NAME").putExtra("packageName", packageName);
    }

    @Test
    public void launchActivityNameOrError() throws Exception {
        // This package has no launcher activity, which the test expects to be reported as an
        // error.
        PackageInfo library = new PackageInfo();
        library.packageName = "com.example.library";
        shadowOf(app.getPackageManager()).installPackage(library);
        try (Host host = new Host()) {
            // The test expects no message for an empty package name, since the next message it
            // reads must be the one about the game.
            start(launchInfo(""));
            start(launchInfo(GAME));
            // A found launcher is reported as package/activity class.
            assertEquals("get-launch-info:com.example.game/com.example.game.MainActivity", host.next());
            start(launchInfo("com.example.library"));
            assertEquals("get-launch-info:error", host.next());
        }
    }

    @Test
    public void installedUserAppsInBase64() throws Exception {
        try (Host host = new Host()) {
            start(new Intent(ACTION + "GET_INSTALLED_APPS"));
            String message = host.next();
            assertTrue(message.startsWith("getapps-"));
            // The first 8 characters are the getapps- prefix; the remainder decodes to entries of
            // the form package-label-versionCode; such as com.example.game-Game-1;.
            String apps = new String(Base64.decode(message.substring(8), Base64.DEFAULT));
            assertTrue(apps, apps.contains("com.example.game-Game-1;"));
        }
    }

    @Test
    public void appFlagSavesTheIconAndReports() throws Exception {
        try (Host host = new Host()) {
            start(new Intent(ACTION + "GET_APP_FLAG_INFO").putExtra("packageName", GAME));
            String message = host.next();
            // The message ends in five two-digit groups and milliseconds, for example
            // appflag-com.example.game-com.example.game.MainActivity-Game-05:17:09:30:12.345.
            assertTrue(message, message.matches(
                    "appflag-com\\.example\\.game-com\\.example\\.game\\.MainActivity-Game-\\d\\d(:\\d\\d){4}\\.\\d{3}"));
        }
        // The icon is expected at the path FileUtil.saveImage writes to, and it must be non-empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/flagCache/" + GAME + ".png").length() > 0);
    }

    @Test
    public void packageChangesAreReportedButNotTheMarketsRemoval() throws Exception {
        try (Host host = new Host()) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("notifyinsapp-" + GAME, host.next());
            // The removal of com.lorretra.market is expected to send nothing, so the next message
            // read must be the game's removal.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.lorretra.market")));
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("uninstallflag-" + GAME, host.next());
        }
    }

    @Test
    public void installResultConfirmsOrLogs() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // MergeSplitApk is called directly with the status an installer would send; a
        // pending-user-action result must start the nested confirm intent as an activity.
        new MergeSplitApk().onReceive(app, new Intent("android.intent.action.xapk_installer")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        new MergeSplitApk().onReceive(app, new Intent("android.intent.action.xapk_installer")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        // 6 is the value of STATUS_FAILURE_STORAGE, so the log line is the status followed by the
        // status message.
        assertEquals("Install failed! 6, no space", ShadowLog.getLogsForTag("MergeSplitApk").get(0).msg);
    }

    @Test
    public void timezoneIsSetWithKyivAsKiev() {
        start(new Intent(ACTION + "SET_TIMEZONE").putExtra("timezone", "Europe/Kyiv"));
        // The job is given Europe/Kyiv, and the test expects the default zone to end up as the
        // Europe/Kiev ID.
        assertEquals("Europe/Kiev", TimeZone.getDefault().getID());
    }

    @Test
    public void clearGoogleAccountRemovesEveryAccount() {
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAccount(new Account("player@example.com", "com.google"));
        // An account of a type other than com.google is added so the test can check that it is
        // removed as well.
        shadowOf(accountManager).addAccount(new Account("other@example.com", "com.example"));
        start(new Intent(ACTION + "CLEAR_GOOGLE_ACCOUNT"));
        assertEquals(0, accountManager.getAccounts().length);
    }

    @Test
    public void resetGoogleAccountRemovesTheAdvertisingIdSettings() throws Exception {
        // the root shell starts in the working directory: the device's root here
        File settings = new File("data/data/com.google.android.gms/shared_prefs/adid_settings.xml");
        // The relative path resolves against the working directory, so the folders are created
        // there first.
        settings.getParentFile().mkdirs();
        assertTrue(settings.createNewFile());
        start(new Intent(ACTION + "RESET_GOOGLE_ACCOUNT"));
        // The job is expected to delete the file.
        assertFalse(settings.exists());
    }

    @Test
    public void tipsToasts() {
        // With no key extra, the toast names F11.
        start(new Intent(ACTION + "SHOW_FULLSCREEN_TIPS"));
        assertEquals("按 F11 键退出全屏", ShadowToast.getTextOfLatestToast());
        start(new Intent(ACTION + "SHOW_FULLSCREEN_TIPS").putExtra("key", "F12"));
        assertEquals("按 F12 键退出全屏", ShadowToast.getTextOfLatestToast());
        start(new Intent(ACTION + "NO_MORE_DISK_SIZE_ERROR"));
        assertEquals("存储空间不足，请检查磁盘容量", ShadowToast.getTextOfLatestToast());
    }
}
