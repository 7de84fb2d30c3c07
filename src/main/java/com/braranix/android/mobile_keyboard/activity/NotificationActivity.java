/*
 * Lists recent notifications from a local database, reloading each time the activity resumes.
 * Tapping an item opens its label as a URI with a view intent, and every notification is marked
 * read once the list has been filled.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braranix.android.mobile_keyboard.R;

import unnamed.NotificationAdapter;
import unnamed.NotificationDbHelper;
import unnamed.NotificationItem;

/**
 * Show list of notifications
 */
public class NotificationActivity extends BaseNavigationActivity {
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.notification_activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up and reloaded on every resume, so returning to the activity shows newly stored
        // notifications.
        listView = (ListView)findViewById(R.id.notification_list);
        loadNotifications();
    }

    private void loadNotifications() {
        NotificationDbHelper notificationDbHelper = new NotificationDbHelper( getAppContext().getApplicationContext() );
        final NotificationAdapter adapter = new NotificationAdapter(getAppContext(), notificationDbHelper.loadRecentNotifications());
        listView.setAdapter( adapter );
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
                NotificationItem item = adapter.getItemAt(position);
                // The item's label is treated as a URI; items with an empty label do nothing when
                // tapped.
                if ( !"".equals(item.label) ) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.label));
                    startActivity(i);
                }
            }
        });
        // Runs after the items have been loaded into the adapter.
        notificationDbHelper.markAllRead();
    }

}
