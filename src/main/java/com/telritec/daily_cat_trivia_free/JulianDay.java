/*
 * Turns a Calendar date into an integer day count, which DownloadService.todayJulianDay uses to
 * pick each day's content.
 */
package com.telritec.daily_cat_trivia_free;

import java.util.Calendar;

public class JulianDay {
    private static int GREGORIAN_CUTOFF = 588829;

    public static int toJulianDay(
            Calendar calendar) {
        // converts the calendar date to a Julian day number
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int julianYear = year;
        if (year < 0) {
            julianYear++;
        }
        int julianMonth;
        // January and February count as months 13 and 14 of the prior year; e.g. February 2018
        // uses year 2017 and julianMonth 15.
        if (month > 2) {
            julianMonth = month + 1;
        } else {
            julianYear--;
            julianMonth = month + 13;
        }

        int julian = (int)(365.25*julianYear) + (int)(30.6001*julianMonth)  + day + 1720995;
        // Dates at or after the cutoff get the extra century correction term.
        if ((year * 12 + month) * 31 + day >= GREGORIAN_CUTOFF) {
            int ja = (int) (0.01 * julianYear);
            julian += 2 - ja + (int) (0.25 * ja);
        }
        return julian;
    }
}
