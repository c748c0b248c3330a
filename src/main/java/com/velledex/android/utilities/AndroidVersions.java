/*
 * Maps Android API levels to marketing version strings for display, e.g. as a readable platform
 * name in logs. Several levels share one string, such as both Gingerbread codes giving "2.3".
 * Levels missing from the table fall back to a generic label instead of null.
 */
package com.velledex.android.utilities;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class AndroidVersions {
    /**
     * Fixed table filled once at class load, covering levels from BASE up to O only.
     */
    private static final Map<Integer, String> androidVersions = new HashMap<Integer, String>() {{
        put(Build.VERSION_CODES.BASE, "1.0");
        put(Build.VERSION_CODES.BASE_1_1, "1.1");
        put(Build.VERSION_CODES.CUPCAKE, "1.5");
        put(Build.VERSION_CODES.DONUT, "1.6");
        put(Build.VERSION_CODES.ECLAIR, "2.0");
        put(Build.VERSION_CODES.ECLAIR_0_1, "2.0.1");
        put(Build.VERSION_CODES.ECLAIR_MR1, "2.1");
        put(Build.VERSION_CODES.FROYO, "2.2");
        put(Build.VERSION_CODES.GINGERBREAD, "2.3");
        put(Build.VERSION_CODES.GINGERBREAD_MR1, "2.3");
        put(Build.VERSION_CODES.HONEYCOMB, "3.0");
        put(Build.VERSION_CODES.HONEYCOMB_MR1, "3.1");
        put(Build.VERSION_CODES.HONEYCOMB_MR2, "3.2");
        put(Build.VERSION_CODES.ICE_CREAM_SANDWICH, "4.0");
        put(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, "4.0");
        put(Build.VERSION_CODES.JELLY_BEAN, "4.1");
        put(Build.VERSION_CODES.JELLY_BEAN_MR1, "4.2");
        put(Build.VERSION_CODES.JELLY_BEAN_MR2, "4.3");
        put(Build.VERSION_CODES.KITKAT, "4.4");
        put(Build.VERSION_CODES.KITKAT_WATCH, "4.4W");
        put(Build.VERSION_CODES.LOLLIPOP, "5.0");
        put(Build.VERSION_CODES.LOLLIPOP_MR1, "5.1");
        put(Build.VERSION_CODES.M, "6.0");
        put(Build.VERSION_CODES.N, "7.0");
        put(Build.VERSION_CODES.N_MR1, "7.1");
        put(Build.VERSION_CODES.O, "8.0");
    }};

    /**
     * Looks up the table first and otherwise builds a label from the number, so 26 gives "8.0"
     * while 27 or 28, which are not in the table, give "API 27" and "API 28"; the result is never
     * null.
     */
    public static String getPlatformVersion(int sdkVersion) {
        String version = androidVersions.get(sdkVersion);
        if (version != null) {
            return version;
        }

        return "API " + sdkVersion;
    }
}
