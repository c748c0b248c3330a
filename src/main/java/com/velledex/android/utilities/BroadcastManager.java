/*
 * Abstraction for sending a broadcast intent from a given context.
 */
package com.velledex.android.utilities;

import android.content.Context;
import android.content.Intent;

public interface BroadcastManager {
    public void send(Context context, Intent intent);
}
