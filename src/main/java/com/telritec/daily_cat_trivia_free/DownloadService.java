/*
 * Background job started by the alarm: it downloads the day's picture and info text, posts a
 * notification and records the day the main screen reads. onHandleIntent runs on the IntentService
 * worker thread and picks the file number as today's Julian day modulo the trivia count. When
 * picture downloads are enabled it calls downloadDay; after a first failure it schedules a single
 * retry half an hour later and stops. Only when that step passes, or fails on the retry, does it
 * notify (if enabled) and save the day under "daynumber", which the activity then uses in place of
 * today's date.
 */
package com.telritec.daily_cat_trivia_free;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class DownloadService extends IntentService {
    /**
     * Shared with the activity so both compute the day the same way from the default-zone
     * Calendar.
     */
    public static int todayJulianDay() {
        return JulianDay.toJulianDay(Calendar.getInstance());
    }

    /**
     * FileDownloader deletes each destination before fetching it. A failed image therefore leaves
     * no cat.jpg, and the activity shows a bundled picture; a failed text after a good image
     * leaves cat.jpg without about.txt, and the bundled info is used.
     */
    private void downloadDay(int dayNumber) throws IOException {
        File imageFile = new File(getExternalFilesDir(null), "cat.jpg");
        FileDownloader.download("http://www.sample-studio.example/DailyCatTrivia/" + Integer.toString(dayNumber) + ".jpg", imageFile);
        File aboutFile = new File(getExternalFilesDir(null), "about.txt");
        FileDownloader.download("http://www.sample-studio.example/DailyCatTrivia/" + Integer.toString(dayNumber) + ".txt", aboutFile);
    }

    private void scheduleRetry() {
        // Request code 1 keeps this one-shot PendingIntent apart from the daily alarm's code 0, so
        // FLAG_UPDATE_CURRENT replaces only an earlier retry. IS_RETRY stops a second retry, which
        // limits each alarm to one.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("IS_RETRY", true);
        PendingIntent pi =
                PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                        pi);
    }

    private void saveDayNumber(int dayNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("daynumber", dayNumber);
        // commit writes before returning, which blocks only the worker thread here.
        edit.commit();
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        CharSequence tickerText = getText(R.string.new_trivia_ready);
        builder.setTicker(tickerText);
        builder.setContentTitle(getText(R.string.alert_title));
        builder.setContentText(getText(R.string.alert_text));
        builder.setSmallIcon(R.drawable.notify);
        builder.setAutoCancel(true);

        //pull options from settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each enabled preference adds its default; with all three off, flags stays 0 and the
        // notice is posted without default sound, vibration or light.
        int flags = 0;
        if (prefs.getBoolean("notifications_sound_preference" , false)) {
            flags = flags | android.app.Notification.DEFAULT_SOUND;
        }
        if (prefs.getBoolean("notifications_vibrate_preference", false)) {
            flags = flags | android.app.Notification.DEFAULT_VIBRATE;
        }
        if (prefs.getBoolean("notifications_light_preference", false)) {
            flags = flags | android.app.Notification.DEFAULT_LIGHTS;
        }
        builder.setDefaults(flags);

        Intent newIntent = new Intent(this, DailyCatTriviaActivityFree.class);
        // Tapping opens the main screen, whose onCreate cancels all notifications; auto-cancel
        // also removes this one on tap.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, 0);
        builder.setContentIntent(contentIntent);

        //do the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A fixed id means each day's notice replaces the previous one instead of stacking.
        notificationManager.notify(R.string.new_trivia_ready, builder.build());
    }

    public DownloadService() {
        super("DownloadService"); //naming the thread in the superclass
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int dayNumber = todayJulianDay();
        int triviaCount = getResources().getStringArray(R.array.trivia_array).length;
        // e.g. day 2458000 with 100 trivia entries downloads files 0.jpg and 0.txt.
        int dayDownloadNumber = dayNumber % triviaCount;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getBoolean("download_pics_preference", true)) {
            try {
                downloadDay(dayDownloadNumber);
            } catch (IOException e) {
                // When the retry also fails, control falls through, so the notification and day
                // number still go out and the activity falls back to bundled content.
                boolean isRetry = intent.getBooleanExtra("IS_RETRY", false);
                if (!isRetry) {
                    // first failure: try once more later
                    scheduleRetry();
                    return;
                }
            }
        }

        if (prefs.getBoolean("notifications_preference", true)) {
            showNotification();
        }

        // The full Julian day is saved, not the remainder; the activity takes its own remainders
        // from it.
        saveDayNumber(dayNumber);
    }
}
