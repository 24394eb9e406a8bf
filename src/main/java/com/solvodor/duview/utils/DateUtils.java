package com.solvodor.duview.utils;

import java.util.Calendar;

/**
 * Date helpers of the app's schedule screens.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** Whether both times fall on the same calendar day (in the first one's time zone). */
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
