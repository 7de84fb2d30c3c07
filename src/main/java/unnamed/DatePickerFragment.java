package unnamed;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * The listener, key and date are set only by the constructor with arguments, so they are null
 * after the system recreates the dialog.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

  public static String TAG = "SelectDateFragment";

  private final Calendar calendar = Calendar.getInstance();

  private String key;
  private Date date;

  private DateTimeListener listener;

  public DatePickerFragment() {}

  @SuppressLint("ValidFragment")
  public DatePickerFragment(DateTimeListener listener, String key, Date date) {
    this.listener = listener;
    this.key = key;
    this.date = date;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A null date makes setTime fail, so callers must pass a date.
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
    // The time of day from the original date is kept; only the year, month and day change. The
    // month is zero-based.
    calendar.set(year, month, day);
    listener.onDateSet(key, calendar.getTime());
  }

}
