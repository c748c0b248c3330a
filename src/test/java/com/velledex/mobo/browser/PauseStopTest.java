/*
 * Runs five pages through the browser activity, pauses it once the first result row is written,
 * checks nothing more is written while paused, then resumes and stops it through the back-button
 * dialog. Progress is followed by polling the results CSV through rows(), and the page server's
 * request log shows which page is loading at the moment of the stop. The steps depend on order:
 * pause only after a row exists, and stop only once the next page has been requested.
 */
package com.velledex.mobo.browser;

import static com.velledex.mobo.browser.AutobrowserHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AutobrowserHost.Engine.class, AutobrowserHost.Services.class })
public class PauseStopTest {
    @Test
    public void pausesBeforeTheNextUrlAndStopsOnConfirmedBack() throws Exception {
        try (PageServer server = new PageServer()) {
            StringBuilder urls = new StringBuilder();
            // Each page's body is its own path, and the URL returned by add becomes one "- " item
            // of the YAML list.
            for (String page : new String[] { "/a", "/b", "/c", "/d", "/e" }) urls.append("- ").append(server.add(page, page)).append('\n');
            server.add("/urls.yml", urls.toString());
            MainActivity main = launchGranted();
            saveFromUrl(main, server.url("/urls.yml"));
            fill(main, R.id.delay, "10");
            ActivityController<BaseActivity> run = start(main);

            runUntil(() -> rows() == 1, 30000);
            run.pause();
            runUntil(() -> latestToast().equals("Pausing AB"), 30000);
            // The count is taken only after the pause toast, so any row finished before the pause
            // took effect is already included.
            int paused = rows();
            Thread.sleep(3000);
            // A zero timeout with an always-true condition lets work queued during the sleep run
            // once, so the equality check sees any row written while paused.
            runUntil(() -> true, 0);
            assertEquals(paused, rows());

            run.resume();
            // Resuming must write exactly one more row; with paused = 1 that is the row for /b.
            runUntil(() -> rows() == paused + 1, 30000);
            assertEquals("Resuming AB", latestToast());
            // the next page is on its way when the user stops
            runUntil(() -> server.requestSizes.containsKey("/" + (char) ('a' + paused + 1)), 30000);

            // The page after the last written row has been requested by now (paused = 1 gives 'a'
            // + 2 = /c), so the stop lands during a load.
            run.get().onBackPressed();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Stop run?", shadowOf(confirm).getTitle());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitResults(60000);
            List<String> lines = Files.readAllLines(csv().toPath());
            // A full run writes 7 lines (header, five URL rows, totals), so fewer than 7 proves
            // the stop skipped at least one page.
            assertTrue(lines.size() < 7);
            // A stopped run still ends its CSV with the totals row.
            assertTrue(lines.get(lines.size() - 1).startsWith("TOTALS,"));
            assertFalse(ShadowToast.showedToast("Unable to stop."));
        }
    }

    /** The URL rows written so far. */
    private static int rows() {
        try {
            // Only URL rows start with "http"; the header starts with "URL" and the totals row
            // with "TOTALS", so neither is counted.
            return (int) Files.readAllLines(csv().toPath()).stream().filter(line -> line.startsWith("http")).count();
        } catch (IOException e) {
            // A CSV that does not exist yet or cannot be read counts as zero rows, so polling
            // keeps waiting instead of failing.
            return 0;
        }
    }
}
