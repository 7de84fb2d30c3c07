package com.braranix.android.mobile_keyboard;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.braranix.android.mobile_keyboard.provider.ImageDownloader;
import com.braranix.android.mobile_keyboard.util.Utils;

import org.videolan.libvlc.LibVLC;

/**
 * Application class: holds the process-wide objects the screens share and prepares storage and the
 * notification channel at every process start.
 */
public class MKApp extends Application {

    private static final String CHANNEL_ID = "mobile_keyboard_events";

    // the application at start; BaseActivity puts each created screen here
    public static Context context;
    // context for the image cache (Picasso only needs one that reaches the application)
    public static Context visibleContext;
    // handler of the main looper: posted runnables may touch views
    public static Handler handler;
    public static ImageDownloader imageDownloader;
    public static LibVLC libVlc;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        visibleContext = this;
        handler = new Handler(Looper.getMainLooper());

        // StartupActivity sets it too, but receivers and services can start the process without it
        Utils.storageDir = getFilesDir();
        Utils.eventDir = Utils.storageDir;

        imageDownloader = new ImageDownloader();
        libVlc = new LibVLC(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static String getChannelId() {
        return CHANNEL_ID;
    }
}
