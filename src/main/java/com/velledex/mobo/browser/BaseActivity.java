/*
 * Runs an automated browsing session in a WebView. It loads each url from the list returned by
 * HelperMethods.loadYmlFile in turn, for a set number of repetitions, and appends one CSV row per
 * url with its traffic, load time, load progress, battery level and errors. Two background threads
 * share the RunState holder, the traffic arrays and the page flags. The page switcher posts each
 * load to the UI thread and polls flags set by the WebView callbacks until the page is fully
 * loaded or the maximum wait has passed. The stats thread samples the counters every 100 ms to
 * keep running totals, a graph and a text line up to date. Parameters come from intent extras or,
 * when there are none, from shared preferences, which are rewritten after each url so a restarted
 * run resumes at the next index; the end of the run writes a totals row and offers to view or
 * share the results.
 */
package com.velledex.mobo.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.velledex.android.utilities.BatteryHelper;
import com.velledex.mobo.browser.exceptions.ANRExceptionHandler;
import com.velledex.mobo.graph.GraphViewData;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.logging.RollingFileHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Automates collecting network profile of web browser. To put bluntly, it loads up web pages one at
 * a time(read repetitions times) and collects network data over a user specified delay(i.e. 20
 * seconds).
 */
public class BaseActivity extends Activity {

