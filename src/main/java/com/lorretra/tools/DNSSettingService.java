package com.lorretra.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorretra.tools.bean.WifiInfo;
import com.lorretra.tools.broadcast.NetworkChangeReceiver;
import com.lorretra.tools.broadcast.PackageChangedReceiver;
import com.lorretra.tools.listener.QrCodeLoadFinished;
import com.lorretra.tools.listener.ScriptExecuteListener;
import com.lorretra.tools.network.CrashHeader;
import com.lorretra.tools.network.NetworkRequest;
import com.lorretra.tools.network.PointEventUtils;
import com.lorretra.tools.network.Property;
import com.lorretra.tools.utils.DNSSettingUtils;
import com.lorretra.tools.utils.FileUtil;
import com.lorretra.tools.utils.QRUtils;
import com.lorretra.tools.utils.ShellUtils;
import com.lorretra.tools.utils.SocketUtil;
import com.lorretra.tools.utils.Utils;
import com.lorretra.tools.utils.ZipUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import overlay.ScriptTipsView;

public class DNSSettingService extends Service {
    /**
     * Listener for the open and close command protocol. It is assigned on the thread started by
     * startSocketServer and stays null if binding port 21507 fails.
     */
    ServerSocket serverSocket;
    /**
     * The connection currently accepted on port 21507. This field is overwritten on each accept
     * and closed in that loop's finally block.
     */
    Socket clientSocket;
    /**
     * Used only by the script overlay. The runnable posted by showScriptOverlay assigns it, and
     * cancel() sets it back to null after removing the view.
     */
    WindowManager windowManager;
    View overlayView;
    /**
     * Prevents a second script overlay from being shown. The posted runnable sets it to true, and
     * both execute and cancel set it back to false.
     */
    boolean overlayShowing = false;
    /**
     * Retries left for the polling loops with message codes 0 and 1. Both codes share this counter
     * and reset it to 10 when they finish or give up. A status of "reset" in loop 0 re-polls
     * without spending a retry.
     */
    private int retryCount = 10;
    /**
     * Edge length in pixels of the QR bitmap. showQrToast writes it before starting QrCodeTask,
     * and doInBackground reads it on the worker thread.
     */
    int qrSize;
    private PackageChangedReceiver packageChangedReceiver;
    private NetworkChangeReceiver networkReceiver;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The status is read for every message, including code 2, which ignores it. The
            // branches below test for "completed", "reset" and null.
            String status = DNSSettingUtils.isExist(Property.getWifiName(), getApplicationContext());
            switch (msg.what) {
                // Code 0 waits for the status "completed" and then reports "on". A status of
                // "reset" triggers a reconnect and a re-poll at no retry cost. Any other status
                // spends one retry, so ten such polls end the loop.
                case 0:
                    // When the retries run out, the counter is restored for the next loop and the
                    // loop stops without sending anything to the peer.
                    if (retryCount <= 0) {
                        retryCount = 10;
                        removeMessages(0);
                        return;
                    }
                    if ("completed".equals(status)) {
                        sendResetCompleted("on");
                        removeMessages(0);
                        retryCount = 10;
                    } else {
                        if ("reset".equals(status)) {
                            DNSSettingUtils.reconnectNetwork(getApplicationContext(), null);
                        } else {
                            retryCount--;
                        }
                        // The message re-arms itself one second later. The loop ends only through
                        // removeMessages, either on success or when the retries run out.
                        sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                // Code 1 waits until isExist returns null and then reports "off". Each non-null
                // status costs one retry, so the loop gives up after about ten seconds.
                case 1:
                    if (retryCount <= 0) {
                        retryCount = 10;
                        removeMessages(1);
                        return;
                    }
                    if (status == null) {
                        sendResetCompleted("off");
                        removeMessages(1);
                        retryCount = 10;
                    } else {
                        retryCount--;
                        sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                // Code 2 re-runs the assistant check. When the assistant is no longer connected,
                // reconnectAssistant removes any pending code-2 messages.
                case 2: {
                    reconnectAssistant();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents. Binding returns null, so no client can bind
        // to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers are registered first, then both server threads start. Each thread ends on its
        // own if it cannot bind its port.
        registerReceivers();
        startSocketServer();
        startInstallServer();
    }

    @Override
    public void onDestroy() {
        // Unregisters exactly the two receivers that registerReceivers created in onCreate.
        unregisterReceiver(packageChangedReceiver);
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    private void registerReceivers() {
        packageChangedReceiver = new PackageChangedReceiver();
        // The package filter needs the "package" data scheme. Package added and removed broadcasts
        // carry a package: URI, and a filter without that scheme would match none of them.
        IntentFilter packageFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageChangedReceiver, packageFilter);

        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This raw string is the value of WifiManager.WIFI_STATE_CHANGED_ACTION.
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Adds the inflated QR layout to the window right away and fills the image later from
     * QrCodeTask. If generation fails, the task shows a toast and the empty view stays until the
     * user taps it.
     */
    final void showQrToast(final WindowManager windowManager, WindowManager.LayoutParams params, String packageName) {
        final View view = View.inflate(getApplicationContext(), R.layout.qr_toast_layout, null);
        final ImageView imageView = view.findViewById(R.id.qrImageView);
        RelativeLayout layout = view.findViewById(R.id.mainLayout);
        windowManager.addView(view, params);
        // 160 dp at density 2.0 gives (int)(320 + 0.5) = 320 px. This field must be set before
        // execute(), because doInBackground reads it.
        qrSize = dpToPx(getApplicationContext(), 160);
        new QrCodeTask(new QrCodeLoadFinished() {
            @Override
            public void onQrCodeLoadFinished(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }).execute(packageName);
        // Tapping the root layout is the only way this view is removed.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeViewImmediate(view);
            }
        });
    }

    /**
     * Builds the QR bitmap off the main thread from the string QRUtils returns for a package. It
     * embeds the app icon when the icon can be turned into a bitmap. onPostExecute then delivers
     * the bitmap on the main thread, or shows a failure toast.
     */
    private class QrCodeTask extends AsyncTask<String, Integer, Bitmap> {
        private final QrCodeLoadFinished listener;

        QrCodeTask(QrCodeLoadFinished listener) {
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String packageName = params[0];
            String qrString = QRUtils.getQRCode(packageName);
            // A null or empty QR string skips all icon work and returns null, which leads to the
            // failure toast.
            if (!TextUtils.isEmpty(qrString)) {
                Drawable drawable = null;
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                    drawable = applicationInfo.loadIcon(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap qrCode = null;
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    qrCode = QRUtils.createQRCode(qrString, qrSize, bitmapDrawable.getBitmap());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
                    Bitmap icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                    drawable.draw(new Canvas(icon));
                    qrCode = QRUtils.createQRCode(qrString, qrSize, icon);
                } else {
                    qrCode = QRUtils.createQRCode(qrString, qrSize, null);
                }
                return qrCode;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // The listener only ever receives a non-null bitmap.
                listener.onQrCodeLoadFinished(bitmap);
            } else {
                Toast.makeText(getApplicationContext(), "生成二维码失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Brings the launcher to the front first, then removes the package's task from recents through
     * the reflected ActivityManager.removeTask, passing persistentId. The loop returns after the
     * first successful removal, so later matching tasks are left alone.
     */
    private void closeRecentTask(String packageName) {
        String launchPkg = getLauncherPackage();
        openApp(launchPkg);
        // The documents UI is also force-stopped through the shell, besides having its task
        // removed.
        if (packageName.equals("com.android.documentsui")) {
            ShellUtils.execCommand("am force-stop com.android.documentsui", false, false);
        }
        final ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 50 recent tasks, while openApp asks for the platform maximum.
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = am.getRecentTasks(50, 0);

        for (int i = 0; i < recentTaskInfos.size(); i++) {
            ActivityManager.RecentTaskInfo recentTaskInfo = recentTaskInfos.get(i);
            Intent intent = new Intent(recentTaskInfo.baseIntent);
            ComponentName componentName = intent.getComponent();
            String pkgName = componentName.getPackageName();
            // A RecentTaskInfo.id of -1 marks a task that is not running, so only running tasks of
            // the package are removed.
            if (pkgName.equals(packageName) && recentTaskInfo.id != -1) {
                try {
                    Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
                    Method removeTask = activityManagerClass.getMethod("removeTask", int.class);
                    removeTask.setAccessible(true);
                    // A failed reflective call is printed, and the scan goes on to the next
                    // matching task.
                    removeTask.invoke(am, recentTaskInfo.persistentId);
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 80 dp at density 2.75
     * gives 220 + 0.5, truncated to 220.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density
                + 0.5f);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service. In that case nothing is
        // dispatched.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        // Every branch either works inline, starts a worker thread or posts to the handler. Every
        // exit returns the result of super.onStartCommand.
        switch (action) {
            case "com.lorretra.tools.intent.action.DNS":
                Bundle extras = intent.getExtras();
                // With no extras, this action resets the Wi-Fi configuration instead of applying a
                // static one.
                if (extras == null) {
                    DNSSettingUtils.resetWifiConfiguration(getApplicationContext());
                    return super.onStartCommand(intent, flags, startId);
                }
                String ip = extras.getString("ip");
                // A missing "length" extra becomes 0.
                int length = extras.getInt("length", 0);
                String gateway = extras.getString("gateway");
                String dns1 = extras.getString("dns1");
                String dns2 = extras.getString("dns2");
                // The handler is passed along with the addresses. A false result leaves early,
                // with the same return value as the break path.
                if (!Utils.setStaticNetwork(getApplicationContext(), handler, ip, length, gateway, dns1, dns2)) {
                    return super.onStartCommand(intent, flags, startId);
                }
                break;
            case "com.lorretra.tools.intent.action.GET_WIFI_STATUS":
                // Socket I/O cannot run on the main thread, so the status reply is built and sent
                // on its own thread.
                Thread getWifiStatusThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Socket socket = null;
                        PrintWriter writer = null;
                        OutputStream writerStream = null;
                        try {
                            WifiInfo wifiInfo = new WifiInfo();
                            // Sample reply: "get-wifi-status
                            // wifi_enable:on;dhcp_enable:...;dns1:...;dns2:...;gateway:...;netmask:...;ip:...".
                            // The prefix becomes "wifi-available " when that extra is non-empty.
                            socket = new Socket("127.0.0.1", 21505);
                            writerStream = socket.getOutputStream();
                            writer = new PrintWriter(writerStream);
                            String wifiAvailable = intent.getStringExtra("wifi_available");
                            writer.write(TextUtils.isEmpty(wifiAvailable) ? "get-wifi-status " : "wifi-available ");
                            writer.write("wifi_enable:");
                            int wifiState = DNSSettingUtils.getWIFIStatus(getApplicationContext());
                            // WIFI_STATE_ENABLING also counts as "on", so a reply sent while Wi-Fi
                            // is starting up reports it as enabled.
                            boolean enabled = wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED;
                            writer.write(enabled ? "on" : "off");
                            // getDHCPMode and getIpAndGateway both fill the same WifiInfo object.
                            // Each field is written to the reply only after the call that fills
                            // it.
                            DNSSettingUtils.getDHCPMode(getApplicationContext(), wifiInfo);
                            writer.write(";dhcp_enable:" + wifiInfo.getDHCPMode());
                            DNSSettingUtils.getIpAndGateway(getApplicationContext(), wifiInfo);
                            writer.write(";dns1:" + wifiInfo.getDns1());
                            writer.write(";dns2:" + wifiInfo.getDns2());
                            writer.write(";gateway:" + wifiInfo.getGateway());
                            writer.write(";netmask:" + wifiInfo.getLength());
                            writer.write(";ip:" + wifiInfo.getIp());
                            // No terminator is written, so the peer sees the end of the message
                            // when the socket is closed in the finally block.
                            writer.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (writer != null) {
                                    writer.close();
                                }
                                if (writerStream != null) {
                                    writerStream.close();
                                }
                                if (socket != null) {
                                    socket.close();
                                }
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                });
                getWifiStatusThread.start();
                return super.onStartCommand(intent, flags, startId);
            case "com.lorretra.tools.intent.action.SHOW_FULLSCREEN_TIPS": {
                String key = intent.getStringExtra("key");
                if (key == null) {
                    // When no key is given, the tip defaults to F11. toast_fullscreen_tips must
                    // contain a format placeholder for this value.
                    key = "F11";
                }
                String tips = String.format(getResources().getString(R.string.toast_fullscreen_tips), key);
                Toast toast = Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case "com.lorretra.tools.intent.action.RECONNECT_WIFI":
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return super.onStartCommand(intent, flags, startId);
                }
                // The extra key is spelled "toogle_state", and senders must match that spelling. A
                // missing or empty value ignores the intent.
                String toogleState = bundle.getString("toogle_state");
                if (!TextUtils.isEmpty(toogleState)) {
                    DNSSettingUtils.resetWifi(getApplicationContext(), handler, toogleState);
                }
                break;
            case "com.lorretra.tools.intent.action.GET_APP_FLAG_INFO": {
                // saveAppFlag reads the package label, writes icon files and does socket I/O, so
                // it runs on a worker thread. An unknown package is only logged.
                Thread appFlagThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String packageName = intent.getStringExtra("packageName");
                            saveAppFlag(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e("Tools", "sth error "+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
                appFlagThread.start();
                break;
            }
            case "com.lorretra.tools.intent.action.RESET_GOOGLE_ACCOUNT": {
                // The rm uses a relative file name and depends on the preceding cd, so the two
                // commands are passed together as one list to execCommand.
                ArrayList<String> cmds = new ArrayList<>();
                cmds.add("cd data/data/com.google.android.gms/shared_prefs");
                cmds.add("rm adid_settings.xml");
                ShellUtils.execCommand(cmds, true, false);
                break;
            }
            case "com.lorretra.tools.intent.action.GET_INSTALLED_APPS":
                fetchInstalledApps();
                break;
            case "com.lorretra.tools.intent.action.GET_LAUNCH_ACTIVITY_NAME":
                // Replies "get-launch-info:<package>/<activity>" or "get-launch-info:error". An
                // empty query result makes iterator().next() throw, and the catch turns that into
                // "error".
                String packageName = intent.getStringExtra("packageName");
                if (TextUtils.isEmpty(packageName)) {
                    break;
                }
                try {
                    Intent tempIntent = new Intent(Intent.ACTION_MAIN, null);
                    tempIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    tempIntent.setPackage(packageName);
                    List<ResolveInfo> list = getPackageManager().queryIntentActivities(tempIntent, 0);
                    ResolveInfo resolveInfo = list.iterator().next();
                    String launchActivity = null;
                    if (resolveInfo != null) {
                        launchActivity = resolveInfo.activityInfo.name;
                    }
                    if (!TextUtils.isEmpty(launchActivity)) {
                        sendLaunchInfo(packageName + "/" + launchActivity);
                    } else {
                        sendLaunchInfo("error");
                    }
                } catch (Exception e) {
                    sendLaunchInfo("error");
                    e.printStackTrace();
                }
                break;
            case "com.lorretra.tools.intent.action.CHECK_IS_WIFI_ASSISTANT_CONNECTED":
                // Does the same check as handler message code 2, but on demand.
                reconnectAssistant();
                break;
            case "com.lorretra.tools.intent.action.CRASH_EVENT": {
                String pkgName = intent.getStringExtra("packageName");
                // Without a package name nothing is sent. A missing crashType defaults to "crash".
                if (pkgName == null) {
                    break;
                }
                String crashType = intent.getStringExtra("crashType");
                if (crashType == null) {
                    crashType = "crash";
                }
                PackageManager pm = getPackageManager();
                try {
                    // Both lookups must succeed before the event goes out. An unknown package is
                    // printed and dropped.
                    PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
                    String versionName = packageInfo.versionName;
                    ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                    String pkgLabel = appInfo.loadLabel(pm).toString();
                    Log.e("xytools", "crash_event: " + pkgLabel + ", " + pkgName + ", " + versionName + ", crashType" + crashType);
                    CrashHeader header = PointEventUtils.getCrashHeader(pkgLabel, pkgName, versionName, crashType);
                    NetworkRequest.sendPointEvent(header);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "com.lorretra.tools.intent.action.CLEAR_GOOGLE_ACCOUNT" : {
                AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
                // getAccounts returns accounts of every type visible to this app, and each one is
                // removed. The null callback and handler make each removal fire-and-forget.
                Account[] accounts = accountManager.getAccounts();
                for (int i = 0, len = accounts.length; i < len; i++) {
                    Account account = accounts[i];
                    accountManager.removeAccount(account, null, null);
                }
                break;
            }
            case "com.lorretra.tools.intent.action.CUSTOM_DNS" : {
                Bundle dnsExtras = intent.getExtras();
                // Same as the DNS action: no extras resets the Wi-Fi configuration.
                if (dnsExtras == null) {
                      DNSSettingUtils.resetWifiConfiguration(getApplicationContext());
                      return super.onStartCommand(intent, flags, startId);
                }
                String customDns1 = dnsExtras.getString("dns1");
                String customDns2 = dnsExtras.getString("dns2");
                String customIp = "10.0.2.15";
                String customGateway = "10.0.2.2";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    customIp = "192.168.232.2";
                    customGateway = "192.168.232.1";
                }

                if (!Utils.setStaticNetwork(getApplicationContext(), handler, customIp, 0, customGateway, customDns1, customDns2)) {
                    return super.onStartCommand(intent, flags, startId);
                }
                break;
            }

            case "com.lorretra.tools.intent.action.SET_TIMEZONE": {
                Bundle bundle2 = intent.getExtras();
                if (bundle2 == null) {
                    return super.onStartCommand(intent, flags, startId);
                }
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                try {
                    String timeZone = bundle2.getString("timezone");
                    if (!TextUtils.isEmpty(timeZone)) {
                        // "Europe/Kyiv" is mapped to the older ID "Europe/Kiev", which older time
                        // zone data recognises.
                        if ("Europe/Kyiv".equals(timeZone)) {
                            timeZone = "Europe/Kiev";
                        }
                        if (am != null) {
                            // setTimeZone throws IllegalArgumentException for an unknown ID. The
                            // catch below then falls back to "GMT".
                            am.setTimeZone(timeZone);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (am != null) {
                        am.setTimeZone("GMT");
                    }
                }
                break;

            }

            case "com.lorretra.tools.intent.action.NO_MORE_DISK_SIZE_ERROR" : {
                // The toast text is fixed and not drawn from resources.
                String msg = "存储空间不足，请检查磁盘容量";
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
                break;
            }

            case "com.lorretra.tools.intent.action.CLEAR_GAME_DATA" : {
                String pkgName = intent.getStringExtra("packageName");
                // The package name may be null here. The work runs as a FinishToast posted to the
                // handler's thread.
                clearGameData(pkgName, handler);
                break;
            }

            case "com.lorretra.tools.intent.action.SHOW_SC_TIPS" : {
                String pkgName = intent.getStringExtra("packageName");
                // A missing type reads as -1 and is ignored. showScriptOverlay also rejects any
                // value other than 0 or 1.
                int type = intent.getIntExtra("type", -1);
                if (type != -1) {
                    showScriptOverlay(pkgName, type, handler);
                }
                break;
            }
            default:
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // 显示脚本覆盖层
    private void showScriptOverlay(final String packageName, final int type, final Handler handler) {
        // Only types 0 and 1 show the overlay. The view is built and added on the handler's
        // thread. The user's choice arrives through execute, where 0 force-stops and relaunches
        // the package and 1 asks SocketUtil for a restart, or through cancel, which only removes
        // the view.
        if (type != 0 && type != 1) {
            return;
        }
        // The guard is checked here, but the flag is only set once the posted runnable runs.
        if (overlayShowing) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                overlayShowing = true;

                overlayView = new ScriptTipsView(MyApplication.getInstance());
                overlayView.setOnHoverListener(new View.OnHoverListener() {
                    @Override
                    public boolean onHover(View v, MotionEvent event) {
                        return false;
                    }
                });

                ((ScriptTipsView) overlayView).setup(packageName,type, new ScriptExecuteListener() {
                    @Override
                    public void execute(String packageName, int result) {
                        overlayShowing = false;
                        // The view is removed before any result handling, so the overlay is gone
                        // even if the steps below fail.
                        windowManager.removeView(overlayView);
                        overlayView = null;
                        if (result == 0) {
                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            try {
                                // forceStopPackage is not in the public API and is reached by
                                // reflection. A failure is only printed, and the relaunch below
                                // still runs.
                                Method method = ActivityManager.class.getMethod("forceStopPackage", String.class);
                                method.invoke(am, packageName);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }

                            // The relaunch is posted 500 ms after the stop call. NEW_TASK is
                            // needed because the activity is started from a Service context.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PackageManager packageManager = getPackageManager();
                                    Intent tempIntent = packageManager.getLaunchIntentForPackage(packageName);
                                    tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(tempIntent);
                                }
                            }, 500);
                        } else if (result == 1) {
                            SocketUtil.sendRestartCommand();
                        }
                    }

                    @Override
                    public void cancel() {
                        overlayShowing = false;
                        // Clears windowManager along with the view, and showScriptOverlay sets it
                        // again the next time it runs.
                        if (windowManager != null && overlayView != null) {
                            windowManager.removeView(overlayView);
                            overlayView = null;
                            windowManager = null;
                        }
                    }
                });

                windowManager =
                        (WindowManager) getApplicationContext().getSystemService(
                                Context.WINDOW_SERVICE);
                final WindowManager.LayoutParams params =
                        new WindowManager.LayoutParams();
                // The overlay is 80 dp tall, spans the full width at the top of the screen and
                // sits 20 px below the top edge.
                params.height = dpToPx(getApplicationContext(), 80);
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
                params.x = 0;
                params.y = 20;
                params.dimAmount = 0.0f;
                params.format = PixelFormat.TRANSPARENT;
                // NOT_FOCUSABLE leaves key input with the app underneath. DIM_BEHIND combined with
                // a dimAmount of 0 dims nothing. KEEP_SCREEN_ON holds the display on while the
                // overlay is shown.
                params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                // From API 26, overlays must use TYPE_APPLICATION_OVERLAY, and older releases use
                // TYPE_SYSTEM_ALERT. Both require the overlay permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                params.setTitle("Toast");

                windowManager.addView(overlayView, params);
            }
        });
    }

    private void clearGameData(final String pkgName, Handler handler) {
        handler.post(new FinishToast(this, pkgName));
    }

    /**
     * Reaches the IActivityManager binder through the static IActivityManagerSingleton field and
     * Singleton.mInstance, then calls its startActivityFromRecents. Any caught reflection failure
     * returns false so that openApp can fall back to moveTaskToFront.
     */
    private static boolean startActivityFromRecents(int taskId) {
        try {
            //获取ActivityManager.class
            Class<?> activityManager = Class.forName("android.app.ActivityManager");
            Field singleton = activityManager.getDeclaredField("IActivityManagerSingleton");
            singleton.setAccessible(true);
            Object singletonObj = singleton.get(null);
            Class<?> singletonClazz = Class.forName("android.util.Singleton");
            Field instance = singletonClazz.getDeclaredField("mInstance");
            instance.setAccessible(true);
            Object iActivityManager = instance.get(singletonObj);
            Class<?> iActivityManagerClazz = Class.forName("android.app.IActivityManager");
            Method startActivityFromRecents = iActivityManagerClazz.getMethod("startActivityFromRecents", int.class, Bundle.class);
            startActivityFromRecents.invoke(iActivityManager, taskId, null);
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Brings a running task of the package to the front when recents has one. Otherwise it
     * launches the package's launcher activity in a new task. The method is synchronized on the
     * service instance.
     */
    private synchronized void openApp(String packageName) {
        // Requests for the documents UI are redirected to the downloads UI package, both for the
        // recents match and for the launch.
        if (packageName.equals("com.android.documentsui")) {
            packageName = "com.android.providers.downloads.ui";
        }
        // Launcher packages skip recents and are started through the shell with a fixed activity
        // class for user 0.
        if (packageName.startsWith("com.lorretra.launcher")) {
            ShellUtils.execArgs("am", "start", "--user", "0", "-n", packageName + "/com.lorretra.launcher.Launcher");
            return;
        }
        ActivityManager activityManager = (ActivityManager) this.getApplication().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = activityManager.getRecentTasks(getMaxRecentTasks(), 0);

        for (int i = 0; i < recentTaskInfos.size(); i++) {
            ActivityManager.RecentTaskInfo recentTaskInfo = recentTaskInfos.get(i);
            Intent intent = new Intent(recentTaskInfo.baseIntent);
            ComponentName componentName = intent.getComponent();
            String pkgName = componentName.getPackageName();
            if (pkgName.equals(packageName)) {
                // Tasks with id -1 are not running and are skipped. If no running task matches, a
                // fresh launch follows.
                if (recentTaskInfo.id != -1) {
                    // From API 28, the hidden startActivityFromRecents is tried first, and
                    // moveTaskToFront is used only when it fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        boolean success = startActivityFromRecents(recentTaskInfo.id);
                        if (!success) {
                            activityManager.moveTaskToFront(recentTaskInfo.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                        }
                    } else {
                        activityManager.moveTaskToFront(recentTaskInfo.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                    }
                    return;
                }
            }
        }

        // Builds an explicit component from getLauncherActivityName. With RESET_TASK_IF_NEEDED, an
        // existing task is brought forward in its reset state.
        String launchActivity = getLauncherActivityName(packageName);
        ComponentName componentName = new ComponentName(packageName, launchActivity);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * For launcher packages this returns the relative name ".Launcher". Otherwise it scans every
     * launcher activity on the device and returns the first one in query order whose package
     * matches, or "" when there is none.
     */
    private static String getLauncherActivityName(String packageName) {
        if (packageName.startsWith("com.lorretra.launcher")) {
            return ".Launcher";
        }
        Intent tempIntent = new Intent(Intent.ACTION_MAIN, null);
        tempIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Context context = MyApplication.getInstance();
        List<ResolveInfo> list = context.getPackageManager().
                queryIntentActivities(tempIntent, 0);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo resolveInfo = list.get(i);
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                return resolveInfo.activityInfo.name;
            }
        }
        return "";
    }

    /**
     * Returns the first launcher-category package whose name starts with "com.lorretra.launcher".
     * When none is installed, it returns the default "com.lorretra.launcher2". closeRecentTask
     * uses this to return to the home screen.
     */
    private static String getLauncherPackage() {
        Intent tempIntent = new Intent(Intent.ACTION_MAIN, null);
        tempIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Context context = MyApplication.getInstance();
        List<ResolveInfo> list = context.getPackageManager().
                queryIntentActivities(tempIntent, 0);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo resolveInfo = list.get(i);
            String pkg = resolveInfo.activityInfo.packageName;
            if ((pkg.startsWith("com.lorretra.launcher"))) {
                return pkg;
            }
        }
        return "com.lorretra.launcher2";
    }

    /**
     * One command line per connection on loopback port 21507, with no reply. For example,
     * "open:com.example.app" calls openApp and "close:com.example.app" calls closeRecentTask.
     * Other command words are ignored. Connections are handled one at a time on this thread, so a
     * slow command delays the next accept.
     */
    public void startSocketServer() {
        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket = new ServerSocket(21507, 0, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e) {
                    return;
                }
                while (true) {
                    try {
                        clientSocket = serverSocket.accept();
                        DataInputStream inputStream = new DataInputStream(clientSocket.getInputStream());
                        // readLine reads up to a newline or end of stream and returns null when
                        // the peer sends nothing.
                        String command = inputStream.readLine();
                        if (command != null && command.length() > 0) {
                            // Only the first two fields are used. For "open:a:b" the package is
                            // "a", and a line with no colon is ignored.
                            String commands[] = command.split(":");
                            if (commands != null && commands.length > 1) {
                                String cmd = commands[0];
                                String packageName = commands[1];
                                if ("open".equals(cmd)) {
                                    openApp(packageName);
                                } else if ("close".equals(cmd)) {
                                    closeRecentTask(packageName);
                                }
                            }
                        }
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The client is closed even after an exception. If close itself fails, the
                        // field is just set to null.
                        if (clientSocket != null) {
                            try {
                                clientSocket.close();
                            } catch (Exception e) {
                                clientSocket = null;
                            }
                        }
                    }
                }
            }
        });
        serverThread.start();
    }

    /**
     * Lists non-system apps as "package-label-versionCode;" entries and sends "getapps-" followed
     * by the Base64 of that list, or "getapps-noapps". Base64.DEFAULT breaks its output every 76
     * characters and adds a trailing newline.
     */
    private void fetchInstalledApps() {
        Thread appThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                StringBuffer packageBuffer = new StringBuffer();
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // FLAG_SYSTEM is also set on updated system apps, so those are excluded as
                    // well.
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        String appName = appInfo.loadLabel(pm).toString();
                        String appPackage = packageInfo.packageName;
                        int appVersion = packageInfo.versionCode;
                        packageBuffer.append(appPackage).append("-").append(appName).append("-").append(appVersion).append(";");
                    }
                }
                String suffixBody = "noapps";
                if (packageBuffer.length() > 0) {
                    // getBytes uses the platform default charset, which is UTF-8 on Android, so
                    // non-ASCII labels survive the encoding.
                    suffixBody = Base64.encodeToString(packageBuffer.toString().getBytes(), Base64.DEFAULT);
                }
                String body = new StringBuffer("getapps-").append(suffixBody).toString();
                sendToServer(body);
            }
        });
        appThread.start();
    }

    /**
     * Sends "uninstallflag-<package>" on a new thread. Each call opens its own connection.
     */
    public static void notifyUninstall(final String packageName) {
        final String body = "uninstallflag-" + packageName;
        Thread uninstallThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendToServer(body);
            }
        });
        uninstallThread.start();
    }

    /**
     * Sends "notifyinsapp-<package>" on a new thread. Each call opens its own connection.
     */
    public static void notifyInsApp(final String packageName) {
        final String body = "notifyinsapp-" + packageName;
        Thread installThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendToServer(body);
            }
        });
        installThread.start();
    }

    /**
     * Asks the hidden static ActivityManager.getMaxRecentTasksStatic for the recents limit. If
     * reflection fails, it falls back to 50, the same count closeRecentTask uses.
     */
    private static int getMaxRecentTasks() {
        try {
            Method getMaxMethod = ActivityManager.class.getMethod("getMaxRecentTasksStatic");
            return (Integer) getMaxMethod.invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * Sends "get-launch-info:<body>" as raw bytes with no newline. The peer sees the end of the
     * message when the socket closes.
     */
    private void sendLaunchInfo(final String body) {
        Thread launchInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    socket = new Socket("127.0.0.1", 21505);
                    DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                    String commandBody = "get-launch-info:" + body;
                    byte[] buffer = commandBody.getBytes();
                    outputStream.write(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        launchInfoThread.start();
    }

    /**
     * When the assistant is connected, this reconnects and passes the handler along. Otherwise it
     * cancels any pending code-2 message, so a disconnected assistant stops further checks.
     */
    public void reconnectAssistant() {
        if (DNSSettingUtils.isAssistantConnected(getApplicationContext())) {
            DNSSettingUtils.reconnectNetwork(getApplicationContext(), handler);
        } else {
            handler.removeMessages(2);
        }
    }

    /**
     * Called from the handler loops with "on" or "off", producing "reset_completed on" or
     * "reset_completed off". It runs on its own thread because the handler runs on the main
     * looper.
     */
    private void sendResetCompleted(final String suffix) {
        Thread sendResetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                OutputStream stream = null;
                PrintWriter writer = null;
                try {
                    socket = new Socket("127.0.0.1", 21505);
                    stream = socket.getOutputStream();
                    writer = new PrintWriter(stream);
                    writer.write("reset_completed ");
                    writer.write(suffix);
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                        if (stream != null) {
                            stream.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        sendResetThread.start();
    }

    /**
     * Builds "appflag-<package>-<launcher activity>-<label>-<MM:dd:HH:mm:ss.SSS>", caches the
     * package icon under /sdcard/Download/flagCache, then sends the line. NameNotFoundException
     * reaches the caller before any file or socket work is done.
     */
    public void saveAppFlag(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        ApplicationInfo appInfo = pm.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
        String title = pm.getApplicationLabel(appInfo).toString();

        String log = "appflag-" + packageName
                + "-" + getLauncherActivityName(packageName) + "-" + title + "-" + new SimpleDateFormat("MM:dd:HH:mm:ss.SSS").format(new Date());

        File downloadFile = new File("/sdcard/Download");
        File imgFolder = new File(downloadFile, "flagCache");
        // When the cache folder does not exist, only BitmapDrawable icons are saved. When it
        // exists and <package>.png is absent, adaptive icons are also drawn to a bitmap and saved,
        // from API 28.
        if (!imgFolder.exists()) {
            Drawable drawable = pm.getApplicationIcon(packageName);
            if (drawable != null && drawable instanceof BitmapDrawable) {
                FileUtil.saveImage(((BitmapDrawable) drawable).getBitmap(), packageName);
            }
        } else if (!new File(imgFolder, packageName + ".png").exists()) {
            Drawable drawable = pm.getApplicationIcon(packageName);
            if (drawable != null && drawable instanceof BitmapDrawable) {
                FileUtil.saveImage(((BitmapDrawable) drawable).getBitmap(), packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable != null && drawable instanceof AdaptiveIconDrawable){
                Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

                drawable.draw(canvas);
                FileUtil.saveImage(bm, packageName);
            }
        }

        // Socket failures are logged and swallowed, so the caller cannot tell whether the line was
        // delivered.
        OutputStream stream = null;
        Socket socket = null;
        PrintWriter writer = null;
        try {
            socket = new Socket("127.0.0.1", 21505);
            stream = socket.getOutputStream();
            writer = new PrintWriter(stream);
            writer.write(log);
            writer.flush();
        } catch (Exception e) {
            Log.e("Tools", "socket error ");
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A one-shot sender that connects, writes and closes. Closing the PrintWriter flushes its
     * buffer, so no explicit flush is needed. The call blocks, which is why every caller runs it
     * on a worker thread.
     */
    private static void sendToServer(String body) {
        Socket socket = null;
        OutputStream stream = null;
        PrintWriter writer = null;
        try {
            socket = new Socket("127.0.0.1", 21505);
            stream = socket.getOutputStream();
            writer = new PrintWriter(stream);
            writer.write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens on loopback port 21508 for one line per connection, "<word>:<path>", and passes only
     * the field after the first colon to ZipUtils.runInstallXapkObb. The reply is the result
     * followed by "\n". Clients are served one at a time, so a long install holds up the next one.
     */
    public void startInstallServer() {
        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket serverSocket = null;
                try {
                    serverSocket = new ServerSocket(21508, 0, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                while (true) {
                    Socket clientSocket = null;
                    try {
                        clientSocket = serverSocket.accept();
                        DataInputStream inputStream = new DataInputStream(clientSocket.getInputStream());
                        String command = inputStream.readLine();
                        if (command != null && command.length() > 0) {
                            String commands[] = command.split(":");
                            if (commands != null && commands.length > 1) {
                                String path = commands[1];
                                String retMsg = null;
                                // An empty path skips the install and leaves retMsg null, which
                                // produces the reply "null\n".
                                if (!TextUtils.isEmpty(path)) {
                                    retMsg = ZipUtils.runInstallXapkObb(path);
                                }
                                // Concatenating a null retMsg already gives "null\n", so both
                                // branches send the same text.
                                String sendMsg = retMsg + "\n";
                                if (retMsg == null) {
                                    sendMsg = "null\n";
                                }
                                DataOutputStream dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());
                                dataOutputStream.write(sendMsg.getBytes());
                                dataOutputStream.flush();
                                dataOutputStream.close();
                            }
                            // The input stream is closed here only for non-empty lines. The
                            // finally block below closes the socket in every case.
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (clientSocket != null) {
                            try {
                                clientSocket.close();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });
        serverThread.start();
    }
}
