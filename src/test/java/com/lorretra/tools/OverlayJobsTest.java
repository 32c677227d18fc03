/*
 * Tests the service's overlay windows and event posting under Robolectric, with a MockWebServer
 * that answers the market lookups and records posted events. Each test sends the service an intent
 * through onStartCommand and idles the main looper so its posted window work runs. It then
 * inspects the windows held by WindowManagerGlobal, where the last one is the newest overlay. The
 * clear-game-data tests write a command.sh that answers only when its fourth argument is 2 (print
 * the prompt JSON) or 3 (touch a marker file), so a passing test shows the service ran it both
 * ways. Events are read back as the bodies of the POSTs the server records.
 */
package com.lorretra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorretra.tools.example.Emulator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
    /**
     * Prefix of the intent actions the service handles; each test appends a job name such as
     * CLEAR_GAME_DATA or SHOW_SC_TIPS.
     */
    private static final String ACTION = "com.lorretra.tools.intent.action.";
    private static final String GAME = "com.example.game";
    /**
     * Folder where clearGameData writes command.sh and where the script touches its cleared
     * marker; tearDown empties it so a marker from one test can't satisfy another test's wait.
     */
    private static final File SCRIPT_DIR = new File("/sdcard/Android/data/.script/" + GAME + "/temp");
    // one market server for the JVM: the app keeps its event api and channel order
    private static MockWebServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private DNSSettingService service;

    @Before
    public void setUp() throws Exception {
        // The null check keeps server creation to the first setUp; later tests reuse its port, so
        // the URLs in the overrides below stay the same.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    // Answers by path prefix or substring. The memu channel order has one entry
                    // with id 3, and the app info for GAME has id 1042; the QR test expects both
                    // numbers in the decoded page address.
                    if (path.startsWith("/new_market/?action=GetChannelOrder&channel=memu")) {
                        return new MockResponse().setBody("{\"order\":[{\"from\":\"google\",\"id\":\"3\"}]}");
                    } else if (path.startsWith("/new_market/service.php?action=getappinfo&packagename=" + GAME + "&")) {
                        return new MockResponse().setBody("{\"app\":{\"from\":\"google\",\"id\":\"1042\"}}");
                    } else if (path.contains("packagename=com.example.amazon&")) {
                        // from a source with no channel order
                        return new MockResponse().setBody("{\"app\":{\"from\":\"amazon\",\"id\":\"2001\"}}");
                    } else if (path.contains("packagename=com.example.long&")) {
                        // an id too long for a QR code
                        return new MockResponse().setBody("{\"app\":{\"from\":\"google\",\"id\":\"" + "9".repeat(8000) + "\"}}");
                    }
                    // Any other GET gets 404, which the QR failure test relies on for
                    // com.example.other; POSTs get 200 so their bodies can be read by nextEvent.
                    return new MockResponse().setResponseCode(request.getMethod().equals("POST") ? 200 : 404);
                }
            });
            // Port 0 lets the system pick a free port, which server.url then carries into the
            // property overrides.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        }
        // Both the market base and the event host point at the mock server, so lookups and posted
        // events land in the same recorded request queue.
        ShadowSystemProperties.override("lorretra.host.base", server.url("/").toString());
        ShadowSystemProperties.override("lorretra.host.event", server.url("/").toString());
        ShadowSystemProperties.override("lorretra.channel", "memu");
        Emulator.install(app, GAME, "Game");
        // create() runs onCreate and get() returns the instance, so start can call onStartCommand
        // on it directly.
        service = Robolectric.buildService(DNSSettingService.class).create().get();
    }

    @After
    public void tearDown() {
        // listFiles gives null when the folder was never made, for example in tests that write no
        // script, so an empty array is used instead; only the files are deleted, not the folder.
        for (File file : SCRIPT_DIR.listFiles() == null ? new File[0] : SCRIPT_DIR.listFiles()) {
            file.delete();
        }
    }

    private void start(Intent intent) {
        // Flags 0 and start id 1. Idling afterwards runs what the service posted to the main
        // looper, such as adding its overlay view, before the test looks at the windows.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> windows() {
        // Root views of the windows added through the WindowManager, in the order they were added.
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    private static void tap(int id) {
        // Clicks the view with this id in the most recently added window, then idles so the
        // click's posted work, such as removing the window or showing a toast, completes.
        windows().get(windows().size() - 1).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clearGameData(String script) throws Exception {
        SCRIPT_DIR.mkdirs();
        try (FileWriter writer = new FileWriter(new File(SCRIPT_DIR, "command.sh"))) {
            writer.write(script);
        }
        start(new Intent(ACTION + "CLEAR_GAME_DATA").putExtra("packageName", GAME));
    }

    private static String askWith(String type) {
        // With fourth argument 2 the script prints the dialog JSON carrying the given type; with 3
        // it touches the cleared marker; with any other argument it prints nothing. The +|+ in the
        // content is expected to become a line break, as the first test asserts.
        return "if [ \"$4\" = 2 ]; then echo '{\"button\":\"立即清除\",\"content\":\"清除数据？+|+需重新下载\","
                + "\"type\":\"" + type + "\",\"toast\":\"正在清除\"}'; fi\n"
                + "if [ \"$4\" = 3 ]; then touch " + SCRIPT_DIR + "/cleared; fi\n";
    }

    private static JSONObject nextEvent() throws Exception {
        RecordedRequest request;
        // Skips GETs (market lookups) until a POST arrives. takeRequest gives null after 10
        // seconds with no request, and the getBody call below then fails the test.
        do {
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request != null && !request.getMethod().equals("POST"));
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void clearGameDataAsksThenPostsTheClickAndRunsTheScript() throws Exception {
        clearGameData(askWith("0"));
        // The single window is the prompt built from the script's JSON: its content goes to
        // contentTextView and its button to openTextView.
        assertEquals(1, windows().size());
        assertEquals("清除数据？\n需重新下载", ((TextView) windows().get(0).findViewById(R.id.contentTextView)).getText());
        assertEquals("立即清除", ((TextView) windows().get(0).findViewById(R.id.openTextView)).getText());
        tap(R.id.openTextView);
        // With type 0, clicking the button closes the prompt, shows the JSON's toast text, posts a
        // click event and runs the script again with argument 3.
        assertEquals(0, windows().size());
        assertEquals("正在清除", ShadowToast.getTextOfLatestToast());
        JSONObject event = nextEvent();
        assertEquals("click", event.getString("op"));
        assertEquals("game-cleardata", event.getString("module"));
        assertEquals(GAME, event.getString("packageAppName"));
        assertEquals("Game", event.getString("appName"));
        assertEquals("memu", event.getString("channelId"));
        // The marker appears only when the script runs with argument 3, so this wait proves that
        // the click ran it.
        Host.await(() -> new File(SCRIPT_DIR, "cleared").exists());
    }

    @Test
    public void clearGameDataCancelSilentOrInvalidScriptShowsNothing() throws Exception {
        clearGameData(askWith("0"));
        tap(R.id.cancelImageView);
        assertEquals(0, windows().size());
        // A script that prints nothing gives no window.
        clearGameData("true\n");
        assertEquals(0, windows().size());
        // JSON with a button but no content or type also gives no window.
        clearGameData("echo '{\"button\":\"立即清除\"}'\n");
        assertEquals(0, windows().size());
    }

    /**
     * NATIVE graphics give the bitmap real pixels, so ZXing can decode them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrToastDrawsTheAppsMarketPage() throws Exception {
        // With type 1, the button is expected to replace the prompt with a QR window instead of
        // clearing.
        clearGameData(askWith("1"));
        tap(R.id.openTextView);
        assertEquals(1, windows().size());
        final ImageView qr = windows().get(0).findViewById(R.id.qrImageView);
        // The QR image arrives only after the market lookups over HTTP, so each check idles the
        // looper before looking at the drawable.
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return qr.getDrawable() != null;
        });
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Copies the ARGB pixels into the array that RGBLuminanceSource reads; HybridBinarizer
        // turns them into the black and white matrix that QRCodeReader decodes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The expected address carries the app id 1042 and the channel order id 3, both served by
        // the dispatcher above.
        assertEquals("http://www.market.example/apps-1042-3.html", text);
        // Tapping the window's main layout closes it.
        tap(R.id.mainLayout);
        assertEquals(0, windows().size());
    }

    private ImageView showQrToast(String packageName) {
        // Calls showQrToast directly with default layout params, skipping the prompt, and returns
        // the QR view of the window it adds.
        service.showQrToast((WindowManager) app.getSystemService(Application.WINDOW_SERVICE),
                new WindowManager.LayoutParams(), packageName);
        return windows().get(windows().size() - 1).findViewById(R.id.qrImageView);
    }

    @Test
    public void qrToastForAnAppTheMarketLacksOrWhoseCodeIsTooLong() throws Exception {
        // Three failing lookups: com.example.other gets 404, com.example.amazon has a from value
        // that the memu order does not list, and com.example.long has an 8000-digit id.
        Emulator.install(app, "com.example.other", "Other");
        Emulator.install(app, "com.example.amazon", "Amazon");
        Emulator.install(app, "com.example.long", "Long");
        showQrToast("com.example.other");
        showQrToast("com.example.amazon");
        showQrToast("com.example.long");
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Three toasts means all three attempts have ended; the latest toast text must equal
            // the given message.
            return ShadowToast.shownToastCount() == 3
                    && "生成二维码失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void qrToastForAnAdaptiveIcon() throws Exception {
        // Adaptive icon with a colour background and a bitmap foreground; the test only checks
        // that the QR image is still produced for this icon type.
        AdaptiveIconDrawable icon = new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888)));
        // Both the icon and the unbadged icon are set, so the same drawable is returned whichever
        // of the two the service reads.
        shadowOf(app.getPackageManager()).setApplicationIcon(GAME, icon);
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(GAME, icon);
        final ImageView qr = showQrToast(GAME);
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return qr.getDrawable() != null;
        });
    }

    @Test
    public void scriptTipsRestartTheGameOrTheInstaller() throws Exception {
        start(new Intent(ACTION + "SHOW_SC_TIPS").putExtra("packageName", GAME).putExtra("type", 2));
        // Type 2 is expected to show no tip.
        assertEquals(0, windows().size());
        start(new Intent(ACTION + "SHOW_SC_TIPS").putExtra("packageName", GAME).putExtra("type", 0));
        start(new Intent(ACTION + "SHOW_SC_TIPS").putExtra("packageName", GAME).putExtra("type", 0));
        // Two type 0 intents still leave one window: a repeat does not stack a second tip.
        assertEquals(1, windows().size());
        tap(R.id.confirmTextView);
        assertEquals(0, windows().size());
        // Confirming a type 0 tip force-stops the game, which the shadow ActivityManager records.
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).isPackageForceStopped(GAME));
        // The relaunch is delayed: nothing has started right after the click, and the launcher
        // activity starts once 500 ms of looper time have passed.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(GAME + "/.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());

        start(new Intent(ACTION + "SHOW_SC_TIPS").putExtra("packageName", GAME).putExtra("type", 1));
        // Closing a type 1 tip with its close icon removes it and sends nothing to the installer
        // port.
        tap(R.id.closeImageView);
        assertEquals(0, windows().size());
        // Listening on 21509 lets the test read what the service sends there; setSoTimeout makes
        // accept fail after 10 s instead of hanging.
        try (ServerSocket installer = new ServerSocket(21509, 0, InetAddress.getByName("127.0.0.1"))) {
            installer.setSoTimeout(10000);
            start(new Intent(ACTION + "SHOW_SC_TIPS").putExtra("packageName", GAME).putExtra("type", 1));
            tap(R.id.confirmTextView);
            try (Socket socket = installer.accept()) {
                assertEquals("installer:restart",
                        new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void crashEventIsPostedForKnownApps() throws Exception {
        // The unknown package posts nothing, so the first POST that nextEvent reads is the crash
        // event for GAME.
        start(new Intent(ACTION + "CRASH_EVENT").putExtra("packageName", "com.example.unknown"));
        start(new Intent(ACTION + "CRASH_EVENT").putExtra("packageName", GAME));
        JSONObject event = nextEvent();
        assertEquals("crash", event.getString("op"));
        assertEquals("launcher-app_crash", event.getString("module"));
        assertEquals("Game", event.getString("appName"));
        assertEquals(GAME, event.getString("packageAppName"));
        assertEquals("1.0", event.getString("packageAppVer"));
        assertEquals("crash", event.getString("crashType"));
        assertEquals("tools_1.0", event.getString("marketVersion"));
    }
}
