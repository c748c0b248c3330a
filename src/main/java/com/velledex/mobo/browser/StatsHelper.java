/*
 * Reports received or transmitted byte counts for mobile or Wi-Fi. getBytes uses
 * NetworkStatsManager to sum device traffic between a start time and now when useOld is false, the
 * API level is at least 23 and usage access is granted; otherwise, or if that query throws, it
 * falls back to getBytesOld. The fallback reads running counters: TrafficStats mobile totals for
 * cell, and the wlan0 sysfs files for Wi-Fi, or total minus mobile TrafficStats when those files
 * can't be read. The two paths therefore differ in meaning: one is an interval sum, the other a
 * running counter.
 */
package com.velledex.mobo.browser;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;

public class StatsHelper
{
    protected final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(StatsHelper.class.getName());

    /**
     * Besides being read as files, these paths select rx or tx in calculatedStats, which compares
     * against RX_FILE.
     */
    private static final String RX_FILE = "/sys/class/net/wlan0/statistics/rx_bytes";
    private static final String TX_FILE = "/sys/class/net/wlan0/statistics/tx_bytes";

    public static boolean hasPermission(Context context, String permissionName)
    {
        int res = ActivityCompat.checkSelfPermission(context, permissionName);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode, such as MODE_DEFAULT or MODE_IGNORED,
     * gives false.
     */
    public static boolean hasSystemPermission(Context context, String permissionName)
    {
        // checks to see if a special system permission has been granted.

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(permissionName, android.os.Process.myUid(), context.getPackageName());

        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Returns null without READ_PHONE_STATE or when the call throws SecurityException; getBytes
     * passes that null on to querySummaryForDevice.
     */
    public static String getSubscriberId(Context context)
    {
        String ret = null;

        if(hasPermission(context, Manifest.permission.READ_PHONE_STATE))
        {
            TelephonyManager  tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                ret = tm.getSubscriberId();
            }
            catch (SecurityException ex)
            {
            }
        }
        return ret;
    }

    /**
     * Estimates Wi-Fi bytes as all-interface traffic minus mobile traffic, and any path other than
     * RX_FILE counts as transmit; for example, a total rx of 5000 and a mobile rx of 1200 give
     * 3800.
     */
    private static long calculatedStats(String destination)
    {
        long bytes;
        if (destination.equalsIgnoreCase(RX_FILE))
            bytes = TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
        else
            bytes = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
        return bytes;
    }

    /**
     * Parses the first line of the file as a long; an empty file, a non-number or any read error
     * prints the trace and leaves 0. A missing or unreadable file falls back to calculatedStats.
     */
    private static long readFile(String destination)
    {
        long ret = 0;
        File f = new File(destination);
        if(f.exists() && f.canRead())
        {
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader(f));
                String line = br.readLine();
                ret = Long.parseLong(line);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if(br != null)
                {
                    try
                    {
                        br.close();
                    } catch (IOException e)
                    {
                        LOGGER.error("error closing: " + destination + ", " + e.getMessage());
                    }
                }
            }
        }
        else
        {
            LOGGER.debug("Could not find wifi stat file, using TrafficStats: " + destination);
            ret = calculatedStats(destination); // use TrafficStats
        }

        return ret;
    }

    public static long getRxBytes(Context context, int type, long started, boolean useOld)
    {
        return getBytes(context, type, started, true, useOld);
    }

    public static long getTxBytes(Context context, int type, long started, boolean useOld)
    {
        return getBytes(context, type, started, false, useOld);
    }

    /**
     * type is a ConnectivityManager network type and goes both to querySummaryForDevice and to
     * getBytesOld, so the fallback accepts only TYPE_MOBILE and TYPE_WIFI.
     */
    public static long getBytes(Context context, int type, long started, boolean receive, boolean useOld)
    {
        if (!useOld && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && hasSystemPermission(context, AppOpsManager.OPSTR_GET_USAGE_STATS))
        {
            NetworkStatsManager networkStatsManager = context.getSystemService(NetworkStatsManager.class);

            String subscriberId = StatsHelper.getSubscriberId(context);
            long ret = 0;
            // The query window runs from started, in epoch milliseconds, to this moment.
            long ended = System.currentTimeMillis();
            try
            {
                if (receive)
                    ret = networkStatsManager.querySummaryForDevice(type, subscriberId, started, ended).getRxBytes();
                else
                    ret = networkStatsManager.querySummaryForDevice(type, subscriberId, started, ended).getTxBytes();
            } catch (Exception e)
            {
                // Any query failure returns the running fallback counter instead of an interval
                // sum.
                ret = StatsHelper.getBytesOld(type, receive);
            }
            return ret;
        }
        else
            return StatsHelper.getBytesOld(type, receive);
    }


    /**
     * Any type other than mobile or Wi-Fi throws IllegalStateException, which getBytes does not
     * catch on its else branch.
     */
    public static long getBytesOld(int type, boolean rx)
    {
        long bytes;
        switch (type)
        {
            case ConnectivityManager.TYPE_MOBILE:
                bytes = getBytesCellOld(rx);
                break;
            case ConnectivityManager.TYPE_WIFI:
                bytes = getBytesWifiOld(rx);
                break;
            default:
                throw new IllegalStateException("Unsupported network type: " + type);
        }
        return bytes;
    }
    /**
     * All four checks must hold; MainActivity uses this to decide whether to show the old-stats
     * checkbox.
     */
    public static boolean isOldWifiStatsSupported()
    {
        File f1 = new File(RX_FILE);
        File f2 = new File(TX_FILE);
        return f1.exists() && f1.canRead() && f2.exists() && f2.canRead();
    }
    public static long getBytesWifiOld(boolean rx)
    {
        return rx ? StatsHelper.readFile(RX_FILE) : StatsHelper.readFile(TX_FILE);
    }

    /**
     * TrafficStats mobile counters since boot; they are TrafficStats.UNSUPPORTED (-1) where the
     * device lacks them.
     */
    public static long getBytesCellOld(boolean rx)
    {
        return rx ? TrafficStats.getMobileRxBytes() : TrafficStats.getMobileTxBytes();
    }


}
