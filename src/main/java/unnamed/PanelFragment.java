/*
 * Builds the view for one page of a paged panel display from the GridTile at panelIndex in the
 * shared UserSession pager adapter. The header shows the tile's slot, label and thumbnail, and a
 * connection icon chosen from the error, connected or disconnected state; tapping that icon
 * restarts a short session timer and links or unlinks the panel. The body shows one of three
 * things: the tile's error text, a spinning connecting icon, or the tile's expandable list
 * adapter. Taps on list rows, the events badge and the header views open more fragments or
 * HelpActivity. panelIndex and orientation are plain fields, set only in create, and must be set
 * before the view is built.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseNavigationActivity;
import com.braranix.android.mobile_keyboard.activity.HelpActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.view.BackButtonView;

import java.util.ArrayList;
import java.util.List;

public class PanelFragment extends Fragment {


    /**
     * Position of this page's tile in session.panelPagerAdapter.getPages(), and the panel id
     * passed to the per-panel UserSession calls and the help and notification lookups.
     */
    private int panelIndex;
    private ProgressBar progressBar;
    private TextView noDataView;
    private ExpandableListView expandableList;
    /**
     * Compared only with Configuration.ORIENTATION_LANDSCAPE; any other value gets the portrait
     * layout.
     */
    private int orientation;


    private TextView serverNumberView,serverTitleView;
    private ImageView serverImage;


    public PanelFragment() {
    }

    /**
     * Writes both values straight into fields. No arguments Bundle is set, so nothing else in this
     * class can supply them again.
     */
    public static PanelFragment create(int panelIndex, int orientation) {
        PanelFragment fragment = new PanelFragment();

        fragment.panelIndex = panelIndex;
        fragment.orientation = orientation;

        return fragment;
    }




    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("***PanelFragment", "On create fragment: "+panelIndex);

        UserSession session = UserSession.getInstance(getActivity());

        View rootView = inflater
                .inflate(R.layout.panel_fragment, null);

        // With no pages yet, the bare layout is returned with no views bound and no listeners set.
        if(session.panelPagerAdapter.getPages() == null)
            return rootView;


        progressBar = (ProgressBar)rootView.findViewById(R.id.progress1);
        noDataView = (TextView) rootView.findViewById(R.id.noData);


        expandableList = (ExpandableListView) rootView.findViewById(R.id.mainList);

        serverNumberView = (TextView)rootView.findViewById(R.id.conn_number);
        serverTitleView = (TextView)rootView.findViewById(R.id.server_title);
        serverImage = (ImageView)rootView.findViewById(R.id.image_server);


        LinearLayout server_title_name = rootView.findViewById(R.id.server_title_name);


        List<GridTile> panelList = session.panelPagerAdapter.getPages();
        // Throws IndexOutOfBoundsException if panelIndex is not below the number of pages.
        GridTile tile = panelList.get(panelIndex);



        // tile.slot is zero-based and shown one-based. For example, number 0 displays as "1".
        serverNumberView.setText(Integer.toString(tile.slot + 1));
        serverTitleView.setText(tile.label);



        final RelativeLayout eventLayout = rootView.findViewById(R.id.event_layout);
        final TextView eventText = rootView.findViewById(R.id.event_text);
        final ImageView navigationBar = rootView.findViewById(R.id.navigation_bar);
        final ImageView connectionView = rootView.findViewById(R.id.connection);
        ViewGroup.LayoutParams params = navigationBar.getLayoutParams();

        Utils.updateEventBadge(rootView.getContext(), eventLayout, eventText, panelIndex, panelIndex);

        TextView addressTitleView = rootView.findViewById(R.id.addressTitle);

        // The cast needs server_title_name to sit inside a RelativeLayout, or it throws
        // ClassCastException.
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)server_title_name.getLayoutParams();


        // In landscape the address title shows, the navigation bar takes the landscape height, and
        // the title block sits between the back button and the event badge. In portrait the title
        // block drops below the back button and the bar keeps its layout height.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            addressTitleView.setVisibility(View.VISIBLE);

            params.height = (int) getResources().getDimension(R.dimen.top_panel_height_landscape);
            lParams.addRule(RelativeLayout.RIGHT_OF,R.id.back_button);
            lParams.addRule(RelativeLayout.LEFT_OF,R.id.event_layout);
        }
        else{
            addressTitleView.setVisibility(View.GONE);

            lParams.addRule(RelativeLayout.BELOW,R.id.back_button);
        }

        // In portrait params is the bar's own unchanged object, so this only matters after the
        // landscape branch changes the height.
        navigationBar.setLayoutParams(params);

        // Same id as connectionView above, so both names refer to one view.
        final ImageView connectionIcon = rootView.findViewById(R.id.connection);

        View connectionLayout = rootView.findViewById(R.id.connection_layout);
        // Passes taps on the wider connection area to the icon. callOnClick runs the listener set
        // further down, which is already in place by the time any tap arrives.
        connectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
                connectionIcon.callOnClick();
            }
        });

        View eventsLayout = rootView.findViewById(R.id.events_layout);
        eventsLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
              eventLayout.callOnClick();
            }
        });

        Log.d("***PanelFragment", "Panel: "+panelIndex+" "+tile.slot+" "+tile.thumbnail);

        // A failure here is logged and the view is still returned. The icon then keeps whatever
        // the layout gave it, and an OutOfMemoryError from the bitmap also triggers a GC request.
        try {
            serverImage.setImageBitmap(tile.thumbnail);

            // An error state wins over the connection check. A tile with hasError shows the
            // disconnect icon even if the session reports it connected.
            if(tile.hasError)
            {
                Log.i("***PanelFragment","ERROR STATE "+panelIndex);
                connectionIcon.setImageDrawable(UiHelper.getThemeDrawable(getContext(), R.attr.ic_disconnect_icon));
            }
            else if(session.isConnected(panelIndex))
            {
                connectionIcon.setImageDrawable(UiHelper.getThemeDrawable(getContext(), R.attr.ic_connect_icon));
            }
            else
            {
                connectionIcon.setImageDrawable(UiHelper.getThemeDrawable(getContext(), R.attr.ic_disconnect_icon));
            }
        }
        catch (Exception e){
            Log.e("***PanelFragment","Could set image "+e.getMessage());
        }
        catch (OutOfMemoryError e){
            Log.e("***PanelFragment","Error during set image: "+e.getMessage());
            System.gc();
        }


        // Each tap first resets this panel's timer to the short one. It then toggles on isLinked:
        // a linked panel is stopped and any other is started.
        connectionIcon.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                    final UserSession session = UserSession.getInstance(v.getContext());

                    session.cancelTimer(panelIndex);
                    session.startShortTimer(panelIndex);

                    if (session.isLinked(panelIndex)) {
                        session.stopConnection(panelIndex);
                    } else {
                        session.startConnection(panelIndex);
                    }

            }
        });




        // Picks the body state. The error branch hides the list and stops the spinner, and the
        // other branches may replace the icon set above.
        if (tile.hasError) {
            Log.i("***PanelFragment", "ERROR STATE " + panelIndex);

            noDataView.setVisibility(View.VISIBLE);
            noDataView.setText(tile.errorText);

            expandableList.setVisibility(View.GONE);
            UiHelper.setSpinning(connectionIcon, false);

        }
        else {
            // A known user for this panel clears the starting flag first, so a panel with a user
            // goes straight to the list branch and never spins.
            if (session.getUser(panelIndex) != null) {
                session.setStarting(panelIndex,false);
            }

            if (session.isStarting(panelIndex)) {
                Log.i("***PanelFragment", "User connecting " + panelIndex);

                noDataView.setVisibility(View.GONE);

                expandableList.setVisibility(View.GONE);
                // Overrides the connect or disconnect icon chosen above while the panel is
                // starting.
                connectionIcon.setImageDrawable(UiHelper.getThemeDrawable(getContext(), R.attr.ic_connecting_icon));
                UiHelper.setSpinning(connectionIcon, true);
            } else {
                Log.i("***PanelFragment", "User connected " + panelIndex);

                noDataView.setVisibility(View.GONE);
                expandableList.setVisibility(View.VISIBLE);

                expandableList.setAdapter(tile.panelAdapter);


                UiHelper.setSpinning(connectionIcon, false);


                // With the preference on, only groups with more than one child are expanded.
                // Groups with zero or one child stay collapsed, and a tap on them goes to the
                // group click handler below.
                if (session.getPreferences().getBoolean("pref_expand_groups")) {
                    for (int i = 0; i < tile.panelAdapter.getGroupCount(); i++) {
                        if (tile.panelAdapter.getChildrenCount(i) > 1) {
                            expandableList.expandGroup(i);
                        }
                    }
                }

                // Tells the list to rebind after the adapter is attached and groups are expanded.
                tile.panelAdapter.notifyDataSetChanged();
            }
        }



        // The title, number and thumbnail all run the same check: open HelpActivity for this panel
        // if a help file exists, otherwise show a help-not-available message.
        serverTitleView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
                if(Utils.hasHelpFile(panelIndex,getActivity()))
                {
                    HelpActivity.start(rootView.getContext(), panelIndex);
                }
                else
                {
                    Utils.showMessageById(getActivity(), R.string.help_not_available);
                }
            }
        });

        serverNumberView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
                if(Utils.hasHelpFile(panelIndex,getActivity()))
                {
                    HelpActivity.start(rootView.getContext(), panelIndex);
                }
                else
                {
                    Utils.showMessageById(getActivity(), R.string.help_not_available);
                }
            }
        });

        serverImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
                if(Utils.hasHelpFile(panelIndex,getActivity()))
                {
                    HelpActivity.start(rootView.getContext(), panelIndex);
                }
                else
                {
                    Utils.showMessageById(getActivity(), R.string.help_not_available);
                }
            }
        });

        BackButtonView backButton = rootView.findViewById(R.id.back_button);

        // The cast requires the host activity to be a BaseNavigationActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
                ((BaseNavigationActivity)getActivity()).getSplitView().goBack();
            }
        });


        // Reads the groups from the session at tap time, not from the tile captured above.
        // Returning true consumes the tap so the group does not expand; returning false leaves the
        // list's normal expand and collapse in place.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                UserSession session = UserSession.getInstance(v.getContext());

                if (session.panelPagerAdapter == null)
                    return false;

                if (session.panelPagerAdapter.getPages() == null)
                    return false;

                ArrayList<FilterData> data = session.panelPagerAdapter.getPages().get(panelIndex).panelAdapter.getGroups();

                if (data != null) {

                    // A group whose ids are null or hold at most one entry acts as a single row.
                    // For example, ids of size 1 open details with child index 0, and the group is
                    // not expanded.
                    if((data.get(groupPosition).ids == null) || (data.get(groupPosition).ids.size() <= 1)) {

                        showDetails(panelIndex, 0, data.get(groupPosition));
                        // setItemChecked takes a flat list position, so the packed group position
                        // is converted first.
                        int flatPos = expandableList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                        expandableList.setItemChecked(flatPos, true);
                        return true;
                    }
                }

                return false;
            }
        });


        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                UserSession session = UserSession.getInstance(v.getContext());

                if (session.panelPagerAdapter == null)
                    return false;

                if (session.panelPagerAdapter.getPages() == null)
                    return false;

                // Unlike the group handler, this one does not check data for null before indexing
                // it.
                ArrayList<FilterData> data = session.panelPagerAdapter.getPages().get(panelIndex).panelAdapter.getGroups();

                showDetails(panelIndex, childPosition, data.get(groupPosition));

                int flatPos = expandableList.getFlatListPosition
                        (ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                expandableList.setItemChecked(flatPos, true);
                return true;
            }
        });

        // Shows the notifications for this panel over touch_layout. Because of the back stack
        // entry, back removes it.
        eventLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {

                NotificationsFragment fragment = NotificationsFragment.newInstance(panelIndex, eventLayout);

                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.touch_layout, fragment).addToBackStack(null).commit();
            }
        });

        return rootView;
    }


    /**
     * position is the panel index. The command fragment is added over touch_layout with a back
     * stack entry, so back returns to this page.
     */
    private void showDetails(int position, int childIndex, FilterData group) {

        QuickCommandFragment fragment = QuickCommandFragment.newInstance(position, childIndex, group);

        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.touch_layout, fragment).addToBackStack(null).commit();

    }

}
