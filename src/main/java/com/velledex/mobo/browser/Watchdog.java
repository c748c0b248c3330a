/*
 * Runs as a foreground service that starts BaseActivity again when the process named PROCESS_NAME
 * is no longer running. onCreate posts the foreground notification, creating its channel on API 26
 * and up, then starts a ProcessChecker on its own thread. The checker sleeps 2 seconds, scans the
 * running processes for that name, and when the name is absent launches BaseActivity in a new task
 * and waits 4 more seconds. onDestroy clears the checker's running flag and interrupts its thread,
 * which ends the loop.
 */
package com.velledex.mobo.browser;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.velledex.android.utilities.Broadcast;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class Watchdog extends Service
{

    private final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(Watchdog.class.getName());
    private static final String NOTIFICATION_CHANNEL_ID = "General";

    private static final long THREAD_SLEEP_TIME = 2000;

    private final static String PROCESS_NAME = "com.velledex.mobo.browser.uiprocess";
    /**
     * Notification id for startForeground, which must not be 0.
     */
    private final int ID = 1111;
    private ProcessChecker checker;
    private Thread thread;

    @Override
    public void onCreate()
    {
        super.onCreate();
        LOGGER.info("onCreate()");
        // The notification's tap action, built from an intent for this same service.
        PendingIntent pendingIntent = Broadcast.makeServicePendingIntent(this, 0, new Intent(this, Watchdog.class), 0);


        //Building Notification.
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            // The channel is created only when missing; later starts reuse the existing one with
            // its stored settings.
            if(notificationChannel == null)
            {
                // IMPORTANCE_NONE keeps notifications on this channel out of sight while the
                // service still runs in the foreground.
                int importance = NotificationManager.IMPORTANCE_NONE;
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "General", importance);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        else
            notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_message))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // The service goes to the foreground before the checker thread starts.
        startForeground(ID, notification);

        checker = new ProcessChecker();
        thread = new Thread(checker);
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        LOGGER.info("onStartCommand() called");
        // START_STICKY asks the system to recreate the service after it is killed; a recreate runs
        // onCreate again, which starts a new checker thread.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOGGER.info("onDestroy()");
        // The interrupt wakes the thread from its sleep at once, and the resulting
        // InterruptedException ends run, so a stop does not wait out the sleep.
        checker.setIsRunning(false);
        thread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private class ProcessChecker implements Runnable
    {
        private boolean running = true;

        public void setIsRunning(boolean running)
        {
            this.running = running;
        }

        @Override
        public void run()
        {
            try
            {
                while (running)
                {
                    // Sleeping first means the first scan comes 2 seconds after start.
                    Thread.sleep(THREAD_SLEEP_TIME);
                    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    boolean processFound = false;

                    for (ActivityManager.RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses())
                    {
                        // Names are compared ignoring case; the first match stops the scan.
                        if (procInfo.processName.equalsIgnoreCase(PROCESS_NAME))
                        {
                            LOGGER.trace("process found: " + procInfo.processName);
                            processFound = true;
                            break;
                        }
                    }

                    if (!processFound)
                    {
                        LOGGER.info("process not available, probably chrashed, lets restart it.");
                        Intent intent = new Intent(Watchdog.this, BaseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // The extra wait gives the restart time before the next scan, which comes
                        // at least 6 seconds (4000 + 2000 ms) later.
                        Thread.sleep(4000);
                    }
                }
            } catch (InterruptedException e)
            {
                // This is also reached on every normal stop through onDestroy's interrupt, so a
                // warning here does not by itself mean something went wrong.
                LOGGER.warn("InterruptedException: ", e);
            }
        }

    }

}
