/*
 * Shows a platform 24-hour time dialog that starts at the given date's time, and passes the result
 * to a DateTimeListener under the caller's key.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the time of day of a date; the key and date are kept in the arguments and the listener as
 * the target fragment, so a dialog the system recreates has them again.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  public static String TAG = "SelectTimeFragment";

  /**
   * Holds the starting date, so onTimeSet changes only hour and minute and keeps the original day.
   */
  private final Calendar calendar = Calendar.getInstance();

  private String key;
  private Date date;

  private DateTimeListener listener;

  /**
   * The system uses this constructor when it recreates the dialog; the fields stay null until
   * onCreateDialog restores them from the arguments.
   */
  public TimePickerFragment() {}

  @SuppressLint("ValidFragment")
  public TimePickerFragment(DateTimeListener listener, String key, Date date) {
    this.listener = listener;
    this.key = key;
    this.date = date;
    Bundle args = new Bundle();
    args.putString("key", key);
    // The date must be non-null here; it is stored as epoch milliseconds.
    args.putLong("date", date.getTime());
    setArguments(args);
    // A listener that is not a Fragment is kept only in the field, and getTargetFragment cannot
    // restore it.
    if (listener instanceof Fragment) setTargetFragment((Fragment) listener, 0);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A null date marks an instance rebuilt through the no-argument constructor.
    if (date == null) {
      key = getArguments().getString("key");
      date = new Date(getArguments().getLong("date"));
      listener = (DateTimeListener) getTargetFragment();
    }
    calendar.setTime(date);

    TimePickerDialog timePickerDialog = new TimePickerDialog(
        getActivity(),
        Utils.getThemeValue(getContext(), true),
        this,
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        true);

    return timePickerDialog;
  }

  @Override
  public void onTimeSet(TimePicker timePicker, int hour, int minute) {
    // Year, month and day are read back from the calendar, so the date part stays the same;
    // seconds are set to 0.
    calendar.set(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
        hour,
        minute,
        0);

    listener.onTimeSet(key, calendar.getTime());
  }

}
