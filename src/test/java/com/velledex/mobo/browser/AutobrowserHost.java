package com.velledex.mobo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemServiceRegistry;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device and its WebView engine, with Robolectric as the app's host: launches the
 * manifest's launcher activity, grants its permissions as a user would, starts a run, starts and
 * stops the Watchdog service as the system would, and plays the browser for BaseActivity (see
 * Engine). The README's start command runs it; the tests reuse its parts.
 * System properties: urls (a urls.yml to save through "Save from URL"), repetitions, delay,
 * delay_between_reps (put into the launcher's fields).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AutobrowserHost.Engine.class, AutobrowserHost.Services.class })
public class AutobrowserHost {
    static final String UI_PROCESS = "com.velledex.mobo.browser.uiprocess";
    /** The UI thread runs its queued work once a frame. */
    private static final long FRAME_MILLIS = 100;
    private static final int TIMEOUT_MILLIS = 30000;

    static ServiceController<Watchdog> watchdog;

    @Test
    public void run() throws Exception {
        MainActivity main = launchGranted();
        System.out.println(text(main, R.id.title));
        String urls = System.getProperty("urls");
        if (urls != null) {
            System.out.println(saveFromUrl(main, urls));
        }
        for (int field : new int[] { R.id.repetitions, R.id.delay, R.id.delay_between_reps }) {
            String name = main.getResources().getResourceEntryName(field);
            fill(main, field, System.getProperty(name));
            System.out.println(name + ": " + text(main, field));
        }
        System.out.println(text(main, R.id.about_text));

        ActivityController<BaseActivity> run = start(main);
        awaitResults(3600000);
        System.out.println(text(run.get(), R.id.textView));
        System.out.println(new String(Files.readAllBytes(csv().toPath()), StandardCharsets.UTF_8));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File csv() {
        return new File(app().getExternalFilesDir(null), "Autobrowser.csv");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types value, when given, into the field. */
    static void fill(Activity activity, int id, String value) {
        if (value != null) ((EditText) activity.findViewById(id)).setText(value);
    }

    static MainActivity launchGranted() throws Exception {
        ActivityController<MainActivity> launcher = launch();
        grantPermissions(launcher);
        return launcher.get();
    }

    /** Launches the manifest's launcher activity on a device where the app's main process runs and has no usage access yet. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        setProcesses(false);
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (ActivityController<T>) Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
    }

    /** The user allows the requested permissions, then follows the usage-access prompt to the settings and allows it. */
    static void grantPermissions(ActivityController<? extends Activity> launcher) {
        Activity activity = launcher.get();
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).getNextStartedActivity(); // the usage-access settings
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        launcher.pause().resume();
    }

    static void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), mode);
    }

    /** The user enters url in the menu's "Save from URL" dialog; returns the toast that reports the download. */
    static String saveFromUrl(Activity launcher, String url) throws InterruptedException {
        shadowOf(launcher).clickMenuItem(R.id.action_save_from_url);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.url_text)).setText(url);
        org.robolectric.shadows.ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> latestToast().matches("# URLs loaded:.*|Failed to load URLs"), 2L * TIMEOUT_MILLIS);
        return latestToast();
    }

    static String latestToast() {
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return toast == null ? "" : toast;
    }

    /** Clicks Start and opens the run it asks for; null when it asks for none. */
    static ActivityController<BaseActivity> start(Activity launcher) {
        launcher.findViewById(R.id.startTest).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /** Opens BaseActivity in its own process, as the system does for its intent. */
    static ActivityController<BaseActivity> open(Intent intent) {
        setProcesses(true);
        return Robolectric.buildActivity(BaseActivity.class, intent).setup();
    }

    /** The running processes: the app's main process, and the UI process while it runs. */
    static void setProcesses(boolean uiProcess) {
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        String[] packages = { app().getPackageName() };
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(packages[0], Process.myPid(), packages);
        ActivityManager.RunningAppProcessInfo ui = new ActivityManager.RunningAppProcessInfo(UI_PROCESS, Process.myPid() + 1, packages);
        shadowOf(activityManager).setProcesses(uiProcess ? Arrays.asList(main, ui) : Arrays.asList(main));
    }

    /** Waits until the results dialog shows. */
    static AlertDialog awaitResults(long timeoutMillis) throws InterruptedException {
        runUntil(() -> resultsDialog() != null, timeoutMillis);
        return resultsDialog();
    }

    static AlertDialog resultsDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.share_results) != null ? dialog : null;
    }

    /** Runs the UI thread, a frame at a time, and the app's service requests, until done holds. */
    static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Runnable page; (page = Engine.LOADED.poll()) != null; ) page.run();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication system = shadowOf(app());
            Intent started = system.getNextStartedService();
            if (started != null && watchdog == null) {
                watchdog = Robolectric.buildService(Watchdog.class, started).create().startCommand(0, 1);
            }
            if (system.getNextStoppedService() != null && watchdog != null) {
                watchdog.destroy();
                watchdog = null;
            }
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(FRAME_MILLIS);
        }
    }

    /**
     * Plays the WebView engine: each http(s) URL loaded is fetched for real on the network thread,
     * its bytes added to the device's traffic counters, and then the page's callbacks come on the UI
     * thread, at its next frame, as a browser fires them. about:blank has nothing to fetch.
     */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
        static final Queue<Runnable> LOADED = new ConcurrentLinkedQueue<>();

        @RealObject
        private WebView webView;
        private volatile int progress;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (!url.startsWith("http")) return;
            progress = 0;
            NETWORK.execute(() -> {
                IOException error = null;
                try {
                    fetch(new URL(url));
                } catch (IOException e) {
                    error = e;
                }
                IOException failure = error;
                LOADED.add(() -> finish(url, failure));
            });
        }

        @Implementation
        protected int getProgress() {
            return progress;
        }

        private static void fetch(URL url) throws IOException {
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            try (Socket socket = "https".equals(url.getProtocol()) ? SSLSocketFactory.getDefault().createSocket() : new Socket()) {
                socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                String path = url.getFile().isEmpty() ? "/" : url.getFile();
                byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1);
                socket.getOutputStream().write(request);
                count(0, request.length);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) count(n, 0);
            }
        }

        private static synchronized void count(int received, int sent) {
            ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + received);
            ShadowTrafficStats.setTotalTxBytes((int) TrafficStats.getTotalTxBytes() + sent);
        }

        private void finish(String url, IOException error) {
            WebViewClient client = getWebViewClient();
            client.onPageStarted(webView, url, null);
            if (error instanceof UnknownHostException) {
                client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
            } else if (error instanceof ConnectException) {
                client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
            } else if (error != null) {
                client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "net::ERR_FAILED", url);
            }
            progress = 100;
            client.onPageFinished(webView, url);
            getWebChromeClient().onProgressChanged(webView, 100);
        }
    }

    /** As the platform does in an app's process, a service that this device lacks (netstats) is logged, not printed. */
    @Implements(className = "android.app.SystemServiceRegistry", isInAndroidSdk = false)
    public static class Services extends ShadowSystemServiceRegistry {
        @Implementation
        protected static void onServiceNotFound(@ClassName("android.os.ServiceManager$ServiceNotFoundException") Object e) {
            Log.w("SystemServiceRegistry", ((Exception) e).getMessage());
        }
    }
}
