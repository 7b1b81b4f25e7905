/*
 * Schedules a daily wake-up alarm that starts DownloadService a little after local midnight, and
 * can set it again later from a saved start time. scheduleDaily picks the first time as the next
 * midnight plus a delay of one second to two hours taken from the current clock. It stores that
 * time under "firstAlarmTimeMSE" in the default shared preferences and passes it to
 * scheduleRepeating, and restoreAlarm reads the same time back. Both paths build the same
 * PendingIntent (request code 0, DownloadService intent), which isAlarmScheduled checks for
 * without creating one.
 */
package com.telritec.daily_cat_trivia_free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AlarmScheduler {

    /**
     * Estimates the wall-clock time of boot by subtracting the time since boot from the current
     * time; the two clocks are read a moment apart, so the result can differ by a few milliseconds
     * between calls.
     */
    private static long bootEpochMillis() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private static long epochToElapsed(long epochMillisecs) {
        return epochMillisecs - bootEpochMillis();
    }

    private static void scheduleRepeating(Context context, long epochMilliseconds) {
        long elapsed = epochToElapsed(epochMilliseconds);
        // A stored start time from before this boot gives a negative value; e.g. minus 2 days 19
        // hours gives 2 + 1 = 3 days added, which leaves 5 hours after boot, so the alarm keeps
        // its time of day.
        if (elapsed < 0) {
            // move a past time forward by whole days
            int intervalsToAdd = (int) (-elapsed / AlarmManager.INTERVAL_DAY) + 1;
            elapsed += intervalsToAdd * AlarmManager.INTERVAL_DAY;
        }
        Intent intent = new Intent(context, DownloadService.class);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code and intent match on every call, so FLAG_UPDATE_CURRENT reuses the one
        // PendingIntent and a new setRepeating replaces the earlier alarm instead of adding a
        // second one.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                elapsed, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static boolean isAlarmScheduled(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    /**
     * Adding a day and then zeroing hour through millisecond gives the start of tomorrow in the
     * default time zone, so the result is always positive and at most one day.
     */
    private static long millisUntilMidnight() {
        Calendar now = Calendar.getInstance();
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * e.g. seed 10,000,000 gives 1000 + 10,000,000 % 7,199,000 = 2,802,000 ms, about 47 minutes;
     * the results run from 1000 to 7,199,999 ms.
     */
    private static long jitterMillis(long seed) {
        // delay of one second up to about two hours, derived from the seed
        return 1000 + (seed % (2 * AlarmManager.INTERVAL_HOUR - 1000));
    }

    public static void scheduleDaily(Context context) {
        long firstAlarmTime = nextAlarmTime();
        saveFirstAlarmTime(context, firstAlarmTime);
        scheduleRepeating(context, firstAlarmTime);
    }

    private static void saveFirstAlarmTime(Context context, long firstAlarmTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("firstAlarmTimeMSE", firstAlarmTime);
        edit.commit();
    }

    private static long nextAlarmTime() {
        long currentTime = System.currentTimeMillis();
        // The jitter is seeded with the same currentTime reading that the offsets are added to.
        return currentTime + (millisUntilMidnight() + jitterMillis(currentTime));
    }

    public static void restoreAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
        long firstAlarmTime = prefs.getLong("firstAlarmTimeMSE", -1);
        // The default of -1 means scheduleDaily has never stored a time, so no alarm is set.
        if (firstAlarmTime > 0) {
            scheduleRepeating(context, firstAlarmTime);
        }
    }
}