  /**
   * Number of loads after which the UI-thread load task resets the WebView; with 1, every load
   * after the first one in a run starts from a reset WebView.
   */
  private static final int RESET_AFTER_NAVIGATE_NO_URLS = 1;
  private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseActivity.class.getSimpleName());
  /**
   * Index of the wifi cell in the two-element traffic arrays; BYTES_INDEX_CELL is the mobile cell.
   */
  private static int BYTES_INDEX_WIFI = 0;
  /**
   * A fully loaded page ends the wait only once more than this many milliseconds have passed since
   * its load was issued.
   */
  private static final long MIN_LOAD_TIME = 1000;

  private static int BYTES_INDEX_CELL = 1;
  /**
   * Sleep between rechecks in the stats thread's final pass; with up to four sleeps it waits at
   * most 60 seconds for received traffic to appear.
   */
  private static final int STATSTHREAD_SLEEP_INTERVAL = 15000;
  /**
   * Used as the graph's viewport width in x units (milliseconds of sampled time, 600 samples at
   * 100 ms each) and as the point cap passed to appendData.
   */
  private final int VIEWPORT = 60000;
  private final String B = "B";
  /**
   * Same object as this; getSelf hands it to the StatsHelper calls made from background threads
   * and posted runnables.
   */
  private BaseActivity _context;
  /**
   * Time of onCreate, passed to every StatsHelper call.
   */
  private long _start;
  private Activity activity;
  private File file;
  private GraphView graphView;
  private LinearLayout parent;
  private TextView statsText;
  private Thread statsThread, pageSwitcherThread;
  private ArrayList<String> urlList;
  /**
   * Created on the UI thread in resetWebView and read from the page switcher thread to post tasks,
   * so it is volatile.
   */
  private volatile WebView webView = null;
  /**
   * repetitions counts the passes still to run; the stats thread also sets it to 0 to end its own
   * loop. startingIndex is the first url of the current pass and is set to 0 after the first pass.
   */
  private int repetitions = 0, startingIndex = 0;
  private boolean buildResults = true;
  /**
   * Seconds to sleep after each pass over the list.
   */
  private int delayItterations = 0;
  /**
   * Poll interval of the page wait loop, and the sample period of the stats thread, which is also
   * its x step on the graph.
   */
  private final int PAGE_SWITCHER_SLEEP_TIME = 50, STATS_UPDATE_TIME = 100;
  /**
   * Running totals kept by the stats thread, seeded from extras or prefs carried over from an
   * earlier run and written in the TOTALS row.
   */
  private long[] totalRx = new long[] { 0, 0 };
  private long[] totalTx = new long[] { 0, 0 };
  private GraphViewSeries rxSeries;
  // Traffic counters with one cell for wifi and one for cell
  private long[] prevUrlRx = new long[] { 0, 0 };
  private long[] prevUrlTx = new long[] { 0, 0 };

  /**
   * Set on the UI thread right after loadUrl; the page switcher measures load time and the wait
   * limit from it.
   */
  private long prevTime = System.currentTimeMillis();

  /**
   * US locale groups digits with commas, so 1234567 is shown as 1,234,567.
   */
  private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
  /**
   * pageFinished and redirect are set by the WebView callbacks for the current url; webViewLoadUrl
   * is the handshake set once the UI thread has issued loadUrl.
   */
  private boolean pageFinished = false, redirect = false, webViewLoadUrl = false;
  private final String SEPARATOR = ",";
  /**
   * Header row; each row from collectStats has these ten columns in this order, and the TOTALS row
   * puts its four traffic numbers in columns five to eight.
   */
  private final String FIELDS = "URL" + SEPARATOR + "EndTime" + SEPARATOR + "PageLoadTime" + SEPARATOR + "PageProgress" + SEPARATOR
      + "Wifi Rx bytes" + SEPARATOR + "Wifi Tx bytes" + SEPARATOR + "Cell Rx bytes" + SEPARATOR + "Cell Tx bytes" + SEPARATOR + "Battery" + SEPARATOR
      + "Errors";
  /**
   * Url being loaded; shouldOverrideUrlLoading replaces it with a redirect target, and
   * isCurrentUrl matches callback urls against it.
   */
  private String currentUrl = "";
  /**
   * Maximum seconds each url is given to load.
   */
  private int webPageMaxWait = HelperMethods.DEFAULT_WAIT_TIME;
  private AlertDialog dialog = null;
  private boolean backPressed = false;
  private int count = 0;
  /**
   * Counts loads in this process; once it reaches 10 outside debug mode, the next reset check ends
   * the process.
   */
  private int resetCount = 0;
  /**
   * Stays -1 when the package lookup fails, and then both uid byte getters return 0.
   */
  private int uid = -1;
  /**
   * Collects error descriptions for the url being loaded, each ended by a semicolon; cleared
   * before each wait and written as the Errors column.
   */
  private StringBuilder errorSB = new StringBuilder();

  /**
   * Set only when the activity starts with extras; then the first WebView created clears its
   * cache.
   */
  private boolean clearCache = false;
  private boolean useOldStats = false;

  /**
   * Single-element holder whose element is the current RunState and whose array object is the
   * monitor for the pause, resume and stop handshakes.
   */
  private volatile RunState[] state = new RunState[]{RunState.RUNNING};
  /**
   * Set by the page switcher after the last url of the last repetition; tells the stats thread to
   * take its final pass.
   */
  private volatile boolean finishPageSwitching = false;
  /**
   * When true, the CSV is recreated with a header row and the graph is cleared; otherwise rows are
   * appended to the existing file.
   */
  private boolean reset = true;
  /**
   * Makes the page switcher wait for a debugger to attach and turns off the periodic process exit.
   */
  private boolean debugMode = false;

  boolean homePressed = false;

  /**
   * Last WebView progress from 0 to 100 for the current load, frozen once the page is fully
   * loaded; written as the PageProgress column.
   */
  private int pageLoadProgress = 0;
  /**
   * Set once the current url has finished with progress 100; ends the page switcher's wait.
   */
  private boolean pageFullyLoaded = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // CSV path inside the app-specific external files directory.
    file = new File(getExternalFilesDir(null) + "/Autobrowser.csv");

    // Runs first because reset, clearCache and the saved totals must be known before the WebView
    // is built and the run starts.
    initParameters(getIntent());

    _start = System.currentTimeMillis();
    _context = this;
    // Applies to any thread without its own handler; each worker thread sets it again when it
    // starts.
    Thread.setDefaultUncaughtExceptionHandler(new ANRExceptionHandler());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.webloader);

    activity = this;
    // The cast needs loadYmlFile to return an ArrayList, otherwise it throws ClassCastException.
    urlList = (ArrayList<String>) HelperMethods.loadYmlFile(getApplicationContext());

    LOGGER.debug("onCreate(), reset: " + reset + ", startingIndex= " + startingIndex + ", totalRx: " + Arrays.toString(totalRx) + ", totalTx: "
        + Arrays.toString(totalTx));

    // The parent layout must be found before resetWebView, which inserts the new WebView as its
    // first child.
    parent = (LinearLayout) findViewById(R.id.parentView);
    resetWebView(clearCache);

    statsText = (TextView) findViewById(R.id.textView);

    // Starts Watchdog only when no running service has its class name.
    if (!isMyServiceRunning(Watchdog.class)) {
      LOGGER.info("Watchdog service not running, starting it.");
      startService(new Intent(this, Watchdog.class));
    }

    try {
      uid = getPackageManager().getApplicationInfo(getPackageName(), 0).uid;
    } catch (PackageManager.NameNotFoundException e) {
      LOGGER.error("Error getting uid of app", e);
    }

    // Starts the graph, the CSV and both worker threads.
    startRun();
  }

  /**
   * With extras, each value falls back to its current field value, and the result is copied to
   * shared preferences; without extras, the values saved in shared preferences are read back.
   */
  private void initParameters(Intent intent) {
    Bundle bundle = intent.getExtras();
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

    if (bundle != null) {
      LOGGER.info("Bundle is not null.");
      repetitions = bundle.getInt("repetitions", repetitions);
      webPageMaxWait = bundle.getInt("delay", webPageMaxWait);
      delayItterations = bundle.getInt("delay_itterations", delayItterations);
      // flag telling the app whether to start a new csv file or add to the existing one
      reset = bundle.getBoolean("reset", reset);
      // totals carried over from a previous, prematurely ended run
      totalRx[BYTES_INDEX_WIFI] = bundle.getLong("wifi_rx_extra", totalRx[BYTES_INDEX_WIFI]);
      totalTx[BYTES_INDEX_WIFI] = bundle.getLong("wifi_tx_extra", totalTx[BYTES_INDEX_WIFI]);
      totalRx[BYTES_INDEX_CELL] = bundle.getLong("cell_rx_extra", totalRx[BYTES_INDEX_CELL]);
      totalTx[BYTES_INDEX_CELL] = bundle.getLong("cell_tx_extra", totalTx[BYTES_INDEX_CELL]);
      // index of the url to continue from in the url list
      startingIndex = bundle.getInt("index");
      debugMode = bundle.getBoolean("debug_mode", debugMode);
      useOldStats = bundle.getBoolean("use_old_stats", useOldStats);

      SharedPreferences.Editor editor = sharedPrefs.edit();
      // add values to sharedPrefs to handle a possible crash(i.e. watchdog kills autobrowser)
      editor.putInt("repetitions", repetitions);
      editor.putInt("delay", webPageMaxWait);
      editor.putInt("delay_itterations", delayItterations);
      editor.putInt("index", startingIndex);
      editor.putLong("wifi_rx_extra", totalRx[BYTES_INDEX_WIFI]);
      editor.putLong("wifi_tx_extra", totalTx[BYTES_INDEX_WIFI]);
      editor.putLong("cell_rx_extra", totalRx[BYTES_INDEX_CELL]);
      editor.putLong("cell_tx_extra", totalTx[BYTES_INDEX_CELL]);
      // Stored as false so that a restart without extras appends to the existing CSV instead of
      // recreating it.
      editor.putBoolean("reset", false);
      editor.putBoolean("use_old_stats", useOldStats);
      editor.commit();
      // A start with extras begins with an empty WebView cache.
      clearCache = true;
    } else {
      LOGGER.info("Bundle is null. Reading shared prefs");

      repetitions = sharedPrefs.getInt("repetitions", repetitions);
      webPageMaxWait = sharedPrefs.getInt("delay", webPageMaxWait);
      delayItterations = sharedPrefs.getInt("delay_itterations", delayItterations);
      useOldStats = sharedPrefs.getBoolean("use_old_stats", useOldStats);

      //Read reset flag from saved shared preferences
      reset = sharedPrefs.getBoolean("reset", reset);
      //Once read set reset flag state to false in saved shared preferences.
      sharedPrefs.edit().putBoolean("reset", false).commit();

      // read in any traffic stats that were saved before a crash
      totalRx[BYTES_INDEX_WIFI] = sharedPrefs.getLong("wifi_rx_extra", totalRx[BYTES_INDEX_WIFI]);
      totalTx[BYTES_INDEX_WIFI] = sharedPrefs.getLong("wifi_tx_extra", totalTx[BYTES_INDEX_WIFI]);
      totalRx[BYTES_INDEX_CELL] = sharedPrefs.getLong("cell_rx_extra", totalRx[BYTES_INDEX_CELL]);
      totalTx[BYTES_INDEX_CELL] = sharedPrefs.getLong("cell_tx_extra", totalTx[BYTES_INDEX_CELL]);

      // writeToSharedPrefs stores the index after the last logged url, so a restarted run skips
      // the urls already written.
      startingIndex = sharedPrefs.getInt("index", startingIndex);
    }

  }

  /**
   * Returns the activity stored in onCreate; null before onCreate has run.
   */
  public Context getSelf() {
    return _context;
  }

  /**
   * Checks if Watchdog is running so that any time autobrowser is run, the watchdog will be running
   * by default.
   */
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      // Matches on the fully qualified class name.
      if (serviceClass.getName().equals(service.service.getClassName())) { return true; }
    }
    return false;
  }

  /**
   * Checks whether the given url matches the url currently being loaded, in either direction and
   * ignoring case.
   */
  private boolean isCurrentUrl(String url) {
    String lowerCurrentUrl = currentUrl.toLowerCase();
    String lowerUrl = url.toLowerCase();

    return lowerUrl.contains(lowerCurrentUrl) || lowerCurrentUrl.contains(lowerUrl);
  }

  /**
   * Called by the page switcher once the load is issued and by onPageStarted for the current url,
   * so each new load starts with cleared flags.
   */
  private void resetPageLoadedBooleans() {
    redirect = false;
    pageFinished = false;
    pageFullyLoaded = false;
    pageLoadProgress = 0;
  }

  /**
   * Only the first call creates the WebView; later calls reuse it by clearing history, loading a
   * blank page, freeing memory and pausing timers, and the clearCache argument is used only on
   * creation.
   */
  private void resetWebView(boolean clearCache) {
    if (webView != null) {
      webView.clearHistory();
      webView.loadUrl("about:blank");
      webView.freeMemory();
      // WebView timers are paused for the whole app until the next load task calls resumeTimers.
      webView.pauseTimers();
    } else {
      LOGGER.info("Creating new webView"); //Logger used here for debugging purposes
      webView = new WebView(getApplicationContext());

      // Height 0 with weight 0.75 lets the WebView take its weighted share of the parent's free
      // height.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
      params.weight = 0.75f;
      webView.setLayoutParams(params);
      parent.addView(webView, 0);

      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
          LOGGER.debug("onProgressChanged: view.getUrl(): " + view.getUrl() + ", progress: " + progress);
          // Progress is copied only until the page is fully loaded, so later progress events leave
          // the logged value alone.
          if (!pageFullyLoaded) {
            pageLoadProgress = progress;
          }

          // Progress 100 counts only after onPageFinished has accepted the page.
          if (pageFinished && progress == 100) {
            pageFullyLoaded = true;
          }
        }
      });
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          LOGGER.debug("onPageStarted, url: " + url + ", currentUrl: " + currentUrl + ", mProgress: " + view.getProgress());
          // Starts of other urls leave the flags as they are.
          if (isCurrentUrl(url)) {
            resetPageLoadedBooleans();
          }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          LOGGER.debug("onPageFinished(), url: " + url + ", currentUrl: " + currentUrl + ", progress: " + view.getProgress());
          int progress = view.getProgress();
          if (!pageFullyLoaded) {
            pageLoadProgress = progress;
          }

          // only the current url counts as finished; after a redirect it must also be fully loaded
          if (isCurrentUrl(url) && (!redirect || progress == 100)) {
            pageFinished = true;

            // Only a finish at progress 100 marks the page as fully loaded; a lower progress
            // leaves it to onProgressChanged.
            if (progress == 100) {
              pageFullyLoaded = true;
            }

          }
        }

        /**
         * Follows redirects inside the webView and tracks the redirect target as the current url.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          LOGGER.debug("Redirect? url: " + url + ", currenturl: " + currentUrl + ", Progress: " + view.getProgress());
          // A different url becomes the current url and is loaded explicitly, and returning true
          // stops the WebView from loading it again itself; the redirect flag then makes
          // onPageFinished wait for progress 100. The same url returns false and loads normally.
          if (!currentUrl.equalsIgnoreCase(url)) {
            currentUrl = url;
            view.loadUrl(currentUrl);
            redirect = true;
            return true;
          } else {
            return false;
          }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          super.onReceivedError(view, errorCode, description, failingUrl);
          LOGGER.error("Url: " + failingUrl + " had an error: " + description);
          // Two errors "A" and "B" give "A;B;".
          errorSB.append(description).append(";");
        }
      });

      // Runs only when the WebView is first created.
      if (clearCache) {
        // also deletes the disk cache
        webView.clearCache(true);
      }
    }
  }

  /**
   * Builds the traffic graph and creates rxSeries, which reset() and the stats thread both use, so
   * startRun calls it first.
   */
  private void loadGraph() {
    graphView = new LineGraphView(this, "Received bytes / time");
    graphView.setScrollable(true);
    graphView.setViewPort(0, VIEWPORT);
    graphView.getGraphViewStyle().setNumHorizontalLabels(1);
    graphView.getGraphViewStyle().setGridColor(Color.WHITE);
    graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.WHITE);
    graphView.getGraphViewStyle().setVerticalLabelsColor(Color.WHITE);
    graphView.getGraphViewStyle().setNumVerticalLabels(4);
    // Fixes the y axis at 0 to 200000 bytes per sample.
    graphView.setManualYAxisBounds(200000, 0);
    graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
      @Override
      public String formatLabel(double value, boolean isValueX) {
        if (isValueX) { return "time"; }
        if (value == 0) { return "0"; }
        if (value <= 50000) { return "50Kb"; }
        if (value <= 100000) { return "100Kb"; }
        if (value <= 150000) { return "150Kb"; }
        return "200Kb";
      }
    });

    GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(50, 205, 50), 3);
    // Seeds the series with a single point at (0, 0).
    rxSeries = new GraphViewSeries("Rx", style, new GraphViewData[] { new GraphViewData(0, 0) });
    graphView.addSeries(rxSeries);
    LinearLayout graph = (LinearLayout) findViewById(R.id.graph_parent_layout);
    graph.addView(graphView);
  }

  /**
   * Appends a line to the csv file if it exists.
   *
   * @return true if the line was written
   */
  private boolean writeToFile(String line) {
    boolean result = false;
    PrintWriter printWriter = null;

    // When the file is missing, nothing is written and false is returned; reset() creates the file
    // before the run.
    if (file.exists()) {
      try {
        // Opens the file in append mode so earlier rows are kept.
        printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        printWriter.println(line);
        // PrintWriter keeps its write errors to itself; checkError flushes and tells of them.
        if (printWriter.checkError()) throw new IOException("write failed");
        result = true;
      } catch (IOException e) {
        LOGGER.error("Unable to write to " + file.getName() + ": " + e.getMessage());
      } finally {
        if (null != printWriter) {
          // Closed in every case, including after a write error.
          printWriter.close();
        }
      }
    }

    return result;
  }

  /**
   * Deletes the old CSV only when reset is set, then makes sure the file exists; the header and
   * graph clearing follow only for a new run.
   */
  private void reset() {
    if (file.exists() && reset) {
      LOGGER.info("Deleting CSV file, is this the beginning of a run?");
      file.delete();
    }

    try {
      // createNewFile returns false when the file is already there, as on a resumed run.
      if (file.createNewFile()) {
        LOGGER.info("Creating empty CSV file, is this the beginning of a run?");
      }
    } catch (IOException e) {
      LOGGER.error("Unable to create " + file.getName() + ": " + e.getMessage());
    }

    if (reset) {
      writeToFile(FIELDS);
      // An empty array also drops the (0, 0) seed point.
      rxSeries.resetData(new GraphViewData[] {});
    }
  }

  /**
   * Writes the traffic used by one url to the csv file and the shared preferences.
   */
  private void collectStats(final int index, final String url, final long pageLoadTime, final String errors) {
    // Runs on the UI thread; since the page switcher posts this task before the next load task,
    // the snapshots in prevUrlRx and prevUrlTx are read before the next load replaces them.
    webView.post(new Runnable() {
      @Override
      public void run() {
        LOGGER.error("Posting stats: index=" + index + " url=" + url);
        // Traffic for this url is the counter now minus the snapshot taken just before the load.
        long rxWifi = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats) - prevUrlRx[BYTES_INDEX_WIFI];
        // Remove negative values and call it 0
        rxWifi = Math.max(0, rxWifi);
        long txWifi = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats) - prevUrlTx[BYTES_INDEX_WIFI];
        txWifi = Math.max(0, txWifi);
        long rxCell = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats) - prevUrlRx[BYTES_INDEX_CELL];
        rxCell = Math.max(0, rxCell);
        long txCell = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats) - prevUrlTx[BYTES_INDEX_CELL];
        txCell = Math.max(0, txCell);

        webView.pauseTimers();

        // The fields follow the FIELDS order; the end time is Date.toString output, and the errors
        // text comes last.
        String dataStringToLog = url + SEPARATOR + new Date() + SEPARATOR + pageLoadTime + SEPARATOR +
            pageLoadProgress + SEPARATOR + rxWifi + SEPARATOR + txWifi + SEPARATOR +
            rxCell + SEPARATOR + txCell + SEPARATOR + BatteryHelper.getBatteryPercentage(getApplicationContext()) + SEPARATOR + errors;

        writeToFile(dataStringToLog);
        // Passes this url's deltas, which are added to the sums already saved.
        writeToSharedPrefs(index, rxWifi, txWifi, rxCell, txCell);

        LOGGER.info("Wrote to csv file: " + dataStringToLog);

        webView.stopLoading();
      }
    });
  }

  /**
   * Saves the run state so that a restarted run continues at the next url with the summed traffic.
   */
  private void writeToSharedPrefs(int index, long totalWifiRx, long totalWifiTx, long totalCellRx, long totalCellTx) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt("repetitions", repetitions);
    editor.putInt("delay", webPageMaxWait);
    editor.putInt("delay_itterations", delayItterations);
    // The next url to run: after index 4, 5 is stored. A restart whose index equals the list size
    // runs no url in that pass and moves on to the next repetition.
    editor.putInt("index", index + 1);
    editor.putLong("wifi_rx_extra", sharedPrefs.getLong("wifi_rx_extra", 0) + totalWifiRx);
    editor.putLong("wifi_tx_extra", sharedPrefs.getLong("wifi_tx_extra", 0) + totalWifiTx);
    editor.putLong("cell_rx_extra", sharedPrefs.getLong("cell_rx_extra", 0) + totalCellRx);
    editor.putLong("cell_tx_extra", sharedPrefs.getLong("cell_tx_extra", 0) + totalCellTx);

    LOGGER.debug("Updating sharedPrefs: repetitions: " + repetitions + ", delay: " + webPageMaxWait + ", index: " +
        (index + 1) + ", totalWifiRx: " + totalWifiRx + ",totalWifiTx: " + totalWifiTx + ",totalCellRx: " + totalCellRx +
        ", totalCellTx: " + totalCellTx);

    editor.commit();
  }

  /**
   * Shows the dialog offering to view, share or close the results.
   */
  private void createStatsDialog() {
    // in the case where the run ends before the watchdog does so
    stopWatchdog();
    PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
    // Inflated without a root; the builder attaches it as the dialog body.
    View view = inflater.inflate(R.layout.stats_dialog, null);
    builder.setTitle("How would you like to view the results?");
    builder.setView(view);
    dialog = builder.create();

    Button share = (Button) view.findViewById(R.id.share_results);

    Button viewButton = (Button) view.findViewById(R.id.view_results);
    Button close = (Button) view.findViewById(R.id.close_dialog);
    // Opens the CSV through a content URI with read permission, so the chosen app can read the
    // private file.
    viewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent spreadSheetApp = new Intent(Intent.ACTION_VIEW);
        spreadSheetApp.setDataAndType(FileProvider.getUriForFile(activity.getApplicationContext(), "com.mobolize.fileprovider", file), "text/csv");
        spreadSheetApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        v.getContext().startActivity(Intent.createChooser(spreadSheetApp, "View test results..."));
      }
    });
    // Dismisses the dialog, finishes the activity and ends the process with status 1.
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        finish();
        System.exit(1);
      }
    });

    // Sends the CSV and the current rolling log as a multiple-file share; each URI is built in its
    // own try, so a failure on one file still shares the other.
    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent spreadSheetApp = new Intent();
        spreadSheetApp.setType("text/csv");
        spreadSheetApp.putExtra(Intent.EXTRA_SUBJECT, "Autobrowser Test Results");
        spreadSheetApp.putExtra(Intent.EXTRA_TEXT, "Test results attached");
        spreadSheetApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        spreadSheetApp.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> files = new ArrayList<Uri>();

        try {
          Uri fileUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.mobolize.fileprovider", file);
          files.add(fileUri);
        } catch (IllegalArgumentException e) {
          LOGGER.error("create fileUri for autobrowser log failed " + "IllegalArgumentException");
        } catch (Exception e) {
          LOGGER.error("create fileUri for autobrowser log failed");
        }
        try {
          File logFile = RollingFileHandler.currentFile();
          Uri fileUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.mobolize.fileprovider", logFile);
          files.add(fileUri);
        } catch (IllegalArgumentException e) {
          LOGGER.error("create fileUri for autobrowser log failed " + "IllegalArgumentException");
        } catch (Exception e) {
          LOGGER.error("create fileUri for autobrowser log failed");
        }

        spreadSheetApp.putExtra(Intent.EXTRA_STREAM, files);

        startActivity(Intent.createChooser(spreadSheetApp, null));
      }
    });
    dialog.show();
  }

  private long getUidRxBytes() {
    // Returns 0 while the app uid is unknown.
    return uid == -1 ? 0 : TrafficStats.getUidRxBytes(uid);
  }

  private long getUidTxBytes() {
    return uid == -1 ? 0 : TrafficStats.getUidTxBytes(uid);
  }

  /**
   * The automation method that loads up a set of urls repetitions number of times.
   */
  private void startRun() {
    // loadGraph must come before reset(), which clears rxSeries.
    loadGraph();
    this.reset();
    // Keeps the screen on so the device stays awake during the run.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    pageSwitcherThread = new Thread(new Runnable() {

      @Override
      public void run() {

        // Up to 31 one-second waits; toasts appear when the remaining count is 30, 25, 20, 15, 10,
        // 5 and 0.
        if (debugMode && !Debug.isDebuggerConnected()) {
          int waitFor = 31;
          while (waitFor-- > 0 && !Debug.isDebuggerConnected()) {
            if (waitFor % 5 == 0) showToast("Waiting " + waitFor + "secs for attach", Toast.LENGTH_LONG);
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              LOGGER.warn("Interrupted waiting for debugger");
              break;
            }
          }
        }

        // The run is marked running before either loop starts.
        state[0] = RunState.RUNNING;

        // Zeroed so the first load of the run does not reset the WebView.
        count = 0;
        resetCount = 0;

        try {
          Thread.setDefaultUncaughtExceptionHandler(new ANRExceptionHandler());
          // For example, delayItterations of 5 gives a 5000 ms pause after each pass.
          final int sleepMillis = delayItterations * 1000;
          // One pass over the list per repetition; it ends when repetitions reaches 0, which the
          // stats thread can also force, or when a stop is requested.
          while (repetitions > 0 && state[0] != RunState.STOPPING) {
            // Each pass works on its own copy of the list, which the posted load tasks read.
            List<String> urls = new ArrayList<String>(urlList);
            // For example, a delay of 30 seconds allows each url up to 30000 ms.
            final int maxLoadTimeMillis = webPageMaxWait * 1000;
            LOGGER.info("Starting new rep, urls size: " + urls.size() + ", starting index: " + startingIndex);
            // innermost loop that iterates over each url in loaded Yaml file
            safeSleep(500);
            // Pause and stop are checked only between urls.
            for (int i = startingIndex; i < urls.size() && state[0] != RunState.STOPPING; i++) {
              synchronized (state) {
                if (state[0] == RunState.PAUSED) {
                  showToast("Pausing AB", Toast.LENGTH_LONG);
                  // Re-checks after each wakeup, so an interrupt or a notify that leaves the run
                  // paused keeps the thread waiting.
                  while (state[0] == RunState.PAUSED) {
                    try {
                      state.wait();
                    } catch (InterruptedException e) {
                      LOGGER.warn("interrupted from pause");
                    }
                  }
                  showToast("Resuming AB", Toast.LENGTH_LONG);
                }
              }
              // Cleared before the post so the wait below only ends once this url's load has been
              // issued.
              webViewLoadUrl = false;
              final int index = i;
              // WebView calls must happen on the UI thread, so the load is posted there.
              webView.post(new Runnable() {

                @Override
                public void run() {
                  // With count at 1, the WebView is reset without clearing its cache before this
                  // load.
                  if (count == RESET_AFTER_NAVIGATE_NO_URLS) {
                    count = 0;
                    resetWebView(false);
                    // After ten logged urls, the eleventh load task logs memory use and ends the
                    // process, unless in debug mode.
                    if (resetCount >= 10 && !debugMode) {
                      LOGGER.info("Free memory right now: " + Runtime.getRuntime().freeMemory());
                      LOGGER.info("Max memory can expand to: " + Runtime.getRuntime().maxMemory());
                      LOGGER.info("Total memory allocated: " + Runtime.getRuntime().totalMemory());
                      LOGGER.info("Used memory: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                      LOGGER.info("Periodic call of " + "Calling System.exit()");
                      // hard restart of the process
                      System.exit(1);
                      resetCount = 0;
                    }
                  }
                  // Set before loadUrl so the callbacks for this load match it.
                  currentUrl = urls.get(index);
                  LOGGER.error("Posting url: index=" + index + " url=" + currentUrl);
                  // Undoes the pauseTimers from resetWebView and collectStats.
                  webView.resumeTimers();

                  // start data
                  prevUrlRx[BYTES_INDEX_WIFI] = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats);
                  prevUrlTx[BYTES_INDEX_WIFI] = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats);
                  prevUrlRx[BYTES_INDEX_CELL] = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats);
                  prevUrlTx[BYTES_INDEX_CELL] = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats);
                  // The snapshots above are taken right before loadUrl, so the deltas in
                  // collectStats cover this url's load.
                  LOGGER.info("Loading " + currentUrl + " in webView");
                  webView.loadUrl(currentUrl);
                  // Taken after loadUrl on the UI thread; the page switcher times the load from
                  // here.
                  prevTime = System.currentTimeMillis();
                  webViewLoadUrl = true;
                }
              });


              // the load is posted to the UI thread, so wait until it has actually been issued
              while (!webViewLoadUrl) {
                // Polls every 10 ms until the UI thread has issued the load.
                safeSleep(10);
              }
              // start listening for onpagefinished events
              resetPageLoadedBooleans();
              // make sure the error StringBuilder is empty.
              errorSB.setLength(0);
              // Also releases the buffer space used by a long error string.
              errorSB.trimToSize();


              // With a 30000 ms limit, a page fully loaded at 400 ms still keeps the thread
              // waiting until more than 1000 ms have passed, checked every 50 ms.
              while (System.currentTimeMillis() - prevTime < maxLoadTimeMillis) {
                safeSleep(PAGE_SWITCHER_SLEEP_TIME);
                // each url is shown for at least one second
                if (pageFullyLoaded && (System.currentTimeMillis() - prevTime) > MIN_LOAD_TIME ||
                    state[0] == RunState.STOPPING) {
                  break;
                }
              }

              // webPageMaxWait*1000 is the (max) time each url will be loaded
              long loadTime = System.currentTimeMillis() - prevTime;
              // A measured 30040 ms is logged as 30000.
              if (loadTime > maxLoadTimeMillis) loadTime = maxLoadTimeMillis;
              // Takes a snapshot of the errors text now, because errorSB is cleared before the
              // next url's wait.
              collectStats(i, urls.get(i), loadTime, errorSB.toString());
              // count drives the WebView reset before the next load, and resetCount drives the
              // periodic process exit.
              count++;
              resetCount++;

              // after the last url of the last repetition, let the stats thread finish
              if ((i == (urls.size() - 1)) && repetitions == 1 && state[0] != RunState.STOPPING) {
                finishPageSwitching = true;
                // Blocks until the stats thread finishes its final pass, so the totals are
                // complete before the TOTALS row is written.
                statsThread.join();
              }
            }
            repetitions--;
            // Only the first pass, which may be a resumed one, starts in the middle of the list.
            startingIndex = 0;
            // The pause also follows the last pass.
            if (sleepMillis > 0) {
              safeSleep(sleepMillis);
            }
          }
          // STOPPED lets stop() leave its wait loop.
          state[0] = RunState.STOPPED;
        } catch (Exception e) {
          LOGGER.warn(e.getMessage(), e);
          showToast("Something went wrong. Check your yml file and try again.", Toast.LENGTH_LONG);
        } finally {
          // Posted to the UI thread: writes the TOTALS row, whose four empty fields line the
          // traffic up with the Wifi Rx to Cell Tx columns, then shows the results dialog.
          if (buildResults) webView.post(new Runnable() {
            @Override
            public void run() {
              // write SUM (function) totals to the CSV
              String totals = "TOTALS" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + totalRx[BYTES_INDEX_WIFI] + SEPARATOR
                  + totalTx[BYTES_INDEX_WIFI] + SEPARATOR + totalRx[BYTES_INDEX_CELL] + SEPARATOR +
                  totalTx[BYTES_INDEX_CELL];
              writeToFile(totals);
              createStatsDialog();
            }
          });
          // Stops a stats thread still sampling after the run has ended.
          if (statsThread != null && statsThread.isAlive()) {
            statsThread.interrupt();
          }
        }
      }
    }, "pageSwitcherThread");

    // collect network deltas
    statsThread = new Thread(new Runnable() {
      @Override
      public void run() {

        // These first readings are the base for the deltas computed in the first pass.
        long prevWifiRx = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats);
        long prevWifiTx = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats);
        long prevCellRx = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats);
        long prevCellTx = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats);

        // Milliseconds of sampled time, used as the graph's x value.
        long x = 0;
        try {
          Thread.setDefaultUncaughtExceptionHandler(new ANRExceptionHandler());
          while (repetitions > 0 && state[0] != RunState.STOPPING) {
            LOGGER.debug("Current rx " + Arrays.toString(totalRx) + " tx " + Arrays.toString(totalTx));
            safeSleep(STATS_UPDATE_TIME);
            // safeSleep returns at once while paused, so the statistics wait with the run.
            synchronized (state) {
              while (state[0] == RunState.PAUSED) state.wait();
            }

            // After 600 passes x reaches 60000, one viewport width.
            x += STATS_UPDATE_TIME;
            if (finishPageSwitching) {
              // wait a few intervals for received traffic to show up
              long rxWifi = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats) - prevWifiRx;
              long rxCell = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats) - prevCellRx;
              int limit = 0;
              // Waits while no bytes have been received since the previous pass; after the fourth
              // 15-second sleep it gives up. Thread.sleep throws on interrupt, which ends the
              // thread through the catch below.
              while ((rxWifi + rxCell) == 0) {
                Thread.sleep(STATSTHREAD_SLEEP_INTERVAL);
                limit++;
                rxWifi = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats) - prevWifiRx;
                rxCell = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats) - prevCellRx;
                if (limit > 3) {
                  repetitions = 0;
                  break;
                }
              }
              // ends the stats loop after this pass
              repetitions = 0;
            }
            // Each pass adds the traffic since the readings of the previous pass.
            long rxWifi = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats) - prevWifiRx;
            totalRx[BYTES_INDEX_WIFI] += rxWifi;
            long txWifi = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_WIFI, _start, useOldStats) - prevWifiTx;
            totalTx[BYTES_INDEX_WIFI] += txWifi;
            long rxCell = StatsHelper.getRxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats) - prevCellRx;
            totalRx[BYTES_INDEX_CELL] += rxCell;
            long txCell = StatsHelper.getTxBytes(getSelf(), ConnectivityManager.TYPE_MOBILE, _start, useOldStats) - prevCellTx;
            totalTx[BYTES_INDEX_CELL] += txCell;
            // The graph point is the sum of received and sent bytes on both networks for this 100
            // ms.
            final long yAxis = rxWifi + rxCell + txWifi + txCell;

            final double xAxis = x;
            graphView.post(new Runnable() {
              @Override
              public void run() {
                // Scrolls to the newest point and keeps at most VIEWPORT points.
                rxSeries.appendData(new GraphViewData(xAxis, yAxis), true, VIEWPORT);
              }
            });

            // Gives text such as "Total: rx= 1,234,567B / tx= 89,012B".
            final StringBuilder sb = new StringBuilder();
            sb.append("Total: rx= " + numberFormat.format(totalRx[BYTES_INDEX_WIFI] + totalRx[BYTES_INDEX_CELL]) + B + " " +
                "/ ");
            sb.append("tx= " + numberFormat.format(totalTx[BYTES_INDEX_WIFI] + totalTx[BYTES_INDEX_CELL]) + B);

            // TextView updates are posted to the UI thread.
            statsText.post(new Runnable() {
              @Override
              public void run() {
                statsText.setText(sb.toString());
              }
            });

            // The readings this pass counted up to, so no traffic falls between two passes.
            prevWifiRx += rxWifi;
            prevWifiTx += txWifi;
            prevCellRx += rxCell;
            prevCellTx += txCell;
          }

        } catch (Exception e) {
          LOGGER.info("Exception ", e);
          if (pageSwitcherThread != null && pageSwitcherThread.isAlive()) {
            pageSwitcherThread.interrupt();
          }
          Thread.currentThread().interrupt();
          e.printStackTrace();
        }
      }
    }, "statsThread");

    statsThread.start();
    pageSwitcherThread.start();
  }

  /**
   * Can be called from any thread; the toast is shown on the UI thread.
   */
  private void showToast(final String text, final int length) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), text, length).show();
      }
    });
  }

  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
    homePressed = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    LOGGER.info("onResume()");
    synchronized (state) {
      if (state[0] == RunState.PAUSED) {
        state[0] = RunState.RUNNING;
        state.notifyAll();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    LOGGER.warn("onPause(): homePressed=" + homePressed + " backPressed=" + backPressed + " isFinishing=" + isFinishing());
    // The page switcher blocks before the next url until onResume sets RUNNING again. A stopping
    // or stopped run is left as it is.
    synchronized (state) {
      if (state[0] == RunState.RUNNING) state[0] = RunState.PAUSED;
    }
  }

  /**
   * Marks the run STOPPING, wakes the waiting threads and interrupts the stats thread, then waits
   * for the page switcher to set STOPPED. Called from a dialog click on the UI thread, so the
   * results posted by the page switcher run only after this method returns.
   */
  private void stop() {
    showToast("Stopping...", Toast.LENGTH_LONG);
    stopWatchdog();
    synchronized (state) {
      // A run that has already stopped stays STOPPED.
      if (state[0] != RunState.STOPPED) state[0] = RunState.STOPPING;
      state.notifyAll();
    }
    if (statsThread != null && statsThread.isAlive()) {
      statsThread.interrupt();
    }

    // give the run some time to exit normally, a second per round: safeSleep would return at once
    int waitTime = webPageMaxWait + 5; // wait at least one cycle
    // With a 30-second delay, this waits up to 35 rounds of one second.
    synchronized (state) {
      while (state[0] == RunState.STOPPING && waitTime-- > 0) {
        try {
          state.wait(1000);
        } catch (InterruptedException e) {
          LOGGER.warn("interrupted while stopping");
        }
      }
      // Shown when the page switcher has not reached STOPPED in time.
      if (state[0] != RunState.STOPPED) {
        showToast("Unable to stop.", Toast.LENGTH_LONG);
      }
    }
  }

  private void stopWatchdog() {
    LOGGER.info("Stopping watchdog.");
    // Also called when the results dialog opens.
    stopService(new Intent(BaseActivity.this, Watchdog.class));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public void onBackPressed() {
    new AlertDialog.Builder(this).setTitle("Stop run?").setMessage("Are you sure you want to stop?").setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            backPressed = true;
            stop();
          }
        }).create().show();
  }

  /**
   * Sleeps for up to ms milliseconds while the run is RUNNING. Interrupts are ignored while the run
   * is still running.
   */
  private void safeSleep(long ms) {
    long end = System.currentTimeMillis() + ms;
    for (long now = System.currentTimeMillis(); now < end && state[0] == RunState.RUNNING; now = System.currentTimeMillis()) {
      try {
        Thread.sleep(end - now);
      } catch (InterruptedException e) {
        // An interrupt during a pause or stop ends the sleep early.
        if (state[0] != RunState.RUNNING) {
          return;
        }
        LOGGER.warn("Spurious interrupt, ignoring");
      }
    }
  }

  /**
   * onPause moves RUNNING to PAUSED and onResume moves it back; stop sets STOPPING, and the page
   * switcher sets STOPPED when its loops end.
   */
  private enum RunState {
    RUNNING,
    PAUSED,
    STOPPED,
    STOPPING
  }
}
