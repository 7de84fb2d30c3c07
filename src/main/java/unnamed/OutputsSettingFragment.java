/*
 * Edits the range of outputs to show, given as a start and an end number, together with an output
 * confirmation setting, all stored in the session's preferences. The two fields are saved together
 * by saveRange, which runs on the keyboard's next, done or previous action or when either field
 * loses focus. A range is accepted only when both values parse, both lie in 1 to 36 and the end is
 * not below the start. Otherwise a message is shown and both fields return to the last accepted
 * values. The checkbox writes pref_confirm_output on every change.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.widget.RectangleCheckbox;

public class OutputsSettingFragment extends Fragment {
    private EditText startOutput;
    private EditText endOutput;
    private UserSession session;
    private Context context;

    /**
     * These hold the last accepted values as text. They restore both fields when a range is
     * rejected and change only after a successful save.
     */
    private String startValue;
    private String endValue;

    public OutputsSettingFragment(){}

    public static OutputsSettingFragment newInstance() {
        OutputsSettingFragment f = new OutputsSettingFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_outputs_setting, container, false);
        final TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(root.getContext().getString(R.string.show_output_title));

        final View backButton = root.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(root);
            }
        });

        context = root.getContext();

        startOutput = (EditText) root.findViewById(R.id.startOutput);
        endOutput = (EditText) root.findViewById(R.id.endOutput);
        session = UserSession.getInstance(root.getContext());
        startValue = Integer.toString(session.getPreferences().getOutputStart());
        endValue = Integer.toString(session.getPreferences().getOutputEnd());

        startOutput.setText(startValue);
        endOutput.setText(endValue);

        startOutput.setOnEditorActionListener(editorActionListener);
        startOutput.setOnFocusChangeListener(focusListener);
        endOutput.setOnEditorActionListener(editorActionListener);
        endOutput.setOnFocusChangeListener(focusListener);

        RectangleCheckbox confirmation = (RectangleCheckbox) root.findViewById(R.id.confirmation_output);
        // The listener is attached before setChecked. A stored value that differs from the
        // checkbox's initial state therefore fires onConfirmChanged, which writes that same value
        // back.
        confirmation.setOnCheckedChangeListener((buttonView, isChecked) -> onConfirmChanged(buttonView, isChecked));
        confirmation.setChecked(session.getPreferences().getBoolean("pref_confirm_output"));
        return root;
    }

    private void onConfirmChanged(CompoundButton buttonView, boolean isChecked) {
        session.getPreferences().setBoolean("pref_confirm_output", isChecked);
    }

    TextView.OnEditorActionListener editorActionListener = (view, actionId, event) -> onEditorAction(view, actionId, event);

    /**
     * Returning true consumes these three actions, so their default handling, such as moving focus
     * on next, does not run; any other action returns false and falls through.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_PREVIOUS:
                saveRange();
                return true;
        }

        return false;
    }

    private void onFocusChanged(View view, boolean hasfocus) {
        // Leaving either field saves the pair, so moving focus from start to end checks the range
        // against the end as it currently stands.
        if (!hasfocus)
            saveRange();
    }

    View.OnFocusChangeListener focusListener = (view, hasfocus) -> onFocusChanged(view, hasfocus);

    private void saveRange() {
        try {
            // Empty or non-numeric text throws NumberFormatException, which is handled below by
            // restoring the previous values.
            int start = Integer.valueOf(startOutput.getEditableText().toString());
            int end = Integer.valueOf(endOutput.getEditableText().toString());

            // The order check runs before the bounds check. So start 40 with end 2 reports
            // show_output_error, while start 0 with end 5 reports show_output_error_num.
            if (end < start) {
                Utils.showMessageById(context, R.string.show_output_error);
                startOutput.setText(startValue);
                endOutput.setText(endValue);
                return;
            }

            if (start < 1 || start > 36 || end < 1 || end > 36) {
                Utils.showMessageById(context, R.string.show_output_error_num);
                startOutput.setText(startValue);
                endOutput.setText(endValue);
                return;
            }

            session.getPreferences().setOutputStart(start);
            session.getPreferences().setOutputEnd(end);
            startValue = String.valueOf(start);
            endValue = String.valueOf(end);

            // The keyboard is hidden only after a successful save, using the window tokens of both
            // fields.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(startOutput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(endOutput.getWindowToken(), 0);
        } catch(NumberFormatException ex) {
            Utils.showMessageById(context, R.string.show_output_error_num);
            startOutput.setText(startValue);
            endOutput.setText(endValue);
        } catch(Exception ex) {
        }
    }
}
