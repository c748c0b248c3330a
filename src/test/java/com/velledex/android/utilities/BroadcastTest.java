/*
 * Runs under Robolectric to check that Broadcast and InternalBroadcastManager send intents limited
 * to this app's package and deliver them to receivers registered through Broadcast, and that
 * unregistering stops delivery. It also checks the flag sets and PendingIntents that Broadcast
 * builds, and AndroidVersions' mapping from API level to platform name. Broadcasts are delivered
 * only when the main looper is idled, so each check on received comes after an idle.
 */
package com.velledex.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * The Robolectric application serves as both sender and receiver context, and its shadow
     * records every broadcast sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsOnlyToThisAppAndDeliversToItsReceivers() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        Broadcast.registerReceiver(app, receiver, new IntentFilter("com.example.PING"));
        Broadcast.send(app, new Intent("com.example.PING"));
        // This is a second send path. Both sends must reach the same receiver, which is why two
        // actions are expected below.
        new InternalBroadcastManager().send(app, new Intent("com.example.PING"));
        // Delivery is queued on the main looper. Without this idle, received would still be empty
        // at the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.example.PING", "com.example.PING"), received);
        // Every broadcast the shadow application recorded must name this app's package, which is
        // what limits delivery to the app.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) assertEquals(app.getPackageName(), sent.getPackage());

        Broadcast.unregisterReceiver(app, receiver);
        // Unregistering the same receiver twice must not throw, or the test fails here.
        Broadcast.unregisterReceiver(app, receiver);
        Broadcast.send(app, new Intent("com.example.PING"));
        shadowOf(Looper.getMainLooper()).idle();
        // The third send after unregistering must not be delivered, so the count stays at the two
        // from before.
        assertEquals(2, received.size());
    }

    @Test
    public void makesImmutablePendingIntentsUnlessAskedForMutable() {
        PendingIntent pending = Broadcast.makeBroadcastPendingIntent(app, "com.example.ALARM");
        assertTrue(pending.isImmutable());
        assertEquals(app.getPackageName(), shadowOf(pending).getSavedIntent().getPackage());
        assertEquals(PendingIntent.FLAG_MUTABLE, Broadcast.getDefaultPendingIntentFlags(true));
        assertEquals(PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE, Broadcast.getNoCreatePendingIntentFlags());
        Intent open = new Intent("com.example.OPEN");
        // Besides returning the PendingIntent flags, the method must set NEW_TASK and CLEAR_TASK
        // on the intent it is given, as the next line checks.
        assertEquals(PendingIntent.FLAG_IMMUTABLE, Broadcast.getNewTaskAndClearPendingIntentFlags(open));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());
        // API 26 maps to "8.0" and 10 maps to "2.3", while 35 comes back as "API 35".
        assertEquals("8.0", AndroidVersions.getPlatformVersion(26));
        assertEquals("2.3", AndroidVersions.getPlatformVersion(10));
        assertEquals("API 35", AndroidVersions.getPlatformVersion(35));
    }
}
