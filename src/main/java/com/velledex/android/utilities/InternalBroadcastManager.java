/*
 * Sends the intent only to this app's package, changing the caller's intent in place before
 * sending.
 */
package com.velledex.android.utilities;

import android.content.Context;
import android.content.Intent;

public class InternalBroadcastManager implements BroadcastManager{
    @Override
    public void send(Context context, Intent intent) {
        //Send an explicit intent
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
