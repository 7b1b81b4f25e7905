/*
 * Maps trivia length to a text size one step smaller for every 15 characters past 40; e.g. 90
 * characters gives 21, exactly 115 gives 20, and more gives 19.
 */
package com.telritec.daily_cat_trivia_free;

public class TextSizer {
    public static float textSizeFor(int textLength) {
        float result;
        if (textLength > 115) {
            result = 19;
        } else if (textLength > 100) {
            result = 20;
        } else if (textLength > 85) {
            result = 21;
        } else if (textLength > 70) {
            result = 22;
        } else if (textLength > 55) {
            result = 23;
        } else if (textLength > 40) {
            result = 24;
        } else
            result = 25;
        return result;
    }
}
