/*
 * On any broadcast it receives, sets up logging state through LogStateReceiver and then starts the
 * Daemon service by explicit component, so the daemon runs without any activity being opened.
 */
package com.prilaren.cvc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.prilaren.daemon.Daemon;
import com.prilaren.utility.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("onReceiver()");
        // log state
        LogStateReceiver.initLogState(context);
        // Daemon
        Intent oDaemon = new Intent();
        oDaemon.setComponent(new ComponentName(context, Daemon.class));
        context.startService(oDaemon);
    }
}
