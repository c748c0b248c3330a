/*
 * Runs a two-page list twice with a 3-second pause between repetitions and checks the CSV has one
 * row per page per repetition, in list order, followed by totals. The timestamps of the last row
 * of the first pass and the first row of the second pass must be far enough apart to show the
 * pause.
 */
package com.velledex.mobo.browser;

import static com.velledex.mobo.browser.AutobrowserHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AutobrowserHost.Engine.class, AutobrowserHost.Services.class })
public class RepetitionsTest {
    @Test
    public void repeatsTheListWithAPauseBetweenRepetitions() throws Exception {
        try (PageServer server = new PageServer()) {
            String a = server.add("/a", "a"), b = server.add("/b", "b");
            server.add("/urls.yml", "- " + a + "\n- " + b + "\n");
            MainActivity main = launchGranted();
            saveFromUrl(main, server.url("/urls.yml"));
            fill(main, R.id.repetitions, "2");
            fill(main, R.id.delay, "10");
            fill(main, R.id.delay_between_reps, "3");
            start(main);
            awaitResults(120000);

            List<String> lines = Files.readAllLines(csv().toPath());
            // 6 lines = header + 2 pages × 2 repetitions + totals.
            assertEquals(6, lines.size());
            for (int i = 1; i <= 4; i++) {
                // Odd rows belong to a and even rows to b; b's rows are checked against /a's
                // sizes, which depends on both pages being the same size (one-character bodies,
                // same-length paths).
                RunTest.assertRow(lines.get(i), i % 2 == 1 ? a : b, server.responseSize("/a"), server.requestSizes.get("/a"), "");
            }
            assertTrue(lines.get(5).startsWith("TOTALS,"));
            // The second repetition begins after the pause: 3 s, then at least 1.5 s until its first row.
            SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            // Field 1 is EndTime in the Date.toString pattern; row 2 ends the first repetition and
            // row 3 starts the second.
            long gap = date.parse(lines.get(3).split(",")[1]).getTime() - date.parse(lines.get(2).split(",")[1]).getTime();
            // EndTime has whole-second resolution, so a real gap of 4.5 s can print as 4 s apart;
            // 4000 ms is the safe lower bound.
            assertTrue("gap " + gap, gap >= 4000);
        }
    }
}
