/*
 * Lets the user pick a start time, an end time and a maximum event count for the event list, and
 * keeps them in the session's preferences. When the view is built, the stored bounds are loaded. A
 * zero end is replaced by the current time and a zero start by a point two days before the end.
 * Four labels open date or time pickers, and each picker reports back through onDateSet or
 * onTimeSet. Those callbacks clamp the picked value, then updateLabels redraws the labels and
 * writes both bounds back. The confirm button validates and saves the count, calls the refresh
 * callback and removes the view from its container.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventFilterFragment extends Fragment implements DateTimeListener {

    private UserSession session;

    /**
     * Both bounds are handed to the pickers as objects, and in this class they change only through
     * setTime, so the same two objects stay in use for the fragment's life.
     */
    private final Date fromDate = new Date();
    private final Date toDate = new Date();

    /**
     * Receives onRefresh after a valid count is saved; when the system recreates the fragment,
     * this is restored from the target fragment.
     */
    private RefreshCallback listener;
    /**
     * Set while the stored end time was 0 and "now" is only shown in its place; the end is then
     * saved as 0 (open) until the user picks one.
     */
    private boolean endUnset;

    private TextView fromDateView;
    private TextView fromTimeView;
    private TextView toDateView;
    private TextView toTimeView;
    private EditText maxCountEdit;

    /**
     * Each tag is used both as the fragment-manager tag of the picker and as the key that
     * onDateSet and onTimeSet compare, ignoring case, to decide which bound a result belongs to.
     */
    private static String FROM_DATE_TAG = "fromDateTag";
    private static String FROM_TIME_TAG = "fromTimeTag";
    private static String TO_DATE_TAG = "toDateTag";
    private static String TO_TIME_TAG = "toTimeTag";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The pattern kk gives hours 1 to 24, so midnight shows as 24:00 rather than 00:00.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");

    /**
     * The callback is also set as the target fragment, so an instance the system recreates finds
     * it again; the session is then the singleton.
     */
    public static EventFilterFragment newInstance(UserSession session, RefreshCallback listener) {
        EventFilterFragment f = new EventFilterFragment();
        f.session = session;
        f.listener = listener;
        if (listener instanceof Fragment) f.setTargetFragment((Fragment) listener, 0);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null session means the fragment was recreated without newInstance, so the singleton
        // session and the target-fragment callback are used instead.
        if (session == null) {
            session = UserSession.getInstance(getContext());
            listener = (RefreshCallback) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_filter_events, container, false);

        final View backButton = root.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the inflated view is taken out of the container here; no fragment
                // transaction runs.
                container.removeView(root);
            }
        });

        ((TextView)root.findViewById(R.id.time_title_1)).setText(getString(R.string.set_time).toLowerCase());
        ((TextView)root.findViewById(R.id.time_title_2)).setText(getString(R.string.set_time).toLowerCase());
        final Button confirmButton = (Button)root.findViewById(R.id.proceedeButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count;
                try {
                    // Empty or non-numeric input fails to parse and becomes 0, which the range
                    // check rejects along with anything over 300. For example, "300" is saved,
                    // while "301" or "" shows count_error and keeps the screen open.
                    count = Integer.parseInt(maxCountEdit.getEditableText().toString());
                } catch (NumberFormatException e) {
                    count = 0;
                }
                if (count > 300 || count < 1) {
                    Utils.showMessageById(getContext(), R.string.count_error);
                }
                else {
                    session.getPreferences().setFilterEventCount(count);
                    listener.onRefresh();
                    container.removeView(root);
                }
            }
        });

        // A stored zero in either bound means no limit was saved.
        long fromTime = session.getPreferences().getDateFrom();
        long toTime = session.getPreferences().getDateTo();
        int maxCount = session.getPreferences().getFilterEventCount();

        endUnset = false;
        if (toTime == 0) {
            toTime = System.currentTimeMillis();
            endUnset = true;
        }

        // default start: two days before the end
        if (fromTime == 0) {
            // The product 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms (48 hours). It still fits in
            // an int before it is widened for the subtraction from the long end time.
            fromTime = toTime - 2 * 24 * 60 * 60 * 1000;
        }

        fromDate.setTime(fromTime);
        toDate.setTime(toTime);

        fromDateView = (TextView) root.findViewById(R.id.fromDateText);
        fromTimeView = (TextView) root.findViewById(R.id.fromTimeText);
        toDateView = (TextView) root.findViewById(R.id.toDateText);
        toTimeView = (TextView) root.findViewById(R.id.toTimeText);
        maxCountEdit = (EditText)root.findViewById(R.id.maxCountEventsEditText);
        maxCountEdit.setText(String.valueOf(maxCount));

        // The date label and the time label of one bound are given the same Date object.
        openPicker(fromDateView, FROM_DATE_TAG, fromDate, false);
        openPicker(fromTimeView, FROM_TIME_TAG, fromDate, true);
        openPicker(toDateView, TO_DATE_TAG, toDate, false);
        openPicker(toTimeView, TO_TIME_TAG, toDate, true);

        updateLabels();

        return root;
    }

    private void openPicker(View view, final String tag, final Date date, final boolean isTime) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (isTime ? new TimePickerFragment(EventFilterFragment.this, tag, date)
                        : new DatePickerFragment(EventFilterFragment.this, tag, date))
                        .show(getActivity().getSupportFragmentManager(), tag);
            }
        });
    }

    @Override
    public void onDateSet(String tag, Date newTime) {
        if (tag.equalsIgnoreCase(FROM_DATE_TAG)) {
            // A start later than the end is pulled back to the end and wrong_date is shown. For
            // example, with the end at 10:00 on the 5th, picking the 6th sets the start to exactly
            // 10:00 on the 5th. The Date passed in is changed in place as well.
            if (newTime.getTime() > toDate.getTime()) {
                newTime.setTime(toDate.getTime());
                Utils.showMessageById(getContext(), R.string.wrong_date);
            }
            fromDate.setTime(newTime.getTime());
        } else if (tag.equalsIgnoreCase(TO_DATE_TAG)) {
            // Symmetric to the start case: an end earlier than the start is raised to the start.
            if (newTime.getTime() < fromDate.getTime()) {
                newTime.setTime(fromDate.getTime());
                Utils.showMessageById(getContext(), R.string.wrong_date);
            }
            toDate.setTime(newTime.getTime());
            endUnset = false;
        }

        updateLabels();
    }

    @Override
    public void onTimeSet(String tag, Date newTime) {
        if (tag.equalsIgnoreCase(FROM_TIME_TAG)) {
            // Same clamping as onDateSet, but no message is shown.
            if (newTime.getTime() > toDate.getTime()) {
                newTime.setTime(toDate.getTime());
            }
            fromDate.setTime(newTime.getTime());
        } else if (tag.equalsIgnoreCase(TO_TIME_TAG)) {
            if (newTime.getTime() < fromDate.getTime()) {
                newTime.setTime(fromDate.getTime());
            }
            toDate.setTime(newTime.getTime());
            endUnset = false;
        }

        updateLabels();
    }

    /**
     * Besides refreshing the labels, this saves both bounds to the settings, so the default start
     * filled in on open is stored even if the user changes nothing; an end not set stays 0.
     */
    private void updateLabels() {
        fromDateView.setText(dateFormat.format(fromDate.getTime()));
        fromTimeView.setText(timeFormat.format(fromDate.getTime()));
        toDateView.setText(dateFormat.format(toDate.getTime()));
        toTimeView.setText(timeFormat.format(toDate.getTime()));

        session.getPreferences().setDateFrom(fromDate.getTime());
        session.getPreferences().setDateTo(endUnset ? 0 : toDate.getTime());
    }
}
