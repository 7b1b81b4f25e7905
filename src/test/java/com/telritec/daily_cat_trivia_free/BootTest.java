/*
 * Checks that a boot-completed broadcast restores one daily alarm when a first alarm time is
 * saved, and schedules nothing when none is saved. Both tests go through boot, which idles the
 * main looper so the receiver has run before the assertions.
 */
package com.telritec.daily_cat_trivia_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRebootRestoresTheSavedDailyAlarm() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("firstAlarmTimeMSE", System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY).commit();
        boot();
        MainScreenTest.assertOneDailyAlarm(app);
    }

    @Test
    public void withNoSavedTimeARebootSchedulesNothing() {
        boot();
        // No firstAlarmTimeMSE is written in this test, so the alarm manager must hold no alarms
        // at all.
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
