package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.braranix.android.mobile_keyboard.R;

import java.util.Calendar;

/**
 * A date and a time spinner that edit one of two values, the start (from) and the end (to) of a
 * range. setIsFrom chooses the value that updateDate, updateTime, the spinners and getMillis work
 * on; it does not change what the spinners show. The from and to buttons are wired by the caller.
 */
public class DateTimePicker extends LinearLayout {
    /**
     * Both values start at the time the view is built; the spinners first show from.
     */
    private final Calendar from = Calendar.getInstance();
    private final Calendar to = Calendar.getInstance();
    private boolean isFrom = true;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final Button buttonFrom;
    private final Button buttonTo;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.date_time_picker_view, this, true);
        buttonFrom = (Button) findViewById(R.id.date_time_picker_from);
        buttonTo = (Button) findViewById(R.id.date_time_picker_to);
        datePicker = (DatePicker) findViewById(R.id.date_time_picker_date);
        timePicker = (TimePicker) findViewById(R.id.date_time_picker_time);
        datePicker.init(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        // Writes to whichever value is chosen when the change happens. Month
                        // counts from 0, as in Calendar. Seconds are not touched here, so a value
                        // changed only by date keeps the seconds it was built with.
                        current().set(year, month, day);
                    }
                });
        timePicker.setCurrentHour(from.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(from.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                setTime(current(), hour, minute);
            }
        });
    }

    private Calendar current() {
        return isFrom ? from : to;
    }

    private static void setTime(Calendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so getMillis falls on a whole minute, e.g. 10:30
        // gives 10:30:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public Button getButtonFrom() {
        return buttonFrom;
    }

    public Button getButtonTo() {
        return buttonTo;
    }

    public void setIsFrom(boolean isFrom) {
        this.isFrom = isFrom;
    }

    /** The chosen value, start or end, in milliseconds. */
    public long getMillis() {
        return current().getTimeInMillis();
    }

    /** Sets the date of the chosen value and shows it; month counts from 0. */
    public void updateDate(int year, int month, int day) {
        // The picker calls the listener only when the date differs from what it shows, so the
        // value is set here as well.
        datePicker.updateDate(year, month, day);
        current().set(year, month, day);
    }

    /** Sets the time of the chosen value and shows it. */
    public void updateTime(int hour, int minute) {
        // Each setter can call the time listener on its own with the other field still old; the
        // final setTime sets both together.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        setTime(current(), hour, minute);
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }
}
