/*
 * Shows the items of a given ArrayAdapter as a single-choice checkable list, with the entry at
 * selectedIndex checked at the start, and reports the tapped position to a ViewClickListener.
 * newInstance puts the anchor view, adapter, index and listener straight into fields, not into an
 * arguments Bundle. onCreateView copies each adapter item into a StringFlag in adapter order and
 * gives that list to a CheckableListAdapter. The back button and an item tap both end the list by
 * removing the inflated view from its container.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;

import java.util.ArrayList;
import java.util.List;

public class CheckedListFragment extends Fragment
{
    /**
     * Not read here except to be handed back unchanged to listener.onItemClick, so the caller can
     * tell which view opened the list.
     */
    private View anchorView;
    /**
     * Only the row whose position equals this value starts checked, so a value outside 0..count-1,
     * such as -1, leaves every row unchecked.
     */
    private int selectedIndex;
    private ArrayAdapter<String> adapter;
    private ViewClickListener listener;
    /**
     * One StringFlag per adapter entry, in the same order, so a list position is also the position
     * in the source adapter.
     */
    private List<StringFlag> items;
    private CheckableListAdapter listAdapter;

    public static CheckedListFragment newInstance(
            View anchorView, ArrayAdapter<String> adapter, int selectedIndex, ViewClickListener listener)
    {
        CheckedListFragment args = new CheckedListFragment();
        args.anchorView = anchorView;
        args.adapter = adapter;
        args.selectedIndex = selectedIndex;
        args.listener = listener;
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_checked_list, container, false);

        final View root = rootView;

        rootView.findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The view is taken out of the container directly, not through a fragment
                        // transaction.
                        container.removeView(root);
                    }
                }
        );

        ListView listView = (ListView) rootView.findViewById(R.id.listData);
        listAdapter = new CheckableListAdapter(inflater);

        items = new ArrayList<>();
        // Example: with three items and selectedIndex 1, the flags come out false, true, false.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            items.add(new StringFlag(adapter.getItem(i), i == selectedIndex));
        }

        listAdapter.setItems(items);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // Clearing every flag first and then setting the tapped one keeps exactly
                        // one row checked. The position passed to the listener matches the
                        // caller's adapter because items keeps adapter order.
                        clearChecked();
                        items.get(i).selected = true;
                        listAdapter.notifyDataSetChanged();
                        listener.onItemClick(anchorView, i);
                        container.removeView(root);
                    }
                }
        );

        return rootView;
    }

    /**
     * Resets every flag and refreshes the list; the click handler then sets one flag and refreshes
     * again.
     */
    private void clearChecked()
    {
        for (int i = 0; i < items.size(); i++)
        {
            items.get(i).selected = false;
        }
        listAdapter.notifyDataSetChanged();
    }
}
