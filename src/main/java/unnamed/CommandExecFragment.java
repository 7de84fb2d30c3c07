/*
 * Shows one command, with its icon and name, behind confirm and cancel buttons, and sends it
 * through Utils.sendCommand. Some commands add a spinner to pick an outlet or a camera, and
 * commands 50 and 53 can be guarded by a password or a fingerprint. When sendCommand returns a
 * nonzero result, a ProgressFragment is laid over the screen. The shared PickerCallback later
 * removes that fragment and this view when a reply or an error comes back. Tapping the spinner
 * opens a CheckedListFragment, which calls onItemClick here to set the chosen entry. Session and
 * preference values are read once, when the object is built.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.FingerPrintUtil;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

public class CommandExecFragment extends Fragment implements ViewClickListener
{
    public static String TAG = CommandExecFragment.class.getSimpleName();

    /**
     * Passed unchanged as the first argument of every sendCommand call.
     */
    private int type;
    private CommandIcon info;
    /**
     * Named outputs. An entry whose id equals a 0-based index i gives its name to the label of
     * outlet i+1.
     */
    private ArrayList<OutputEntry> outlets;
    private ArrayAdapter<CharSequence> outletAdapter;
    private ArrayAdapter<CharSequence> cameraAdapter;
    private Button confirmButton;
    private Button cancelButton;

    private ImageView commandIcon;
    private TextView titleText;
    private RelativeLayout passLayout;
    private EditText passEdit;
    private RelativeLayout spinnerLayout;
    private Spinner spinner;
    /**
     * The progress fragment shown while a reply is awaited, or null when none is shown.
     * dismissFragments removes it and sets this back to null.
     */
    private ProgressFragment fingerprintFragment;
    private RelativeLayout fingerprintLayout;

    /**
     * Increased on each failed fingerprint match and set back to 0 when confirmSelection runs.
     */
    private int failCount;

    /**
     * Returned when fingerprint listening starts. dismissFragments cancels it so the sensor stops
     * listening once the screen is gone.
     */
    private CancellationSignal cancelSignal;
    /**
     * Kept so that dismissFragments, which callbacks call long after onCreateView returns, can
     * remove the root view from its container.
     */
    private ViewGroup container;
    private View rootView;

    /**
     * These final fields are set when the fragment object is built, so a preference changed later
     * is not seen by this instance.
     */
    final UserSession session = UserSession.getInstance(getContext());
    final boolean alarmEnabled = session.getPreferences().getBoolean(
            "pref_protection_alarm");
    final boolean alarmTouchEnabled = session.getPreferences().getBoolean(
            "pref_protection_alarm_touch");
    /**
     * Both passwords are compared with the typed text. When both are empty, the password-only
     * branch of setupConfirm is skipped.
     */
    final String password = session.getPreferences().getProtPassword();
    final String adminPassword = session.getPreferences().getForcePassword();

    public static CommandExecFragment newInstance(
            int eventSourceType, CommandIcon info, ArrayList<OutputEntry> outlets)
    {
        CommandExecFragment fragment = new CommandExecFragment();
        fragment.type = eventSourceType;
        fragment.info = info;
        fragment.outlets = outlets;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Starts with the soft keyboard hidden, and pans the window instead of resizing it when
        // the keyboard opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View rootView = inflater.inflate(R.layout.fragment_command_exec, container, false);

        this.container = container;
        this.rootView = rootView;

        confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        commandIcon = (ImageView) rootView.findViewById(R.id.commandIcon);
        titleText = (TextView) rootView.findViewById(R.id.commandExecTitleText);
        passLayout = (RelativeLayout) rootView.findViewById(R.id.cmdPassLayout);
        passEdit = (EditText) rootView.findViewById(R.id.cmdPassEditText);
        spinnerLayout = (RelativeLayout) rootView.findViewById(R.id.cmdSpinnerLayout);
        spinner = (Spinner) rootView.findViewById(R.id.cmdSpinner);
        fingerprintLayout = (RelativeLayout) rootView.findViewById(R.id.fingerprint_layout);

        // loadIcon returns null for a command without an icon, which leaves the image view empty.
        commandIcon.setImageDrawable(loadIcon());
        titleText.setText(info.name);

        // setupConfirm can send the command at once, in its last branch, so a ProgressFragment may
        // be added while this view is still being created.
        populateSpinners();
        setupConfirm();

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissFragments();
            }
        });

        return rootView;
    }

    private Drawable loadIcon()
    {
        // getDrawable(int) is the older Resources call without a theme argument.
        if (info.getIconRes() != -1)// -1 means the command has no icon
        {
            return getContext().getResources().getDrawable(info.getIconRes());
        }
        return null;
    }

    private void populateSpinners()
    {
        outletAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item);
        cameraAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item);

        // Outlet labels run from 1 to 36. For example, an entry with id 4 and name "Hall" makes
        // the fifth label read as the outlet string plus " 5 - Hall", while an unnamed index gets
        // only the number. The first matching entry wins, and an entry with an empty name is
        // treated as unnamed.
        for (int i = 0; i < 36; i++)
        {
            String name = "";
            if (outlets != null)
            {
                for (OutputEntry e : outlets)
                {
                    if (i == e.id)
                    {
                        name = e.name;
                        break;
                    }
                }
            }
            if (name.equals(""))
            {
                outletAdapter.add(getResources().getString(R.string.outlet) + " " + (i + 1));
            }
            else
            {
                outletAdapter.add(getResources().getString(R.string.outlet) + " " + (i + 1) + " - " + name);
            }
        }

        // Camera labels run from 1 to 16. Both adapters are built for every command, even when
        // neither is used.
        for (int i = 0; i < 16; i++)
        {
            cameraAdapter.add(getResources().getString(R.string.camera) + " " + (i + 1));
        }

        spinnerLayout.setVisibility(View.GONE);

        // Only commands 43, 44 and 59 show the outlet list, and only command 22 shows the camera
        // list. Every other command keeps the spinner hidden.
        if (info.command == 43 || info.command == 44 ||
                info.command == 59)
        {
            spinner.setAdapter(outletAdapter);
            spinnerLayout.setVisibility(View.VISIBLE);
        }
        else if (info.command == 22)
        {
            spinner.setAdapter(cameraAdapter);
            spinnerLayout.setVisibility(View.VISIBLE);
        }

        // Returning true takes every touch, so the Spinner's own dropdown never opens. On
        // finger-up a CheckedListFragment is stacked over this screen with the spinner's current
        // adapter and position, and its choice comes back through onItemClick.
        spinner.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                        {
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    add(R.id.command_exec_fragment,
                                            CheckedListFragment.newInstance(
                                                    view,
                                                    (ArrayAdapter<String>)spinner.getAdapter(),
                                                    spinner.getSelectedItemPosition(),
                                                    CommandExecFragment.this)).
                                    addToBackStack(null).commit();
                        }
                        return true;
                    }
                }
        );
    }

    @Override
    public void onPause()
    {
        // Leaving the screen cancels fingerprint listening and removes the progress fragment and
        // this view.
        dismissFragments();
        super.onPause();
    }

    /**
     * Gives the confirm button a plain send unless the command is 50 or 53 and at least one of
     * alarm, touch alarm or session-ready is true. In that case the button checks a password, and
     * the rest of the method decides between fingerprint, password only, or sending at once.
     */
    private void setupConfirm()
    {
        fingerprintLayout.setVisibility(View.GONE);
        passLayout.setVisibility(View.GONE);

        if (!((info.command == 50) || (info.command == 53)) ||
                !(alarmTouchEnabled || alarmEnabled || session.getReady()))
        {
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmSelection();
                }
            });
            return;
        }

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String passInput = passEdit.getEditableText().toString();
                int state = 0;
                // Empty input only shows a prompt. The protection password is checked before the
                // admin one, so text that matches both is treated as the protection password.
                if (!(passInput != null && !passInput.equals("")))
                {
                    Utils.showMessageById(getContext(), R.string.password_prot_text);
                }
                else if (passInput.equals(password))
                {
                    // The protection password sends state 2 when the session is ready and 0
                    // otherwise. The admin password below always sends 2.
                    state = session.getReady() ? 2 : 0;

                    final int result = Utils.sendCommand(
                                type,
                                getContext(),
                                info.command,
                                session.store.name,
                                session.store.outputGroup.id,
                                state,
                                info.name,
                                callback);

                    // A nonzero result means the request is under way, so a progress fragment
                    // covers the screen until the callback removes it.
                    if (result != 0)
                    {
                        showResultFragment();
                    }
                }
                else if (passInput.equals(adminPassword))
                {
                    state = 2;


                    final int result = Utils.sendCommand(
                                type,
                                getContext(),
                                info.command,
                                session.store.name,
                                session.store.outputGroup.id,
                                state,
                                info.name,
                                callback);

                    if (result != 0)
                    {
                        showResultFragment();
                    }
                }
                else
                {
                    Utils.showMessageById(getContext(), R.string.pwd_wrong);
                }
            }
        });

        // Fingerprint is offered only when touch alarm is on and the hardware is there. The
        // password layout is shown too, so typing stays possible.
        if (alarmTouchEnabled && FingerPrintUtil.getInstance(getContext().getApplicationContext()).isHardwareAvailable())
        {
            fingerprintLayout.setVisibility(View.VISIBLE);
            passLayout.setVisibility(View.VISIBLE);

            // Without the permission, it is only requested and nothing listens for a fingerprint.
            // onRequestPermissionsResult only logs, so listening starts only on a later
            // onCreateView with the permission granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = new String[]{ Manifest.permission.USE_FINGERPRINT };
                ActivityCompat.requestPermissions(getActivity(), permissions, 0);
            }
            else
            {
                // keyStore stays null when getKeyStore throws, and that null is passed on to
                // createCipher.
                KeyStore keyStore = null;
                try
                {
                    keyStore = FingerPrintUtil.getInstance(getContext().getApplicationContext()).getKeyStore();
                }
                catch (FingerPrintUtil.FingerprintException e)
                {
                    e.printStackTrace();
                }

                Cipher cipher = FingerPrintUtil.getInstance(getContext().getApplicationContext()).createCipher(keyStore);

                // A null cipher or a platform below M returns before listening starts, which
                // leaves only the password field.
                if (cipher == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    return;
                }

                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                FingerprintAuthenticator authenticator = new FingerprintAuthenticator(getContext());
                cancelSignal = authenticator.authenticate((FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE), cryptoObject, new FingerprintManager.AuthenticationCallback()
                {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString)
                    {
                        Log.e(TAG, "Auth error: " + errMsgId);
                        // A cancelled error, as caused by dismissFragments cancelling the signal,
                        // is logged with no message. Every error shows the password layout again.
                        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                        {
                            Utils.showMessage(getContext(), errString.toString());
                        }

                        passLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
                    {
                        Log.d(TAG, "Auth help");
                        Utils.showMessage(getContext(), helpString.toString());
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
                    {
                        Log.d(TAG, "Auth succeeded");

                        // A matched fingerprint sends the same state as the protection password: 2
                        // when ready, else 0.
                        final int state = session.getReady() ? 2 : 0;

                        if (Utils.sendCommand(
                                type,
                                getContext(),
                                info.command,
                                session.store.name,
                                session.store.outputGroup.id,
                                state,
                                info.name,
                                callback) != 0)
                        {
                            showResultFragment();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed()
                    {
                        Log.d(TAG, "Auth failed");
                        // A failed match keeps listening; it only counts the failure.
                        failCount++;
                    }
                });
            }
        }
        else if ((alarmEnabled || alarmTouchEnabled) && (!password.equals("") || !adminPassword.equals("")))
        {
            passLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Otherwise the command is sent right away during view creation, with state 2 when
            // ready and 0 otherwise. The user does not have to press confirm.
            if (session.getReady())
            {
                if (Utils.sendCommand(
                        type,
                        getContext(),
                        info.command,
                        session.store.name,
                        session.store.outputGroup.id,
                        2,
                        info.name,
                        callback) != 0)
                {
                    showResultFragment();
                }
            }
            else
            {
                if (Utils.sendCommand(
                        type,
                        getContext(),
                        info.command,
                        session.store.name,
                        session.store.outputGroup.id,
                        0,
                        info.name,
                        callback) != 0)
                {
                    showResultFragment();
                }
            }
        }
    }

    /**
     * Command 54 always sends state 2. Any other command sends the spinner position plus one, so
     * the third entry, at position 2, sends 3.
     */
    private void confirmSelection()
    {
        failCount = 0;
        int selectedIndex = spinner.getSelectedItemPosition();

        int result = Utils.sendCommand(
                type,
                getContext(),
                info.command,
                session.store.name,
                session.store.outputGroup.id,
                info.command == 54 ? 2 : (selectedIndex + 1),
                info.name,
                callback);

        final boolean isConnecting = result != 0;
        if (isConnecting)
        {
            // For 54, no progress is shown. The device vibrates, the screen closes, and every
            // session timer is cancelled.
            if (info.command != 54)
            {
                showResultFragment();
            }
            else
            {
                Utils.vibrateLongPattern(getContext());
                dismissFragments();
                session.cancelAllTimers();
            }
        }
    }

    /**
     * The progress fragment goes onto the back stack over command_exec_fragment.
     * executePendingTransactions throws IllegalStateException when called while the
     * FragmentManager is already running transactions, and that case is ignored.
     */
    private void showResultFragment()
    {
        fingerprintFragment = new ProgressFragment();
        getActivity().getSupportFragmentManager().beginTransaction().
                add(R.id.command_exec_fragment, fingerprintFragment).
                addToBackStack(null).commit();
        try
        {
            // The add must have run before a reply can dismiss it. Inside a transaction (a command
            // sent as the fragment is created) the FragmentManager runs it in the same pass.
            getActivity().getSupportFragmentManager().executePendingTransactions();
        }
        catch (IllegalStateException alreadyExecuting)
        {
        }
    }

    /**
     * Can be called more than once. The progress fragment field is set to null, so a second call
     * skips its removal. Any exception, for example once the fragment has no activity, ends the
     * rest of the steps silently.
     */
    private void dismissFragments()
    {
        try
        {
            // removing the progress fragment, if shown
            if (fingerprintFragment != null)
            {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fingerprintFragment)
                        .commit();
            }

            fingerprintFragment = null;

            container.removeView(rootView);

            if (cancelSignal != null)
            {
                // The JELLY_BEAN check wraps the cancel call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    cancelSignal.cancel();
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Passed to every sendCommand here. A reply and an error both just close the screen, and the
     * reply contents are not used.
     */
    PickerCallback callback = new PickerCallback()
    {
        @Override
        public void onCommandResult(SensorRecord reply, String replyText)
        {
            dismissFragments();
        }

        @Override
        public void onError(String code, String message)
        {
            dismissFragments();
        }
    };

    /**
     * Only logs the outcome; it does not start fingerprint listening.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Accepted permissions " + Arrays.toString(permissions) + " with grant results " + Arrays.toString(grantResults));
    }

    /**
     * The chosen position is set straight on the spinner, because the list was built from the
     * spinner's own adapter in the same order. The anchor is not used.
     */
    @Override
    public void onItemClick(View anchor, int id)
    {
        spinner.setSelection(id);
    }
}
