/*
 * Shows and edits two camera counts, one horizontal and one vertical, stored in the UserSession
 * preferences. The view shows both saved values. Tapping either row builds a new dialog prefilled
 * with that count, and confirming writes the new number back to the preferences and to the
 * matching label in rootView. The countDialog field holds one dialog at a time, so each click
 * dismisses any open one before building and showing the next. Another row opens the camera list
 * activity, and the back button detaches the view from its container.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.CameraListActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

public class CameraCountFragment extends Fragment {
    /**
     * Kept as a field because the dialog's confirm handler, built later, must update the labels
     * inside this view.
     */
    private View rootView;
    /**
     * Replaced on every row click. The dialog buttons dismiss whichever instance the field holds
     * when they are pressed, which is the one just built.
     */
    private Dialog countDialog;

    public static CameraCountFragment newInstance() {
        return new CameraCountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cameras_setting, container, false);
        final TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(rootView.getContext().getString(R.string.camera_list));

        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.removeView(rootView);
            }
        });

        rootView.findViewById(R.id.title_camera_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraListActivity.launch(getContext());
            }
        });

        UserSession session = UserSession.getInstance(rootView.getContext());

        int horizontalCount = session.getPreferences().getVideoHorizontal();
        TextView horizontalText = (TextView) rootView.findViewById(R.id.text_camera);
        horizontalText.setText(Integer.toString(horizontalCount));

        int verticalCount = session.getPreferences().getVideoVertical();
        TextView verticalText = (TextView) rootView.findViewById(R.id.text_camera_vertical);
        verticalText.setText(Integer.toString(verticalCount));

        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_camera_count);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old dialog is dismissed first because assigning a new one to the field would
                // lose the reference to a dialog still on screen.
                if (countDialog != null && countDialog.isShowing()) {
                    countDialog.dismiss();
                }
                // showCountDialog only builds the dialog and stores it in countDialog, so show()
                // must follow or nothing appears.
                showCountDialog(true);
                countDialog.show();
            }
        });

        final LinearLayout layoutVertical = (LinearLayout) rootView.findViewById(R.id.layout_camera_count_vertical);
        layoutVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDialog != null && countDialog.isShowing()) {
                    countDialog.dismiss();
                }
                showCountDialog(false);
                countDialog.show();
            }
        });

        return rootView;
    }

    /**
     * Builds the window for one count: no title bar, closes on back or an outside tap, wraps its
     * content and sits centered. The screen behind is dimmed to 0.7, and the window background is
     * made transparent so only the inflated layout is drawn. requestFeature runs before
     * setContentView because Android rejects window features requested after content is set.
     */
    private void showCountDialog(final boolean horizontal) {
        countDialog = new Dialog(getContext());
        countDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        countDialog.setCanceledOnTouchOutside(true);
        View layout = buildCountDialog(horizontal);
        countDialog.setContentView(layout);
        countDialog.setCancelable(true);
        countDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        countDialog.getWindow().setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = countDialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        countDialog.getWindow().setAttributes(lp);
        countDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        countDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Inflates the duration dialog layout and reuses it for either count. The horizontal flag
     * picks the title string and the preference that fills the field and receives the saved value.
     */
    private View buildCountDialog(final boolean horizontal) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.duration_dialog, null);

        final UserSession session = UserSession.getInstance(layout.getContext());

        Button confirmButton = (Button) layout.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
        final EditText addressEdit = (EditText) layout.findViewById(R.id.editAddress);
        TextView title = (TextView)layout.findViewById(R.id.title);
        title.setText(horizontal ? R.string.camera_number : R.string.camera_number_vertical);
        addressEdit.setHint("");
        addressEdit.setText(Integer.toString(horizontal ? session.getPreferences().getVideoHorizontal() : session.getPreferences().getVideoVertical()));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Text that does not parse as an int, including an empty field, falls into the
                    // catch and shows the same limit message as an out-of-range number.
                    int code = Integer.parseInt(addressEdit.getEditableText().toString());
                    // Only 1 to 5 are accepted. Typing 3 saves it and closes the dialog, while 0
                    // or 6 shows the message and leaves the dialog open.
                    if (code <= 5 && code >= 1) {
                        if (horizontal) {
                            session.getPreferences().setVideoHorizontal(code);
                            // The label is looked up again in rootView so the screen matches the
                            // stored value without rebuilding the view.
                            TextView text = (TextView) rootView.findViewById(R.id.text_camera);
                            text.setText(Integer.toString(code));
                        } else {
                            session.getPreferences().setVideoVertical(code);
                            TextView text = (TextView) rootView.findViewById(R.id.text_camera_vertical);
                            text.setText(Integer.toString(code));
                        }

                        countDialog.dismiss();
                    } else {
                        Utils.showMessageById(getContext(), R.string.camera_min_limit);
                    }
                } catch (Exception e) {
                    Utils.showMessageById(getContext(), R.string.camera_min_limit);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDialog.dismiss();
            }
        });
        return layout;
    }
}
