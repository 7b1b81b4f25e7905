/*
 * On any broadcast delivered to it, asks AlarmScheduler to restore the saved daily alarm.
 */
package com.telritec.daily_cat_trivia_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.restoreAlarm(context);
    }
}
