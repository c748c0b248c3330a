package com.velledex.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery level from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryHelper {
    /**
     * @return the level in percent, or -1 when it is unknown
     */
    public static int getBatteryPercentage(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }
}
