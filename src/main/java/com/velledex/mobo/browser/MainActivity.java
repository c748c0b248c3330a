/*
 * Sets up the start screen of a repeated browsing run: three number fields give the repetition
 * count, the delay and the delay between repetitions, and the Start button passes them to
 * BaseActivity together with zeroed traffic counters and two checkbox states. Start stays disabled
 * until both the READ_PHONE_STATE runtime permission and the usage-stats app op are granted, which
 * onResume and onRequestPermissionsResult check. onResume also makes sure a local copy of the URL
 * list exists, copying it from the packaged assets when it is missing, and shows the version and
 * active network. The options menu can write the URL list from an entered URL, reset it from
 * assets, or open the local copy in a viewer.
 */
package com.velledex.mobo.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(MainActivity.class.getName());

    public static final String LOG_FILENAME = "Autobrowser.log";
    public static String AUTOBROWSER_CSV_FILE_NAME = "Autobrowser.csv";

    private EditText repetitionsEditText;
    private EditText delayEditText;
    private CheckBox useOldStatsCB;
    private CheckBox debugModeCB;

    private ArrayList<String> ymlContent;
    /**
     * Default text shown in the URL dialog; after each Done it becomes the last entered text, but
     * only in this field, so a newly created activity starts from this default again.
     */
    private String urlListPath = "https://downloads.example/test-tools/aburls_30-20_us/urls.yml";

    /**
     * These three values fill the fields in onCreate and are overwritten from the fields on every
     * Start click.
     */
    private int repetitions = 1;
    private int delay = HelperMethods.DEFAULT_WAIT_TIME;
    private EditText delayBetweenItterationsTextView;
    private Button startTest;
    private int delayItterations = HelperMethods.DEFAULT_ITTERATION_DELAY;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSION_REQUEST_CMD = 100;

    /**
     * Built once by checkUsagePermission and reused on later resumes, so repeated onResume calls
     * show the same dialog instead of stacking new ones.
     */
    private AlertDialog _usagePrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Appends " - " and the installed versionName to the title text; if the own package is not
        // found, the title stays as laid out.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(tv.getText() + " - " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }
        //Repetitions
        repetitionsEditText = (EditText) findViewById(R.id.repetitions);
        repetitionsEditText.setText(String.valueOf(repetitions));
        //Delay
        delayEditText = (EditText) findViewById(R.id.delay);
        delayEditText.setText(String.valueOf(delay));
        //Delay Between
        delayBetweenItterationsTextView = (EditText) findViewById(R.id.delay_between_reps);
        delayBetweenItterationsTextView.setText(String.valueOf(delayItterations));

        //Button to launch the BaseActivity
        startTest = (Button) findViewById(R.id.startTest);
        startTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // All three fields are parsed at click time; values such as "-5" or "0" pass
                    // the parse and go to BaseActivity unchanged.
                    repetitions = Integer.valueOf(repetitionsEditText.getText().toString());
                    delay = Integer.valueOf(delayEditText.getText().toString());
                    delayItterations = Integer.valueOf(delayBetweenItterationsTextView.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or too long field starts no run.
                    Toast.makeText(view.getContext(), "Enter a whole number in each field", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The loaded list is used only to check that urls.yml can be read; it is not put
                // into the intent.
                List<String> listFile = HelperMethods.loadYmlFile(getApplicationContext());
                if (listFile == null) {
                    Toast.makeText(view.getContext(), "Can't load urls from: urls.yml", Toast.LENGTH_SHORT).show();
                } else {
                    final Intent intent = new Intent(view.getContext(), BaseActivity.class);
                    intent.putExtra("repetitions", repetitions);
                    intent.putExtra("delay", delay);
                    intent.putExtra("delay_itterations", delayItterations);
                    // reset=true, the four zero byte counters and index 0 are the starting state
                    // of a run; the keys are plain strings, so they must match what BaseActivity
                    // reads.
                    intent.putExtra("reset", true);
                    intent.putExtra("wifi_rx_extra", 0L);
                    intent.putExtra("wifi_tx_extra", 0L);
                    intent.putExtra("cell_rx_extra", 0L);
                    intent.putExtra("cell_tx_extra", 0L);
                    intent.putExtra("index", 0);
                    // debugModeCB and useOldStatsCB are assigned later in onCreate, which finishes
                    // before any click can reach this listener.
                    intent.putExtra("debug_mode", debugModeCB.isChecked());
                    intent.putExtra("use_old_stats", useOldStatsCB.isChecked());

                    LOGGER.debug("repetitions=" + repetitions + " delay=" + delay + " debugMode="
                            + debugModeCB.isChecked());

                    // Only a toast is shown here; nothing in this method waits for a debugger.
                    if (debugModeCB.isChecked()) {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Waiting for debugger to attach", Toast.LENGTH_LONG).show();
                    }
                    startActivity(intent);
                }
            }
        });
        debugModeCB = (CheckBox) findViewById(R.id.debug_mode);
        int flags = getApplicationInfo().flags;
        // The debug checkbox is shown only in debuggable builds; when hidden, its checked state is
        // still read at click time.
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            debugModeCB.setVisibility(View.GONE);
        else
            debugModeCB.setVisibility(View.VISIBLE);

        useOldStatsCB = (CheckBox) findViewById(R.id.use_old_stats);
        // Shown only when both wlan0 sysfs counter files are readable; with no else branch, the
        // layout's own visibility stays otherwise.
        if (StatsHelper.isOldWifiStatsSupported())
            useOldStatsCB.setVisibility(View.VISIBLE);

        //In case that rights have not been granted.
        startTest.setEnabled(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save-from-URL case breaks out to the super call instead of returning true; the other
        // two cases consume the event.
        switch (item.getItemId()) {
            case R.id.action_save_from_url:
                try {
                    openURLDialog(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_loadassetFile:
                try {
                    // Overwrites the local URL list with the packaged one, dropping any list
                    // written from a URL.
                    resetYml();
                } catch (IOException e) {
                    HelperMethods.showToast(this,"Error resetting URL list: " + e.getMessage(), Toast.LENGTH_LONG);
                }
                return true;
            case R.id.action_loadFile:
                File ymlFile = HelperMethods.getYMLFile(this);
                // A missing local copy is recreated from assets first, so the viewer gets an
                // existing file; if that copy fails, the viewer is not opened.
                if (!ymlFile.exists()) {
                    try {
                        resetYml();
                    } catch (IOException e) {
                        HelperMethods.showToast(this,"Error resetting URL list: " + e.getMessage(), Toast.LENGTH_LONG);
                        return true;
                    }
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(ymlFile), "text/*");
                startActivity(intent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Resets the local file copy of the URL list using the one packaged in the
     * assets directory.
     *
     * @throws IOException When unable to create the local file copy
     */
    private void resetYml() throws IOException {

        InputStream urlYmlStream = null;
        OutputStream ymlCopyStream = null;
        try {
            File ymlFile = HelperMethods.getYMLFile(this);
            urlYmlStream = getAssets().open("urls.yml");
            ymlCopyStream = new FileOutputStream(ymlFile);
            byte[] buffer = new byte[1024];
            int length;
            // FileOutputStream without append truncates the old copy, then the asset is copied in
            // 1024-byte chunks until read stops returning bytes; a 2500-byte asset takes writes of
            // 1024, 1024 and 452 bytes.
            while ((length = urlYmlStream.read(buffer)) > 0) {
                ymlCopyStream.write(buffer, 0, length);
            }
        } finally {
            // Both streams are closed in finally, so a failed read or write still releases the
            // handles before the IOException reaches the caller.
            if (urlYmlStream != null) {
                urlYmlStream.close();
            }
            if (ymlCopyStream != null) {
                ymlCopyStream.close();
            }
        }
    }

    /**
     * Shows a dialog pre-filled with urlListPath; Done hands the entered text to
     * HelperMethods.writeYmlFile and keeps it as the next default, while Cancel changes nothing.
     */
    private void openURLDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.url_dialog, null);
        builder.setView(layout);
        final EditText editText = (EditText) layout.findViewById(R.id.url_text);
        editText.setText(urlListPath);
        builder.setTitle("Enter URL for url.yml");
        builder.setMessage("");
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // writeYmlFile gets the activity parameter while the builder uses this; from the
                // menu both are this activity.
                HelperMethods.writeYmlFile(activity, editText.getText().toString());
                urlListPath = editText.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        // RuntimeExceptions from the permission checks, file work or network query are shown in a
        // dialog instead of ending the activity.
        try {
            super.onResume();

            // Re-checked on every resume, so granting usage access in the settings screen and
            // coming back enables Start here.
            if (hasPermissions()) {
                File ymlFile = HelperMethods.getYMLFile(this);
                if (!ymlFile.exists()) {
                    try {
                        // A failed copy only shows a toast; Start is still enabled below.
                        resetYml();
                    } catch (IOException e) {
                        Toast.makeText(this, "Error reading URLs: " + ymlFile.getName(), Toast.LENGTH_LONG).show();
                    }
                }
                startTest.setEnabled(true);
            } else {
                // Both run whenever either permission is missing; checkPermissions requests only
                // what is missing, and checkUsagePermission prompts only if usage access is
                // absent.
                checkPermissions();
                checkUsagePermission();
            }
            TextView about = (TextView) findViewById(R.id.about_text);
            about.setText("Version: " + BuildConfig.VERSION_NAME + "\n\n" +
                    "Active network: " + getNetworkInfo());
        } catch (RuntimeException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Unexpected error").setMessage(e.getMessage()).create();
            alertDialog.show();
        }
    }


    /**
     * If usage access is granted, any earlier prompt is dismissed; otherwise a non-cancelable
     * prompt is built once and shown, and its OK button opens the usage access settings screen.
     */
    private void checkUsagePermission() {
        if (StatsHelper.hasSystemPermission(this, AppOpsManager.OPSTR_GET_USAGE_STATS)) {
            if (_usagePrompt != null)
                _usagePrompt.dismiss();
            return;
        }

        if (_usagePrompt == null) {
            String prompt = "Please give \"" + getApplicationName(this) + "\" permission for \"Usage Data Access\"";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Usage Data Access needed")
                    .setMessage(prompt)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        }
                    });
            _usagePrompt = builder.create();
        }
        _usagePrompt.show();
    }

    /**
     * Resolves the label resource id from the application info to the string used in the prompt
     * text.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Both checks run every time; Start needs both the phone-state permission and the usage-stats
     * app op.
     */
    private boolean hasPermissions() {
        boolean hasRps = hasRpsPermission();
        boolean hasSystem = StatsHelper.hasSystemPermission(this, AppOpsManager.OPSTR_GET_USAGE_STATS);

        return hasRps && hasSystem;
    }

    private boolean hasRpsPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Collects only missing runtime permissions and sends no request when the list is empty;
     * READ_PHONE_STATE is the only one checked.
     */
    private void checkPermissions() {
        List<String> perms = new LinkedList<String>();

        if (!hasRpsPermission())
            perms.add(Manifest.permission.READ_PHONE_STATE);

        if (perms.size() > 0) {
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), PERMISSION_REQUEST_CMD);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] resultValues) {
        // Each denied entry gets its own toast; the request code is not checked, so any permission
        // result goes through this.
        for (int i = 0; i < permissions.length; i++) {
            if (resultValues[i] == PackageManager.PERMISSION_DENIED)
                Toast.makeText(this, "Denied: " + permissions[i], Toast.LENGTH_LONG).show();
        }
        // Usage access is not part of this result, so if it is still missing, Start stays disabled
        // until a later onResume finds both.
        if (hasPermissions())
            startTest.setEnabled(true);
    }


    /**
     * Returns "none" when there is no active network; otherwise it returns the type name,
     * NetworkInfo's text and, from API 23, the capabilities, each after its label.
     */
    private String getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "none";
        }

        String info = networkInfo.getTypeName() + "\n";

        info += "DETAILS: " + networkInfo.toString() + "\n";

        info += "CAPS: ";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            // String concatenation turns a null capabilities object into "null"; below API 23 the
            // text ends at "CAPS: ".
            info += caps;
        }
        return info;
    }
}
