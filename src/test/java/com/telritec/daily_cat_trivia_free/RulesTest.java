/*
 * Checks three rules: the Julian day number of a calendar date, including across the 1582 switch
 * to the Gregorian calendar; the text size chosen for a trivia length; and when the first daily
 * alarm is saved.
 */
package com.telritec.daily_cat_trivia_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class RulesTest {
    @Test
    public void julianDayOnAKnownDateAndAroundTheGregorianCutoff() {
        assertEquals(2451545, JulianDay.toJulianDay(new GregorianCalendar(2000, Calendar.JANUARY, 1)));
        // GregorianCalendar skips the ten days between October 4 and 15 of 1582, so these dates
        // are consecutive and their Julian days differ by one.
        assertEquals(2299160, JulianDay.toJulianDay(new GregorianCalendar(1582, Calendar.OCTOBER, 4)));
        assertEquals(2299161, JulianDay.toJulianDay(new GregorianCalendar(1582, Calendar.OCTOBER, 15)));
    }

    @Test
    public void textSizeStepsDownAtEachThreshold() {
        // Each pair is a text length and its expected size: the size drops by one just past each
        // 15-character step after 40, from 25 down to 19 at 116.
        int[][] lengthAndSize = {{40, 25}, {41, 24}, {55, 24}, {56, 23}, {70, 23}, {71, 22},
                {85, 22}, {86, 21}, {100, 21}, {101, 20}, {115, 20}, {116, 19}};
        for (int[] pair : lengthAndSize) {
            assertEquals(pair[1], TextSizer.textSizeFor(pair[0]), 0);
        }
    }

    @Test
    public void theFirstDailyAlarmFallsWithinTwoHoursAfterNextMidnight() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmScheduler.scheduleDaily(app);
        // -1 stands for a missing saved time, which would fail the window check below.
        long first = PreferenceManager.getDefaultSharedPreferences(app).getLong("firstAlarmTimeMSE", -1);
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long afterMidnight = first - midnight;
        // The first alarm must fall at least one second and less than two hours (7,200,000 ms)
        // after the next local midnight.
        assertTrue(afterMidnight + " ms", afterMidnight >= 1000 && afterMidnight < 2 * 60 * 60 * 1000);
    }
}
