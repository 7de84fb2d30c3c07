/*
 * Acts as a pass-through launch screen that prepares the shared UserSession singleton and then
 * hands off to another screen. It moves files from the external app data directory into internal
 * storage and copies routing extras from the launching Intent into the session. It then starts the
 * permission or password screen and finishes itself. isSoleActivityRunning decides whether the
 * one-time startup work runs.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.File;
import java.util.List;

import androidx.core.content.ContextCompat;
import unnamed.ScreenUtils;

public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("*** onCreate", this.getClass().toString());

        ScreenUtils.getSizeClass(this);
        
        Intent intent = getIntent();
        UserSession userSession = UserSession.getInstance(getApplicationContext());
        userSession.setReady(false);
        
        try {
            deleteFile("servers.dat");
            // The external directory is Android/data/<package>/ under external storage. It is
            // deleted only when copyRecursively reports success, so a failed copy leaves the
            // source in place.
            File extDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator);
            Utils.storageDir = getFilesDir();
            if (extDir.exists()) {
                if (Utils.copyRecursively(extDir, Utils.storageDir))
                    Utils.deleteRecursively(extDir);
            }
        }
        catch (Exception e) {
            // Any failure is only logged, so routing below always runs.
            Log.d("Copy files", "" + e.getMessage());
        }

        // Only an int value of 1 interrupts playback; an absent extra or any other value does
        // nothing.
        if (intent.hasExtra("StartupActivity.NotificationEnable"))
            if (intent.getIntExtra("StartupActivity.NotificationEnable", 0) == 1)
                UserSession.getInstance(this).interruptPlayback();

        // These are reset on every launch so an earlier panel selection never carries over. They
        // are set again only when both the Panel and Group extras are present.
        userSession.selectionPending = false;
        userSession.selectedPanel = "";
        userSession.selectedGroup = -1;

        if (intent.hasExtra("StartupActivity.Panel") &&
            intent.hasExtra("StartupActivity.Group")) {

            String label = intent.getStringExtra("StartupActivity.Panel");
            int index = intent.getIntExtra("StartupActivity.Group", 0);
            userSession.selectionPending = true;
            userSession.selectedPanel = label;
            userSession.selectedGroup = index;
        }
        // openedFromNotification depends only on the presence of the NotificationActivity extra, not on its
        // value.
        userSession.openedFromNotification = false;
        if (intent.hasExtra("StartupActivity.NotificationActivity"))
            userSession.openedFromNotification = true;

        // A sole activity means a fresh start, so event files are migrated, the keep-alive alarm
        // is cancelled and storage permission is checked. Otherwise the user goes straight to the
        // password screen.
        if (isSoleActivityRunning()) {
            Utils.migrateEventFiles(getApplicationContext());
            Utils.cancelKeepAliveAlarm(this.getApplicationContext());

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionActivity.launch(this);
            } else {
                PasswordActivity.launch(this);
            }
        } else {
            PasswordActivity.launch(this);
        }

        finish();
    }
    
    /**
     * Returns true when no tasks are reported, when no task's base activity is from this package,
     * or when the first such task holds exactly one activity. For example, a matching task with
     * numActivities 3 gives false.
     */
    @SuppressWarnings("deprecation")
    private boolean isSoleActivityRunning() {
        boolean isSoleRunning = true;
        
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1024);
        
        if (tasks.isEmpty()) {
            isSoleRunning = true;
        } else {
            String packageName = getPackageName();
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (packageName.equals(task.baseActivity.getPackageName())) {
                    isSoleRunning = task.numActivities == 1 ? true : false;
                    break;
                }
            }
        }                
        
        return isSoleRunning;
    }

}
