/*
 * Keeps a list of URLs in a YAML file under the app's files directory, replaces that list by
 * downloading one from a given address on a background thread, and supplies the toast and
 * broadcast PendingIntent helpers the app uses. loadYmlFile and writeYmlFile reach the same file
 * through getYMLFile, so a list written by one is read back by the other. writeYmlFile writes each
 * downloaded line as one line of the file and reports back through showToast, which posts to the
 * UI thread when called off it. Broadcast intents are pinned to this app's package and always
 * carry the default flags.
 */
package com.velledex.mobo.browser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Helper methods for AnonymousBrowsing
 */

public class HelperMethods {
    public static final String DEBUG_MODE = "debug_mode";
    public static final String RECEIVER_FILTER = "com.velledex.mobo.browser.URLCOMPLETED";
    public static final String RECEIVER_EXTRA_URL = "url_extra";
    public static final String RECEIVER_CELL_EXTRA_TX="cell_tx_extra";
    public static final String RECEIVER_CELL_EXTRA_RX="cell_rx_extra";
    public static final String RECEIVER_WIFI_EXTRA_TX="wifi_tx_extra";
    public static final String RECEIVER_WIFI_EXTRA_RX="wifi_rx_extra";
    /**
     * Built once, at class load, from the public external storage root plus its Downloads folder.
     */
    public static final String LOG_PATH = Environment.getExternalStorageDirectory() + java.io.File.separator
            + Environment.DIRECTORY_DOWNLOADS + java.io.File.separator + "Autobrowser.log";

    public enum TYPE {
        mobile,
        wifi
    }

    private final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(HelperMethods.class.getName());

    public static final String YML_FILE = "urls.yml";
    public static final String REPS = "repetitions";
    public static final String DELAY = "delay";
    public static final String DELAY_ITTERATIONS = "delay_itterations";
    public static final String LAST_BROADCAST_TIME = "last_broadcast_time";
    public static final String INDEX = "index";
    public static final String RESET = "reset";
    public static final String USE_OLD_STATS = "use_old_stats";

    public static final int DEFAULT_WAIT_TIME = 60;
    public static final int DEFAULT_ITTERATION_DELAY = 0;

    public static File getYMLFile(Context context) {
        return new File(context.getFilesDir(), YML_FILE);
    }

    /**
     * Returns null when the file is absent or cannot be parsed. A scanner error, or a top level
     * that is not a list, throws a RuntimeException (the cast raises ClassCastException), which
     * leaves urlList null. An empty file also gives null from yaml.load. The cast is unchecked, so
     * a list holding numbers passes here and fails only when a caller reads an element as a
     * String.
     */
    public static List<String> loadYmlFile(Context context) {
        FileInputStream fin = null;
        List<String> urlList = null;

		/* Try to read the local file */
        try {
            File f = getYMLFile(context);
            fin = new FileInputStream(f);
        } catch (FileNotFoundException e1) {
            fin = null;
            urlList = null;
        }

		/* Most likely first time running app */
        if (fin == null) {
            return null;
        }

		/* We should have a file to read from now */
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            @SuppressWarnings("unchecked")
            List<String> loadedList = (List<String>) yaml.load(fin);
            urlList = loadedList;
        } catch (RuntimeException e) {
            // may throw org.yaml.snakeyaml.scanner.ScannerException
        } finally {
            // Closing in finally releases the stream whether the parse returned or threw.
            try {
                fin.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return urlList;
    }

    /**
     * Downloads on a new thread so the network read never blocks the calling activity. All lines
     * are read into memory before the saved file is touched. If the download throws, control jumps
     * to the outer catch, so the old file stays in place and the user sees "Failed to load URLs".
     */
    public static void writeYmlFile(final Activity activity, final String ymlURL) {
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<String> urls = new ArrayList<String>();

                    // Download the yaml file
                    HttpURLConnection conn = (HttpURLConnection) (new URL(ymlURL)).openConnection();
                    conn.setConnectTimeout(60 * 1000);
                    String line = null;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        while ((line = br.readLine()) != null) {
                            urls.add(line);
                        }
                    } catch (IOException e) {
                        // A cut download must not replace the saved list
                        throw e;
                    } finally {
                        br.close();
                    }
                    // Write to yaml file
                    File f = getYMLFile(activity.getApplicationContext());
                    // A failed delete only warns; the FileWriter below opens the file afresh and
                    // writes over its old contents anyway.
                    if (f.exists() && !f.delete())
                        showToast(activity, "Failed to delete: " + f.getName(), 1);
                    FileWriter fw;
                    fw = new FileWriter(f);
                    // i counts lines actually written. If a write throws after, say, 3 of 5 lines,
                    // the warning is logged, the file keeps those 3 lines and the toast reports 3.
                    int i = 0;
                    try {
                         for (String url : urls) {
                            fw.write(url + System.lineSeparator());
                            i++;
                        }
                        fw.flush();
                    } catch (Exception e) {
                        LOGGER.warn("can't write to yml: {}", e.getMessage());
                    } finally {
                        fw.close();
                    }
                    showToast(activity, "# URLs loaded:" + i, 1);
                } catch (Exception e) {
                    // the download or the file write failed
                    showToast(activity, "Failed to load URLs", 1);
                }
            }
        });
        newThread.start();
    }

    /**
     * Toasts must be shown from the main thread. Comparing the main looper's thread with the
     * current one chooses between showing at once and posting through runOnUiThread. dur is passed
     * straight to Toast, where 1 is LENGTH_LONG.
     */
    public static void showToast(Activity activity, CharSequence str, int dur) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Toast.makeText(activity.getApplicationContext(), str, dur).show();
            } else {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity.getApplicationContext(), str, dur).show();
                });
            }
        }



    /**
     * setPackage changes the caller's intent in place and makes the broadcast explicit to this
     * app. Caller flags are ORed with the defaults, so FLAG_UPDATE_CURRENT on API 23 or later
     * becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
     */
    public static PendingIntent makeBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode,
                intent.setPackage(context.getPackageName()), getDefaultPendingIntentFlags() | flags);
    }

    /**
     * Default flags to pass to the flags argument
     * of {@link PendingIntent#getActivity(Context, int, Intent, int)} and similar methods.
     * @return {@link PendingIntent#FLAG_IMMUTABLE} if {@link Build.VERSION_CODES#M} and higher. Otherwise, returns 0.
     */
    public static int getDefaultPendingIntentFlags() {
        // FLAG_IMMUTABLE first exists at API 23, so older devices get 0 and keep the platform's
        // mutable default.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE;
        }
        return 0;
    }
}
