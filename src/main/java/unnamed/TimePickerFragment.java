package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * The listener, key and date come only from the constructor with arguments; the default
 * constructor leaves them null.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  public static String TAG = "SelectTimeFragment";

  private final Calendar calendar = Calendar.getInstance();

  private String key;
  private Date date;

  private DateTimeListener listener;

  public TimePickerFragment() {}

  @SuppressLint("ValidFragment")
  public TimePickerFragment(DateTimeListener listener, String key, Date date) {
    this.listener = listener;
    this.key = key;
    this.date = date;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The date must not be null; it sets both the initial time and the day that is kept.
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
    // Keeps the original day and sets the seconds to zero, but milliseconds carry over from the
    // original date.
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
