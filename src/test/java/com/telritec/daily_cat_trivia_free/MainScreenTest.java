/*
 * Checks what the main activity shows on start for a saved day number: that day's trivia, text
 * sized by the trivia's length, the bundled picture for the day, one daily alarm, and no
 * notifications left. assertOneDailyAlarm is shared with BootTest, so a reboot and a first start
 * are held to the same alarm.
 */
package com.telritec.daily_cat_trivia_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Passes only if exactly one alarm is scheduled, it repeats every day, and its PendingIntent
     * targets DownloadService.
     */
    static void assertOneDailyAlarm(Application app) {
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        assertEquals(DownloadService.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void showsTheDaysTriviaAndPictureSchedulesTheAlarmAndCancelsNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Julian day keeps the expected trivia and picture the same whatever the real date
        // is.
        int day = 2461390;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("daynumber", day).commit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posting a notification first lets the last check show that starting the activity clears
        // it.
        notifications.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.notify).build());

        DailyCatTriviaActivityFree activity =
                Robolectric.buildActivity(DailyCatTriviaActivityFree.class).setup().get();

        Resources res = app.getResources();
        String[] trivia = res.getStringArray(R.array.trivia_array);
        // The trivia index is the day modulo the array length, so the days wrap round the list.
        String expected = trivia[day % trivia.length];
        TextView text = activity.findViewById(R.id.textView1);
        assertEquals(expected, text.getText().toString());
        // TextSizer gives the size in sp; applyDimension turns it into pixels with the display
        // metrics, because getTextSize reports pixels.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                TextSizer.textSizeFor(expected.length()), res.getDisplayMetrics()), text.getTextSize(), 0.01);
        // Bundled pictures are cat_1 to cat_7: 2461390 = 7 × 351627 + 1, so day % 7 is 1 and cat_2
        // is expected.
        int catId = res.getIdentifier("cat_" + (day % 7 + 1), "drawable", app.getPackageName());
        ImageView image = activity.findViewById(R.id.imageView1);
        // sameAs compares pixels, proving that the shown drawable is that resource.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(res, catId)));
        assertOneDailyAlarm(app);
        assertEquals(0, shadowOf(notifications).size());
    }
}
