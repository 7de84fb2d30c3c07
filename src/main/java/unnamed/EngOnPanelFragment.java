/*
 * A form for one device. The user enters an object name, picks a reactivation time of 20, 40 or 60
 * minutes, and uses a checkbox to decide whether that time is sent. Confirm checks that the name
 * is not blank, calls sendEngCommand, and removes the form without waiting for a reply; back and
 * cancel remove it without sending. sendEngCommand checks the network and then the device
 * connection, starts a 35-second session timer, and calls session.techniqueOnPanel. The timer is
 * cancelled when the callback returns. The outcome is shown as a message only if the fragment
 * still has a context.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.widget.CircleCheckbox;

public class EngOnPanelFragment extends Fragment
{
    private String TAG = "*** " + EngOnPanelFragment.class.getSimpleName();

    // the device id
    private int deviceId;

    public static EngOnPanelFragment newInstance(int deviceId)
    {
        EngOnPanelFragment args = new EngOnPanelFragment();
        // Kept in the arguments as well, and onCreate reads it back from there.
        args.deviceId = deviceId;
        Bundle bundle = new Bundle();
        bundle.putInt("deviceId", deviceId);
        args.setArguments(bundle);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceId = getArguments().getInt("deviceId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_eng_on_panel, container, false);

        final View root = rootView;

        TextView titleText = (TextView)rootView.findViewById(R.id.title);
        titleText.setText(root.getContext().getString(R.string.eng_title));

        final EditText objectEdit = (EditText) rootView.findViewById(R.id.edit_object);

        rootView.findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Back and cancel do the same thing: the text field loses focus, nothing
                        // is sent, and the view is removed from its container.
                        if (objectEdit.isFocused())
                        {
                            objectEdit.clearFocus();
                        }
                        container.removeView(root);
                    }
                }
        );

        rootView.findViewById(R.id.cancelButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (objectEdit.isFocused())
                        {
                            objectEdit.clearFocus();
                        }
                        container.removeView(root);
                    }
                }
        );

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinnerTime);
        final CircleCheckbox checkBox = (CircleCheckbox) rootView.findViewById(R.id.check_transfer);

        // The entries' order must match the switch in the confirm handler, which maps positions 0,
        // 1 and 2 to 20, 40 and 60 minutes.
        final CircleSpinnerAdapter timeAdapter =
                new CircleSpinnerAdapter(getContext(), R.layout.spinner_item);

        timeAdapter.addItem(getResources().getString(R.string.min20));
        timeAdapter.addItem(getResources().getString(R.string.min40));
        timeAdapter.addItem(getResources().getString(R.string.min60));

        spinner.setAdapter(timeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The chosen label is copied to a separate text view, text_spinner_time.
                TextView text = (TextView)root.findViewById(R.id.text_spinner_time);
                text.setText(timeAdapter.getItemAt(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Selects the first entry, 20 minutes, without animation.
        spinner.setSelection(0, false);

        // Tapping anywhere in the surrounding layout opens the spinner's dropdown.
        rootView.findViewById(R.id.spinner_time_layout).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        spinner.performClick();
                    }
                }
        );

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                checkBox.setChecked(checked);
            }
        });

        // Starts checked, so the chosen time is sent unless the user unchecks it.
        checkBox.setChecked(true);

        rootView.findViewById(R.id.confirmButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String objectName = objectEdit.getText().toString();

                        // 20 is the default, covering position 0 and any position the switch does
                        // not list.
                        int timeMin = 20;
                        switch (spinner.getSelectedItemPosition())
                        {
                            case 1:
                                timeMin = 40;
                                break;
                            case 2:
                                timeMin = 60;
                                break;
                        }

                        // A name of only spaces counts as blank and keeps the form open. The
                        // untrimmed text is what gets sent, so "  A " goes out as "  A ".
                        if (objectName.trim().equals(""))
                        {
                            Utils.showMessageById(getContext(), R.string.eng_obj_error);
                            return;
                        }

                        // Unchecked sends 0 instead of the minutes; for example, 40 minutes picked
                        // but unchecked sends 0.
                        sendEngCommand(deviceId, objectName, checkBox.isChecked() ? timeMin : 0);

                        if (objectEdit.isFocused())
                        {
                            objectEdit.clearFocus();
                        }

                        // The form closes right after the request is started, so the result can
                        // only appear as a message.
                        container.removeView(root);
                    }
                }
        );

        return rootView;
    }

    /**
     * Checks the network and then the device connection, showing a message for whichever check
     * fails, before any request is made.
     */
    private void sendEngCommand(
            final int deviceId, String objectName, Integer reactivationTime)
    {
        final UserSession session = UserSession.getInstance(getContext());

		if (Utils.isNetworkAvailable(getContext()))
		{
            // check if we are connected
			if (session.isConnected(deviceId))
			{
                // Any running timer for this device is cancelled before a new 35000 ms one starts,
                // so sending again restarts the count. It starts before the request goes out.
                session.cancelTimer(deviceId);
				session.startTimer(deviceId, 35000L);

				// send action request
				session.techniqueOnPanel(deviceId, objectName, reactivationTime, new ErrorCallback()
				{
					@Override
					public void onSuccess()
					{
						// stop the timer and show success message
						session.cancelTimer(deviceId);
						// A reply that comes after the user left the form shows nothing.
						if (getContext() == null) return;

						Utils.showMessage(
						        getContext(), getResources().getString(R.string.eng_success));
					}

					@Override
					public void onError(String errorCode, String errorMessage)
					{
						Log.e(TAG, "Tech pnl error: " + errorCode + " " + errorMessage);
						session.cancelTimer(deviceId);
						if (getContext() == null) return;
                        // When the server gives a message it is added after ": "; otherwise only
                        // the generic error text is shown.
                        if (errorMessage != null)
                        {
                            Utils.showMessage(getContext(), getResources().getString(R.string.eng_error) + ": " + errorMessage);
                        }
                        else
                        {
                            Utils.showMessage(
                                    getContext(), getResources().getString(R.string.eng_error));
                        }
					}
				});

			} // not connected, notify user of error
			else
			{
                Utils.showMessageById(getContext(), R.string.no_connection);
			}

		} // No network available, message should appear
		else
		{
            Utils.showMessageById(getContext(), R.string.network_not_available);
		}
    }
}
