/*
 * Runs three URLs with an unreachable one in the middle and checks the whole result: the CSV
 * header, one row per URL, the totals row, the on-screen summary and graph, and then the View and
 * Share buttons of the results dialog. Each button starts an intent whose content URIs are read
 * back through the content resolver and compared with the CSV on disk. HEADER and assertRow are
 * also used by the repetition and watchdog tests.
 */
package com.velledex.mobo.browser;

import static com.velledex.mobo.browser.AutobrowserHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import com.jjoe64.graphview.GraphView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AutobrowserHost.Engine.class, AutobrowserHost.Services.class })
public class RunTest {
    // assertRow indexes into this order: 0 URL, 1 EndTime, 2 load time, 3 progress, 4–7 Wi-Fi and
    // cell byte counts, 8 Battery, 9 Errors.
    static final String HEADER = "URL,EndTime,PageLoadTime,PageProgress,Wifi Rx bytes,Wifi Tx bytes,Cell Rx bytes,Cell Tx bytes,Battery,Errors";

    @Test
    public void writesARowPerUrlAndTotalsThenOffersTheResults() throws Exception {
        try (PageServer server = new PageServer()) {
            // The refused URL puts a failing load between two good ones, so a failure must not
            // stop the run or spoil the totals.
            String a = server.add("/a", "a".repeat(1000)), b = server.add("/b", "b".repeat(3000)), refused = PageServer.refusedUrl();
            server.add("/urls.yml", "- " + a + "\n- " + refused + "\n- " + b + "\n");
            MainActivity main = launchGranted();
            saveFromUrl(main, server.url("/urls.yml"));
            fill(main, R.id.delay, "10");
            ActivityController<BaseActivity> run = start(main);
            AlertDialog results = awaitResults(120000);

            String csv = new String(Files.readAllBytes(csv().toPath()), StandardCharsets.UTF_8);
            String[] lines = csv.split("\n");
            // 5 lines = header + 3 URL rows + totals; the refused URL still gets its own row.
            assertEquals(5, lines.length);
            assertEquals(HEADER, lines[0]);
            assertRow(lines[1], a, server.responseSize("/a"), server.requestSizes.get("/a"), "");
            // A refused load has zero bytes, and its error text ends with ';'.
            assertRow(lines[2], refused, 0, 0, "net::ERR_CONNECTION_REFUSED;");
            assertRow(lines[3], b, server.responseSize("/b"), server.requestSizes.get("/b"), "");
            // Totals add the Wi-Fi bytes of the two pages that loaded; the refused URL adds
            // nothing.
            int rx = server.responseSize("/a") + server.responseSize("/b"), tx = server.requestSizes.get("/a") + server.requestSizes.get("/b");
            // The totals row leaves EndTime, load time and progress empty, has zero cell bytes,
            // and stops before Battery and Errors.
            assertEquals("TOTALS,,,," + rx + "," + tx + ",0,0", lines[4]);
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            // The summary groups digits in US style, so for example 4321 bytes would show as
            // "4,321".
            assertEquals("Total: rx= " + format.format(rx) + "B / tx= " + format.format(tx) + "B", text(run.get(), R.id.textView));
            assertTrue(((LinearLayout) run.get().findViewById(R.id.graph_parent_layout)).getChildAt(0) instanceof GraphView);

            results.findViewById(R.id.view_results).performClick();
            // The started intent carries the view intent in EXTRA_INTENT, so it is unwrapped
            // before its action, type and flags are checked.
            Intent view = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("text/csv", view.getType());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading through the content resolver checks that the URI can be opened with the
            // granted permission and holds exactly the CSV bytes.
            assertEquals(csv, read(view.getData()));

            results.findViewById(R.id.share_results).performClick();
            Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(csv, read(files.get(0)));
            // The second shared file is a log; b is list entry 2 (a = 0, refused = 1), so the
            // index in its stats line counts from zero.
            assertTrue(read(files.get(1)).contains("Posting stats: index=2 url=" + b));
        }
    }

    /** Checks a row: its URL, a load time within the delay, progress 100, the bytes as fetched over Wi-Fi, and its errors. */
    static void assertRow(String row, String url, int rx, int tx, String errors) {
        // A limit of -1 keeps trailing empty fields, so a row ending in ',' still has an empty
        // fields[9].
        String[] fields = row.split(",", -1);
        assertEquals(url, fields[0]);
        long loadTime = Long.parseLong(fields[2]);
        // Every URL, refused ones included, is expected to report between 1000 ms and the
        // 10-second delay the tests set.
        assertTrue(row, loadTime >= 1000 && loadTime <= 10000);
        // Fields 3–7 are progress, Wi-Fi rx/tx and cell rx/tx; Battery (field 8) is not checked
        // because it varies.
        assertEquals(List.of("100", "" + rx, "" + tx, "0", "0"), List.of(fields).subList(3, 8));
        assertEquals(errors, fields[9]);
    }

    static String read(Uri uri) throws IOException {
        // Opens the URI through the application's own resolver and decodes the bytes as UTF-8.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
