/*
 * Drives the manifest's launcher activity through AutobrowserHost's helpers, covering its default
 * fields and the two-step permission flow, its menu actions on the saved URL list, and its
 * refusals to start. PageServer serves URL lists over loopback for the "Save from URL" cases.
 * Start is expected to stay disabled until both READ_PHONE_STATE and usage access are granted, and
 * each helper depends on the previous step, because started activities and toasts are consumed in
 * order from the shadows.
 */
package com.velledex.mobo.browser;

import static com.velledex.mobo.browser.AutobrowserHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void showsSettingsAndEnablesStartOnlyWithBothPermissions() throws Exception {
        // launch sets usage access to MODE_DEFAULT, so Start must begin disabled.
        ActivityController<MainActivity> launcher = launch();
        MainActivity main = launcher.get();
        View start = main.findViewById(R.id.startTest);
        assertEquals("Autobrowser - 1.048", text(main, R.id.title));
        // The defaults are 1 repetition, a delay of 60 and a delay of 0 between repetitions.
        assertEquals(Arrays.asList("1", "60", "0"),
                Arrays.asList(text(main, R.id.repetitions), text(main, R.id.delay), text(main, R.id.delay_between_reps)));
        assertTrue(text(main, R.id.about_text).startsWith("Version: 1.048\n\nActive network: "));
        assertFalse(start.isEnabled());
        // This consumes the permission dialog's intent, so the next started activity read is the
        // usage-access settings.
        shadowOf(main).getNextStartedActivity(); // the system's permission dialog
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE },
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // READ_PHONE_STATE alone leaves Start disabled.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Request code 100 is passed straight to the callback, and only the phone-state permission
        // is reported as granted.
        main.onRequestPermissionsResult(100, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertFalse(start.isEnabled());

        // After that result the launcher prompts for usage access with this dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please give \"Autobrowser\" permission for \"Usage Data Access\"", shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is queued on the main looper, and the settings activity starts only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // The pause and resume stand in for returning from the settings screen: on resume the
        // launcher must see usage access, enable Start and dismiss the prompt.
        launcher.pause().resume();
        assertTrue(start.isEnabled());
        assertFalse(prompt.isShowing());
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launcher.pause().resume();
        // With no active network, the about text shows "none" after the next resume.
        assertEquals("Version: 1.048\n\nActive network: none", text(main, R.id.about_text));
        // After launch, the saved URL file is expected to hold exactly the bundled urls.yml asset.
        assertArrayEquals(asset(), Files.readAllBytes(HelperMethods.getYMLFile(main).toPath()));
    }

    @Test
    public void menuSavesResetsAndViewsTheUrlList() throws Exception {
        MainActivity main = launchGranted();
        File urls = HelperMethods.getYMLFile(main);
        // The try-with-resources closes the server socket once the downloads are done.
        try (PageServer server = new PageServer()) {
            server.add("/urls.yml", "- http://a.example/\n- http://b.example/\n");
            // The toast reports the number of entries parsed, 2 here.
            assertEquals("# URLs loaded:2", saveFromUrl(main, server.url("/urls.yml")));
            assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), HelperMethods.loadYmlFile(main));
            // A 404 from the server must be reported as a failure.
            assertEquals("Failed to load URLs", saveFromUrl(main, server.url("/missing.yml")));
            // The chunk header declares 0x40, or 64, bytes, but only 20 follow before the
            // connection closes, so the body is cut short.
            server.addResponse("/cut.yml", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n40\r\n- http://c.example/\n");
            assertEquals("Failed to load URLs", saveFromUrl(main, server.url("/cut.yml")));
            // Neither failed download may replace the list saved earlier, so it still holds two
            // entries.
            assertEquals(2, HelperMethods.loadYmlFile(main).size());
        }

        // This menu action copies the bundled asset back over the saved list.
        shadowOf(main).clickMenuItem(R.id.action_loadassetFile);
        assertArrayEquals(asset(), Files.readAllBytes(urls.toPath()));

        // This menu action opens the list file in a viewer: an ACTION_VIEW on its file URI with a
        // text type.
        shadowOf(main).clickMenuItem(R.id.action_loadFile);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(urls), view.getData());
        assertEquals("text/*", view.getType());
    }

    @Test
    public void startRefusesAnEmptyOrUnreadableUrlList() throws Exception {
        MainActivity main = launchGranted();
        // Both an empty file and YAML that doesn't parse must make Start refuse, which shows as no
        // activity started and a toast.
        for (String content : new String[] { "", "- [unclosed" }) {
            Files.write(HelperMethods.getYMLFile(main).toPath(), content.getBytes(StandardCharsets.UTF_8));
            // Resetting the toasts ensures the text asserted comes from this attempt.
            ShadowToast.reset();
            assertNull(start(main));
            assertEquals("Can't load urls from: urls.yml", ShadowToast.getTextOfLatestToast());
        }
        // The list file still holds the unreadable content here, so this asserts that the field
        // message, not the list message, is the latest toast.
        fill(main, R.id.delay, "");
        assertNull(start(main));
        assertEquals("Enter a whole number in each field", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the bundled urls.yml from the app's assets so the saved file can be compared with it
     * byte for byte.
     */
    private static byte[] asset() throws IOException {
        try (InputStream in = app().getAssets().open("urls.yml")) {
            return in.readAllBytes();
        }
    }
}
