package com.velledex.mobo.browser;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.velledex.utilities.Platform;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/*
 * Application that sets up the platform and the working directories on startup.
 *
 */
public class ABApplication extends Application {
    public static final String TAG = "ABApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        Platform.setOs(Platform.OS.ANDROID);
        // Each process runs onCreate, so each logs to its own file, with its own pid.
        Platform.setPid(android.os.Process.myPid());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Platform.setProcessName(getProcessName());

        File filesDir = getFilesDir();
        String basePath = filesDir.getPath();
        String dataDir = basePath + File.separator + "Mobolize";

        // Cache and user data resolve to the same directory.
        String cacheDir = basePath + File.separator + "Mobolize";
        // The name "test" only serves to locate the database directory. getDatabasePath does not
        // create the file.
        String dbDir = getDatabasePath("test").getParent();
        String runtimeDir = basePath + File.separator + "Mobolize" + File.separator + "runtime";
        //typically it is /data/data/com.velledex.mobo.browser/shared_prefs
        String sharedPrefsDir=filesDir.getParent()+File.separator+ "shared_prefs"+File.separator;

        // These properties and the MoboPaths values below point at the same directories and should
        // be kept in step.
        System.setProperty("mobo_user_dir", dataDir);
        System.setProperty("mobo_cache_dir",cacheDir);
        System.setProperty("mobo_db_dir",dbDir);
        System.setProperty("mobo_runtime_dir", runtimeDir);

        // Set the paths as shared prefs are used as working directory and
        // moboPath files also need to be initialized for using MOBOFile utility
        MoboPaths.SHARED_PREFS_DIR.initialize(sharedPrefsDir);
        MoboPaths.SHARED_PREFS_DIR.setValue(sharedPrefsDir);
        MoboPaths.USER_DIR.initialize(dataDir);
        dataDir = dataDir + File.separator;
        MoboPaths.USER_DIR.setValue(dataDir);
        MoboPaths.CACHE_DIR.initialize(cacheDir);
        cacheDir = cacheDir + File.separator;
        MoboPaths.CACHE_DIR.setValue(cacheDir);
        MoboPaths.BIN_DIR.initialize(runtimeDir);
        runtimeDir = runtimeDir + File.separator;
        MoboPaths.BIN_DIR.setValue(runtimeDir);
        String logsDir = dataDir + File.separator + "logs";

        // mkdirs also returns false when the directories already exist, so this is only a debug
        // log and startup continues.
        boolean result = new File(logsDir).mkdirs();
        if (!result) {
            Log.d(TAG, "Failed to create directories: " + logsDir);
        }

        result = new File(runtimeDir).mkdirs();
        if (!result) {
            Log.d(TAG, "Failed to create directories: " + runtimeDir);
        }

        // createNewFile leaves an existing .nomedia file untouched.
        try {
            // Do not want the media scanner adding a bunch of images into the existing caches
            new File(cacheDir + ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Looked up by reflection rather than called directly. If the method is absent or throws,
        // startup carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method disableDeathOnFileUriExposure = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                disableDeathOnFileUriExposure.invoke(null);
            } catch (Exception e) {
                // At least we tried.
            }
        }
    }
}
