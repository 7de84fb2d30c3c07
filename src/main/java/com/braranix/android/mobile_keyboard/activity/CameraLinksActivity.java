/*
 * Lists the camera links stored under one name, taken from the intent extra that start puts in,
 * and opens the edit screen to add or change a link. Deletion starts from a CameraItem event on
 * EventBus, which opens a confirmation dialog. links and linkIndexes are parallel lists from the
 * session: a list position picks both the shown entry and the session index handed to the edit
 * screen, so both are reloaded together in onResume and after a deletion. Events arrive only
 * between onStart and onStop.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.CameraLink;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CameraItem;
import unnamed.CameraLinkAdapter;

public class CameraLinksActivity extends BaseActivity {

    private CameraLinkAdapter adapter;
    private ListView listView;
    private TextView noDataView;
    private String linkName;
    private List<CameraLink> links;
    /**
     * Session indices of the shown links, in the same order as links.
     */
    private List<Integer> linkIndexes;
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.camera_link_activity);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        noDataView = (TextView) findViewById(R.id.noData);
        linkName = getIntent().getStringExtra("***CameraLinks.extra_name");
        UserSession session = UserSession.getInstance(this);
        listView = (ListView) findViewById(R.id.listView);
        ((ImageView) findViewById(R.id.add_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true with index -1 tells the edit screen to create a new link rather than change
                // an existing one.
                CameraLinksEditActivity.launch(CameraLinksActivity.this, linkName, true, -1);
            }
        });
        ((TextView) findViewById(R.id.title)).setText(linkName);
        links = session.getLinks(linkName);
        linkIndexes = session.getLinkIndices(linkName);
        if (links == null || links.isEmpty()) noDataView.setVisibility(View.VISIBLE);
        else noDataView.setVisibility(View.GONE);
        // The adapter starts empty; onResume, which always follows onCreate, fills it.
        adapter = new CameraLinkAdapter(LayoutInflater.from(this));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The row position is turned into the session's index; for example, row 0 may
                // stand for the link stored at session index 3.
                CameraLinksEditActivity.launch(CameraLinksActivity.this, linkName, false, linkIndexes.get(index));
            }
        });
    }

    /**
     * Opens the link list for linkName.
     */
    public static void start(Context context, String linkName) {
        Intent intent = new Intent(context, CameraLinksActivity.class);
        intent.putExtra("***CameraLinks.extra_name", linkName);
        context.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserSession session = UserSession.getInstance(this);
        // Reloaded on every resume, so changes made in CameraLinksEditActivity show when the user
        // returns.
        links = session.getLinks(linkName);
        linkIndexes = session.getLinkIndices(linkName);
        adapter.setLinks(links);
        adapter.notifyDataSetChanged();
        if (links == null || links.isEmpty()) noDataView.setVisibility(View.VISIBLE);
        else noDataView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a confirmation still on screen, so it does not outlive the activity window.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Регистрируемся на получение событий, чтобы по запросу удаления показать диалог подтверждения
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; after this, delete requests are no longer
        // delivered.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Builds the delete confirmation for one link; accept removes it from the session and
     * refreshes the list, reject only dismisses.
     */
    protected View createDeleteView(final CameraLink link) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.user_confirmation_dialog, null);
        Button acceptButton = (Button) dialogView.findViewById(R.id.confirmButton);
        Button rejectButton = (Button) dialogView.findViewById(R.id.cancelButton);
        TextView textViewTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView textViewConfirm = (TextView) dialogView.findViewById(R.id.text);
        textViewTitle.setText(R.string.camera_link);
        textViewConfirm.setText(R.string.camera_link_delete_msg);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After removal, links and indexes are reloaded together so row positions keep
                // mapping to the right entries; an emptied list shows the placeholder.
                UserSession.getInstance(CameraLinksActivity.this).removeLink(link);
                UserSession session = UserSession.getInstance(CameraLinksActivity.this);
                links = session.getLinks(linkName);
                linkIndexes = session.getLinkIndices(linkName);
                adapter.setLinks(links);
                adapter.notifyDataSetChanged();
                // Only the empty case is handled here, because a deletion can empty the list but
                // never make it non-empty.
                if (links == null || links.isEmpty()) noDataView.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses through the field, which points at the dialog this view belongs to
                // while it is showing.
                dialog.dismiss();
            }
        });
        return dialogView;
    }

    /**
     * Only builds the dialog; the caller shows it. With cancelable false, only the two buttons
     * close it.
     */
    private void showDeleteDialog(final CameraLink link) {
        dialog = new Dialog(CameraLinksActivity.this);
        // requestFeature must come before setContentView, since Android rejects window features
        // once content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(createDeleteView(link));
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Delivered on the main thread, so the dialog is built and shown on the UI thread; any dialog
     * still open is closed before the field is replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteRequested(CameraItem item) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        showDeleteDialog(item.camera);
        dialog.show();
    }
}
