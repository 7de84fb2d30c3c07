/*
 * Lists the stored cameras and shows an empty-state message when there are none. Tapping a row
 * opens the camera editor for that position, and the add button opens it in create mode with index
 * -1. onResume reloads the list from preferences, so changes made in the editor appear on return.
 */
package com.braranix.android.mobile_keyboard.activity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.List;

import unnamed.CameraListAdapter;
import unnamed.CameraSource;

public class CameraListActivity extends BaseActivity {
    private ListView listView;
    private TextView noDataView;

    private CameraListAdapter cameraAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.camera_list_activity);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        noDataView = (TextView) findViewById(R.id.noData);
        final UserSession userSession = UserSession.getInstance(this);

        listView = (ListView) findViewById(R.id.listView);
        ImageView addBtn = (ImageView)findViewById(R.id.add_button);
        addBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Create mode passes -1 because there is no stored camera to edit yet.
                CameraEditActivity.start(CameraListActivity.this, true, -1);
            }

        });
        List<CameraSource> items = userSession.getPreferences().getCameras();
        cameraAdapter = new CameraListAdapter(LayoutInflater.from(this));
        cameraAdapter.setItems(items);
        listView.setAdapter(cameraAdapter);
        cameraAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used as the index into the stored camera list, so the
                // adapter must keep the preferences' order.
                CameraEditActivity.start(CameraListActivity.this, false, position);
            }

        });

        // A null list counts as empty and shows the no-data message.
        if (items != null && !items.isEmpty()) {
            noDataView.setVisibility(GONE);
        } else {
            noDataView.setVisibility(VISIBLE);
        }
    }

    public static void launch(Context context) {
        final Intent launcher = new Intent(context, CameraListActivity.class);
        context.startActivity(launcher);
    }

    @Override
    public void onResume() {
        super.onResume();

        UserSession userSession = UserSession.getInstance(this);
        // This runs after onCreate too, so on first display the list is loaded twice; later calls
        // pick up cameras added, edited or removed in the editor.
        List<CameraSource> items = userSession.getPreferences().getCameras();
        cameraAdapter.setItems(items);
        cameraAdapter.notifyDataSetChanged();

        if (items != null && !items.isEmpty()) {
            noDataView.setVisibility(GONE);
        } else {
            noDataView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
