package com.evrotro.hotels;

import android.util.Log;
import android.view.View;

import com.evrotro.hotels.activities.FragmentHelperActivity;
import com.evrotro.hotels.fragments.CalendarFragment;

import java.util.Date;

/**
 * Takes the stay from two taps in the calendar: the first tap is the arrival, a later day the
 * departure, which closes the calendar with both dates. A tap on or before the arrival starts over.
 */
public class CaldroidListener extends com.roomorama.caldroid.CaldroidListener {

    private static final String TAG = "CaldroidListener";
    private final CalendarFragment calendarFragment;
    private final FragmentHelperActivity activity;
    private Date startDate;

    public CaldroidListener(CalendarFragment calendarFragment, FragmentHelperActivity activity) {
        this.calendarFragment = calendarFragment;
        this.activity = activity;
    }

    @Override
    public void onSelectDate(Date date, View view) {
        Log.d(TAG, "onSelectDate " + date);
        calendarFragment.clearSelectedDates();
        if (startDate == null || !date.after(startDate)) {
            startDate = date;
            calendarFragment.setSelectedDate(date);
            calendarFragment.refreshView();
        } else {
            Date start = startDate;
            startDate = null;
            calendarFragment.setSelectedDates(start, date);
            calendarFragment.refreshView();
            activity.closeCalendar(start, date);
        }
    }
}
