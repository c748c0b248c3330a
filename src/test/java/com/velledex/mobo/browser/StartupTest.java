/*
 * Checks what application startup sets up under Robolectric: the Platform values (OS, process
 * name, user directory property), the logs and runtime folders with a .nomedia marker, and a
 * logger that writes each warning both to a rotating log file and to Android's log. Both outputs
 * appear asynchronously, so the test polls for them.
 */
package com.velledex.mobo.browser;

import static com.velledex.mobo.browser.AutobrowserHost.app;
import static com.velledex.mobo.browser.AutobrowserHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void setsUpPlatformDirectoriesAndLogging() throws Exception {
        // The user directory is expected under the app's internal files directory.
        String userDir = app().getFilesDir() + File.separator + "Mobolize";
        assertEquals(Platform.OS.ANDROID, Platform.getOS());
        assertEquals(app().getPackageName(), Platform.getProcessName());
        assertEquals(new File(userDir), new File(System.getProperty("mobo_user_dir")));
        assertTrue(new File(userDir, "logs").isDirectory() && new File(userDir, "runtime").isDirectory());
        assertTrue(new File(userDir, ".nomedia").isFile());

        MoboLogger.INSTANCE.getLogger("StartupTest").warn("started {} of {}", 1, 2);
        // The log file name contains the package name, and the .0 suffix is the current rotation
        // slot.
        File log = new File(userDir, "logs/mobo-" + app().getPackageName() + ".log.0");
        // Written on the logging thread, with the caller's thread name.
        String line = "WARNING StartupTest (" + Thread.currentThread().getName() + ") - started 1 of 2";
        // Both conditions must hold in the same poll: the file line with its {} placeholders
        // filled in, and a WARN entry under the logger's name as the Android tag.
        runUntil(() -> new String(readAll(log)).contains(line)
                && ShadowLog.getLogsForTag("StartupTest").stream().anyMatch(l -> l.type == Log.WARN && l.msg.equals("started 1 of 2")), 10000);
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            // A log file that is missing or unreadable reads as empty, so the poll keeps waiting
            // instead of throwing.
            return new byte[0];
        }
    }
}
