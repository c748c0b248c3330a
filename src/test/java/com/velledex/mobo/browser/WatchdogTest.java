/*
 * Tests the Watchdog service in two cases, using setProcesses to report whether the run's process
 * is alive. While it is alive the service only runs in the foreground with its notification and
 * launches nothing. When it is gone, the service launches BaseActivity, which resumes the run from
 * the saved preferences and the partial CSV and finishes the remaining URLs. The watchdog field in
 * the test host follows the service's lifetime: it is set on start and null once the service
 * stops.
 */
package com.velledex.mobo.browser;

import static com.velledex.mobo.browser.AutobrowserHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AutobrowserHost.Engine.class, AutobrowserHost.Services.class })
public class WatchdogTest {
    @Test
    public void runsInTheForegroundAndLeavesALiveRunAlone() throws Exception {
        // The run's process is reported alive.
        setProcesses(true);
        app().startService(new Intent(app(), Watchdog.class));
        runUntil(() -> watchdog != null, 1000);
        Notification notification = shadowOf(watchdog.get()).getLastForegroundNotification();
        assertEquals(1111, shadowOf(watchdog.get()).getLastForegroundNotificationId());
        assertEquals("Autobrowser", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification body comes from a string resource, so it is compared with the resolved
        // text.
        assertEquals(app().getString(R.string.notification_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Thread.sleep(5000);
        // A live run must never be restarted, so no activity launch may be queued after the wait.
        assertNull(shadowOf(app()).getNextStartedActivity());
        app().stopService(new Intent(app(), Watchdog.class));
        runUntil(() -> watchdog == null, 1000);
    }

    @Test
    public void restartsTheRunFromItsSavedStateWhenItsProcessIsGone() throws Exception {
        try (PageServer server = new PageServer()) {
            String a = server.add("/a", "a"), b = server.add("/b", "bb"), c = server.add("/c", "ccc");
            // The URL list is written straight to the app's YAML file instead of being downloaded.
            Files.write(HelperMethods.getYMLFile(app()).toPath(), ("- " + a + "\n- " + b + "\n- " + c + "\n").getBytes(StandardCharsets.UTF_8));
            // A run that wrote its first row, then lost its process.
            String firstRow = a + ",Thu Dec 17 10:00:00 UTC 2026,1200,100,500,40,0,0,-1,";
            // A partial CSV: the header plus the row for a, as left by the lost run.
            Files.write(csv().toPath(), (RunTest.HEADER + "\n" + firstRow + "\n").getBytes(StandardCharsets.UTF_8));
            // The saved state matches the CSV: index 1 points past a, and the Wi-Fi counters equal
            // firstRow's rx 500 and tx 40.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("repetitions", 1).putInt("delay", 10)
                    .putInt("index", 1).putLong("wifi_rx_extra", 500).putLong("wifi_tx_extra", 40).putBoolean("reset", false).commit();
            // Now the run's process is reported gone, which is the case that makes the watchdog
            // relaunch the activity.
            setProcesses(false);

            app().startService(new Intent(app(), Watchdog.class));
            // peek leaves the intent queued, so the next line still receives it.
            runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
            Intent restart = shadowOf(app()).getNextStartedActivity();
            assertEquals(BaseActivity.class.getName(), restart.getComponent().getClassName());
            // A service has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK when it
            // starts an activity.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            open(restart);
            awaitResults(120000);

            List<String> lines = Files.readAllLines(csv().toPath());
            assertEquals(5, lines.size());
            // The row written before the restart is kept exactly as it was.
            assertEquals(firstRow, lines.get(1));
            RunTest.assertRow(lines.get(2), b, server.responseSize("/b"), server.requestSizes.get("/b"), "");
            RunTest.assertRow(lines.get(3), c, server.responseSize("/c"), server.requestSizes.get("/c"), "");
            // Totals carry the saved counters forward: rx = 500 + size(/b) + size(/c), and tx is
            // built the same way from 40.
            int rx = 500 + server.responseSize("/b") + server.responseSize("/c");
            int tx = 40 + server.requestSizes.get("/b") + server.requestSizes.get("/c");
            assertEquals("TOTALS,,,," + rx + "," + tx + ",0,0", lines.get(4));
            // Once the resumed run finishes, the watchdog has stopped.
            assertNull(watchdog);
        }
    }
}
