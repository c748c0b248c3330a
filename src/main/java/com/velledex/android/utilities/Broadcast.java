/*
 * Builds pending intents and registers receivers while keeping broadcasts inside the app's own
 * package. Flag helpers choose a mutability bit by the running API level and add cancel, no-create
 * or task bits. The factories OR the caller's flags with those defaults before calling
 * PendingIntent. Every broadcast overload ends in the five-argument one.
 */
package com.velledex.android.utilities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class Broadcast {

    /**
     * Changes the caller's intent in place, so the package set here stays on it after the call.
     */
    public static void send(Context context, Intent broadcastIntent){
        //Send an explicit intent
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
    }

    public static PendingIntent makeBroadcastPendingIntent(Context context, String intentAction){
        return makeBroadcastPendingIntent(context,new Intent(intentAction));
    }

    /**
     * Builds a component intent aimed at the receiver class, then uses request code 0 and no extra
     * flags.
     */
    public static PendingIntent makeBroadcastPendingIntent(Context context,Class receiverClass){
        return makeBroadcastPendingIntent(context,new Intent(context,receiverClass));
    }

    private Broadcast(){
        throw new UnsupportedOperationException("Broadcast() is not supported");
    }

    /**
     * Gives FLAG_IMMUTABLE from API 23 (M) on, and 0 on older levels.
     */
    public static int getDefaultPendingIntentFlags(){
        int flags = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE; //Immutable
        }

        return flags;
    }

    /**
     * A mutable request gets FLAG_MUTABLE only from API 31 (S), and an immutable one gets
     * FLAG_IMMUTABLE from API 23, so a mutable request on API 28 yields 0.
     */
    public static int getDefaultPendingIntentFlags(boolean isIntentMutable){
        int flags = 0;

        if(isIntentMutable){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                flags = PendingIntent.FLAG_MUTABLE;
            }
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                flags = PendingIntent.FLAG_IMMUTABLE; //Immutable
            }
        }

        return flags;
    }

    public static int getCancelCurrentPendingIntentFlags(){
        int flags = getDefaultPendingIntentFlags();
        flags |= PendingIntent.FLAG_CANCEL_CURRENT;

        return flags;
    }

    /**
     * With FLAG_NO_CREATE the lookup returns an existing matching pending intent or null, which
     * suits checking whether one exists.
     */
    public static int getNoCreatePendingIntentFlags(){
        int flags = getDefaultPendingIntentFlags();

        flags |= PendingIntent.FLAG_NO_CREATE;

        return flags;
    }

    /**
     * Also adds the task flags to the passed intent, so call it before building the activity
     * pending intent from that intent.
     */
    public static int getNewTaskAndClearPendingIntentFlags(Intent intent){
        int flags = getDefaultPendingIntentFlags();

        flags |= PendingIntent.FLAG_IMMUTABLE;
        // The activity flags go on the intent: among the pending intent's flags, the new-task bit
        // would read as FLAG_CANCEL_CURRENT.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return flags;
    }

    /**
     * Used to obtain an explicit intent
     */
    public static PendingIntent makeBroadcastPendingIntent(Context context,Intent intent,int flags){
        return makeBroadcastPendingIntent(context,0,intent,flags);
    }

    public static PendingIntent makeBroadcastPendingIntent(Context context,Intent intent){
        return makeBroadcastPendingIntent(context,0,intent,0);
    }

    public static PendingIntent makeBroadcastPendingIntent(Context context,int operation,Intent intent){
        return makeBroadcastPendingIntent(context,operation,intent,0);
    }

    /**
     * Sets isIntentMutable to false, so the shorter overloads give immutable pending intents from
     * API 23 on.
     */
    public static PendingIntent makeBroadcastPendingIntent(Context context,int operation,Intent intent,int flags){
        return makeBroadcastPendingIntent(context,operation,intent,flags,false);
    }

    public static PendingIntent makeBroadcastPendingIntent(Context context,int operation,String intentAction, int flags, boolean isIntentMutable){
        return makeBroadcastPendingIntent(context,operation,new Intent(intentAction),flags,isIntentMutable);
    }

    /**
     * Used to obtain an explicit intent
     */
    public static PendingIntent makeBroadcastPendingIntent(Context context,int operation, Intent intent, int flags, boolean isIntentMutable){
        // The caller's flags are ORed with the default, so they cannot remove it;
        // FLAG_UPDATE_CURRENT on API 30 with isIntentMutable false becomes
        // FLAG_UPDATE_CURRENT|FLAG_IMMUTABLE.
        int defaultFlags = getDefaultPendingIntentFlags(isIntentMutable);

        return PendingIntent.getBroadcast(context.getApplicationContext(),operation,intent.setPackage(context.getPackageName()),flags|defaultFlags);
    }

    /**
     * Unlike the broadcast factories, this sets no package and leaves the intent as given.
     */
    public static PendingIntent makeServicePendingIntent(Context context,int operation, Intent intent, int flags){
        int defaultFlags = getDefaultPendingIntentFlags();

        return PendingIntent.getService(context.getApplicationContext(),operation,intent,flags|defaultFlags);
    }

    public static PendingIntent makeActivityPendingIntent(Context context,int operation, Intent intent, int flags){
        int defaultFlags = getDefaultPendingIntentFlags();

        return PendingIntent.getActivity(context.getApplicationContext(),operation,intent, flags|defaultFlags);
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so other apps' broadcasts
     * cannot reach it; older levels use the two-argument call.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * A null context or receiver makes this do nothing, and any RuntimeException, such as for an
     * unregistered receiver, is swallowed, so it can be called repeatedly.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver){
        if(context != null && receiver != null){
            try {
                context.unregisterReceiver(receiver);
            }catch (RuntimeException ignored){}
        }
    }

}
