/*
 * Gates entry to the app behind a password or fingerprint check and, on success, finishes itself
 * and opens PanelStateActivity. onCreate reads the two stored codes and the protection preferences
 * from UserSession. When protection is off, or no primary code is set and fingerprint login is
 * off, it skips straight to the panel. Otherwise the password field and button are wired up. If
 * fingerprint login is enabled and hardware is present, startFingerprintAuth runs at once, or the
 * fingerprint permission is requested first and onRequestPermissionsResult continues from there.
 * The CancellationSignal from the fingerprint request is kept so onDestroy can stop listening.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.FingerPrintUtil;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;

import unnamed.FingerprintAuthenticator;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * PIN Activity for logging user into this app.
 * can also verify fingerprint.
 */
public class PasswordActivity extends BaseActivity {

    /**
     * Set from the fingerprint authenticate call; stays null until startFingerprintAuth gets a
     * usable cipher and starts a request.
     */
    private CancellationSignal cancellationSignal;
    /**
     * These three views are assigned only in the protected branch of onCreate, and
     * showPasswordViews relies on that having run.
     */
    private Button proceedButton;
    private ImageView fingerprintImage;
    private EditText passwordField;
    /**
     * Counts fingerprint mismatches reported by onAuthenticationFailed and goes back to zero on
     * success.
     */
    private int failedAttempts;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the layout is inflated, so the window pans instead of resizing when the
        // keyboard opens over the password field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        super.initLayout(savedInstanceState, R.layout.password_activity);
        // Both codes are read once here and captured by the click listener, so a code changed
        // later doesn't affect this screen's check.
        final String primaryCode = UserSession.getInstance(getApplicationContext()).getPreferences().getProtPassword();
        final String secondaryCode = UserSession.getInstance(getApplicationContext()).getPreferences().getForcePassword();
        // With entry protection off, the screen closes and opens the panel without asking for
        // anything.
        if (!UserSession.getInstance(getApplicationContext()).getPreferences().getBoolean("pref_protection_enter")) {
            finish();
            PanelStateActivity.start(this, true);
        } else {

            // A null or empty primary code skips the check only when fingerprint login is also
            // off; with fingerprint on, the screen still shows.
            if ((primaryCode == null || primaryCode.equals("")) && !UserSession.getInstance(getApplicationContext()).getPreferences().getBoolean("pref_protection_enter_touch")) {
                finish();
                PanelStateActivity.start(this, true);
            } else {
                passwordField = (EditText) findViewById(R.id.password);
                proceedButton = (Button) findViewById(R.id.proceede);
                fingerprintImage = (ImageView) findViewById(R.id.fpImage);
                // Starting state: password input shown and fingerprint icon hidden until
                // startFingerprintAuth reveals it.
                fingerprintImage.setVisibility(View.GONE);
                passwordField.setVisibility(View.VISIBLE);
                proceedButton.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.login_text);

                if (UserSession.getInstance(this).getPreferences().getBoolean("pref_protection_enter_touch") && FingerPrintUtil.getInstance(getApplicationContext()).isHardwareAvailable()) {
                    showPasswordViews();
                    textView.setText(R.string.password_text);
                    // Without the fingerprint permission, every input view is hidden while the
                    // request runs; onRequestPermissionsResult then restores them or starts the
                    // scan, and does not check request code 0.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                        passwordField.setVisibility(View.GONE);
                        proceedButton.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 0);
                    } else {
                        startFingerprintAuth();
                    }
                } else {

                    passwordField.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);


                }


                proceedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pwd = passwordField.getEditableText().toString();
                        // An empty entry only prompts again. The primary code is tested before the
                        // secondary one, so if both are equal the session is marked not ready. A
                        // null stored code never matches, because equals(null) is false.
                        if (pwd == null || pwd.equals("")) {
                            Utils.showMessageById(PasswordActivity.this, R.string.password_text);
                        } else if (pwd.equals(primaryCode)) {
                            UserSession.getInstance(getApplicationContext()).setReady(false);
                            finish();
                            PanelStateActivity.start(PasswordActivity.this, true);
                        } else if (pwd.equals(secondaryCode)) {
                            // The secondary code opens the same panel but sets the session's ready
                            // flag to true instead of false.
                            UserSession.getInstance(getApplicationContext()).setReady(true);
                            finish();
                            PanelStateActivity.start(PasswordActivity.this, true);
                        } else {
                            // A mismatch leaves the typed text and the screen in place, and no
                            // count of wrong passwords is kept.
                            Utils.showMessageById(PasswordActivity.this, R.string.pwd_wrong);
                        }
                    }
                });

            }
        }


    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("***PasswordActivity","Accepted permissions " + Arrays.toString(permissions) + " with grant results " + Arrays.toString(grantResults));

        // When the permission is denied, the explanation text is shown, and the password field
        // and button come back so the password can still be entered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            showPasswordViews();
            final TextView textView = (TextView) findViewById(R.id.login_text);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.fingerprint_perm);
        } else {
            // On grant, the password views hidden in onCreate stay hidden, so only the fingerprint
            // icon is offered. requestCode and grantResults are ignored; the current permission
            // state decides.
            startFingerprintAuth();
        }
    }

    public static void launch(final Context context) {
        context.startActivity(new Intent(context, PasswordActivity.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The version check guards the call, since android.os.CancellationSignal exists only from
        // API 16. Cancelling here stops the pending fingerprint request once the screen is gone.
        if (cancellationSignal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startFingerprintAuth() {
        final EditText passwordField = (EditText) findViewById(R.id.password);
        final Button proceedButton = (Button) findViewById(R.id.proceede);
        final TextView textView = (TextView) findViewById(R.id.login_text);
        ImageView fingerprintIcon = (ImageView) findViewById(R.id.fpImage);
        // The icon is made visible before the cipher is built, so it stays shown even when no
        // cipher comes back and no scan starts.
        fingerprintIcon.setVisibility(View.VISIBLE);
        KeyStore keyStore = null;
        try {
            // A key store failure is only logged, and a null key store is passed on to createCipher.
            keyStore = FingerPrintUtil.getInstance(getApplicationContext()).getKeyStore();
        } catch (FingerPrintUtil.FingerprintException e) {
            e.printStackTrace();
        }
        // With a null cipher, no CryptoObject is made and no fingerprint request starts; the
        // password views, if shown, stay the only way in.
        Cipher cipher = FingerPrintUtil.getInstance(getApplicationContext()).createCipher(keyStore);
        if (cipher != null) {
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            cancellationSignal = new FingerprintAuthenticator(this).authenticate((FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE), cryptoObject, new FingerprintManager.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    Log.e("***PasswordActivity", "Auth error");

                    // Cancellation errors, such as the one caused by the cancel in onDestroy, are
                    // only logged; every other error is shown as a message.
                    if(errMsgId != android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        Utils.showMessage(PasswordActivity.this, errString.toString());
                    }
                }

                @Override
                public void onAuthenticationFailed() {

                    Log.d("***PasswordActivity","Auth failed");
                    // A non-matching finger only bumps the counter and shows nothing, while the
                    // request stays active for another try.
                    failedAttempts++;
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    Log.d("***PasswordActivity","Auth help");
                    Utils.showMessage(PasswordActivity.this, helpString.toString());
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    Log.d("***PasswordActivity","Auth succeeded");
                    // Unlike the password button, a fingerprint success leaves the session's ready
                    // flag unchanged.
                    finish();
                    PanelStateActivity.start(PasswordActivity.this, true);
                    failedAttempts = 0;

                }

            });
        }
    }

    /**
     * Only resets visibility. It assumes onCreate already assigned both fields, which holds
     * because it is reached only from the protected branch or from a permission result requested
     * there.
     */
    private void showPasswordViews() {
        passwordField.setVisibility(View.VISIBLE);
        proceedButton.setVisibility(View.VISIBLE);
    }


}
