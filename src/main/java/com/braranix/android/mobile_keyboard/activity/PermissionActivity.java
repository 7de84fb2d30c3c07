/*
 * Checks that WRITE_EXTERNAL_STORAGE is granted before the password screen opens. If it already
 * is, onCreate launches PasswordActivity and finishes at once. Otherwise the missing permissions
 * are requested, and onRequestPermissionsResult records in the preferences whether they were
 * rejected, then launches PasswordActivity whatever the answer.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.LinkedList;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Requests the permissions the app needs, then opens the password screen.
 */
public class PermissionActivity extends Activity {
    /**
     * Every entry is checked in requestMissingPermissions, so adding one here adds it to the
     * request.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_activity);

        // When a request is made, this screen stays open with its layout until the result callback
        // arrives.
        if(requestMissingPermissions()){
            PasswordActivity.launch(this);
            finish();
        }
    }

    public static void launch(final Context context) {

        context.startActivity(new Intent(context, PermissionActivity.class));
    }

    /**
     * Utility method to check whether some {@code permissions} are missing and request them if that's the case.
     * @return {@code true} if it has all permissions, otherwise {@code false}
     */
    protected boolean requestMissingPermissions() {
        // A raw list, hence the String[] cast when it is converted for the request.
        List missingPermissions = new LinkedList();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            Log.d("***PermissionActivity","Requesting permissions " + missingPermissions);
            ActivityCompat.requestPermissions(this, (String[])missingPermissions.toArray(new String[missingPermissions.size()]), 1001);
            return false;
        } else {
            Log.d("***PermissionActivity","Has all required permissions");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        // index walks grantResults alongside permissions. Each entry overwrites the rejected flag,
        // so the last permission decides: granted then denied stores true, and denied then granted
        // stores false. With an empty permissions array nothing is stored and the password screen
        // still opens; requestCode is not checked.
        int index = 0;
        for (final String permission : permissions) {
            Log.i("***PermissionActivity","Permisson: " + permission);
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                Log.d("***PermissionActivity","Granted");
                UserSession.getInstance(getApplicationContext()).getPreferences().setPermRejected(false);
            } else {
                UserSession.getInstance(getApplicationContext()).getPreferences().setPermRejected(true);
                Log.d("***PermissionActivity","Permissions not granted");
            }
            index++;
        }
        PasswordActivity.launch(this);
        finish();
    }
}
