/*
 * Returns the current moment in UTC as year-month-day hour:minute on a 24-hour clock, with the US
 * locale keeping the digits and layout fixed whatever the device settings.
 */
package com.beldario.cityguides.adapters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Timer {
    public static String getUtcTime(){
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(tz);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(tz);
        return format.format(c.getTime());
    }
}
