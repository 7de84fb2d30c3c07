/*
 * Shows a platform date dialog that starts on the given date, and passes the picked date to a
 * DateTimeListener under the caller's key.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the day of a date, keeping its time of day; the key and date are kept in the arguments and
 * the listener as the target fragment, so a dialog the system recreates has them again.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

  public static String TAG = "SelectDateFragment";

  /**
   * Holds the starting date, so onDateSet changes only year, month and day and keeps the original
   * time of day.
   */
  private final Calendar calendar = Calendar.getInstance();

  private String key;
  private Date date;

  private DateTimeListener listener;

  /**
   * The system uses this constructor when it recreates the dialog; the fields stay null until
   * onCreateDialog restores them from the arguments.
   */
  public DatePickerFragment() {}

  @SuppressLint("ValidFragment")
  public DatePickerFragment(DateTimeListener listener, String key, Date date) {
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

    DatePickerDialog datePickerDialog = new DatePickerDialog(
        getActivity(),
        Utils.getThemeValue(getContext(), true),
        this,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));

    return datePickerDialog;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // The dialog's month is zero-based, the same as Calendar's, so it is passed through unchanged.
    calendar.set(year, month, day);
    listener.onDateSet(key, calendar.getTime());
  }

}
