package com.braranix.android.mobile_keyboard.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

import unnamed.LoadCallback;
import unnamed.PanelItem;

/**
 * The account balances of one connection (its index comes with the intent). Tapping a balance
 * opens the top-up screen for it.
 */
public class BalanceActivity extends BaseNavigationActivity {

    private int index;
    private ListView listView;
    private ProgressBar loadingBar;
    private TextView noDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.balance_activity);

        index = getIntent().getIntExtra("ConnectivityService.extra_index", -1);
        listView = (ListView) findViewById(R.id.balance_list);
        loadingBar = (ProgressBar) findViewById(R.id.progress);
        noDataView = (TextView) findViewById(R.id.noData);

        loadBalance();
    }

    private void loadBalance() {
        UserSession session = UserSession.getInstance(this);
        listView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        if (!Utils.isNetworkAvailable(this)) {
            noDataView.setVisibility(View.VISIBLE);
            Utils.showMessageById(this, R.string.network_not_available);
            return;
        }
        if (!session.isConnected(index)) {
            noDataView.setVisibility(View.VISIBLE);
            Utils.showMessageById(this, R.string.no_connection);
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        session.getBalance(index, new LoadCallback() {
            @Override
            public void onLoaded(final ArrayList<PanelItem> list) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showBalance(list);
                    }
                });
            }

            @Override
            public void onError(String code, final String msg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                        if (msg != null && !msg.equals("")) {
                            Utils.showMessage(BalanceActivity.this, msg);
                        } else {
                            Utils.showMessageById(BalanceActivity.this, R.string.object_error);
                        }
                    }
                });
            }
        });
    }

    private void showBalance(final ArrayList<PanelItem> list) {
        loadingBar.setVisibility(View.GONE);
        if (list == null || list.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            return;
        }
        // Each row: the balance's name, then its sum with the currency and the description
        listView.setAdapter(new ArrayAdapter<PanelItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                PanelItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                String details = String.format("%.2f %s", item.weight, item.iconUrl);
                if (item.label != null && !item.label.equals("")) {
                    details += ", " + item.label;
                }
                ((TextView) row.findViewById(android.R.id.text2)).setText(details);
                return row;
            }
        });
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TopupActivity.start(BalanceActivity.this, list.get(position), index);
            }
        });
    }
}
