/*
 * Fills an ExpandableListView with one group row per FilterData and one child row per entry in
 * that group's ids list. Each row shows the group name with an id, an optional name and address,
 * an arm or disarm icon taken from values, and a tinted video icon when the session reports linked
 * CameraSource objects. Events from setEvents that match a row's sessionIndex, group name and id
 * while its link color is opaque red make the video icon blink, and those list slots are set to
 * null when the blink ends. A tap on the arrow area checks the row in the list and hands the group
 * and an index to Utils.fillSessionPanel with actionListener, whose onSuccess opens
 * PanelDetailsActivity for panelId when the network and the panel connection allow it. The context
 * field is written by every bind and read later by that callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PanelExpandableAdapter extends BaseExpandableListAdapter
{
	private final LayoutInflater inflater;
	/**
	 * Each FilterData is one group row; its ids, names, labels, values and groups lists are read
	 * at the same index for one child, so names and labels need an entry for every child position
	 * that is bound.
	 */
	private ArrayList<FilterData> groups;
	/**
	 * Holds the caller's list itself, not a copy: matched entries are overwritten with null when
	 * their blink ends, so the caller sees those slots change.
	 */
	private ArrayList<Event> events;
	private ArrayList<Event> filteredEvents;
 	/**
 	 * Read on every bind, so a new value only shows on rows bound after it is set.
 	 */
 	private int displayMode;

	/**
	 * Compared with Event.idx and passed to the session's link and link-color lookups.
	 */
	private int sessionIndex;
	/**
	 * Passed to fillSessionPanel on a tap, and used by actionListener to check the connection and
	 * open the details screen.
	 */
	private int panelId;

	/**
	 * Set from the row view's context in getGroupView and getChildView; actionListener uses it, so
	 * it holds whatever context the most recently bound row had.
	 */
	Context context;

	/**
	 * groups and events start as null, so getGroupCount returns 0 and no row blinks until the
	 * setters run.
	 */
	public PanelExpandableAdapter(LayoutInflater inflater, int displayMode, int sessionIndex, int panelId)
	{
		this.inflater = inflater;
		this.displayMode = displayMode;  
		this.sessionIndex = sessionIndex;  
		this.panelId = panelId;  
	}

	
	/**
	 * One callback shared by every row's click listener; fillSessionPanel reports its outcome
	 * through it.
	 */
	private OperationCallback actionListener = new OperationCallback() {
		@Override
		public void onSuccess(DeviceState state) 
		{
		     UserSession session = UserSession.getInstance(context);
		     if(state.commands != null && state.commands.size() > 0)
		     {
		     	// looks for command type 56; the result is not used
	     		for(int i = 0;i < state.commands.size();i++)
	     		{
	     			if(state.commands.get(i).command == 56)
	     				break;
	     		}
		     }	

			// Both checks must pass before the details screen opens; each failure shows its own
			// message instead.
			if(Utils.isNetworkAvailable(context))
			{
				if(session.isConnected(panelId))
				{
				   PanelDetailsActivity.start(context, panelId, -1);
				}  
				else
				{
					Utils.showMessageById(context, R.string.no_connection);
				}
			}	
			else
		        Utils.showMessageById(context, R.string.network_not_available);
		}

		@Override
		public void onError(String source, String message) 
		{		
 			// source and message are not shown; the user gets one fixed error string.
 			Utils.showMessageById(context, R.string.object_error);
		}
	};
    
	/**
	 * Does not notify the list, so rows pick up the new events only when they are next bound.
	 */
	public void setEvents(ArrayList<Event> list) {
		Log.d("*** ExpAdapter","Set list");

		this.events = list;
	}
	
	public void setFilteredEvents(ArrayList<Event> list) {
		Log.d("*** ExpAdapter","Set list");

		this.filteredEvents = list;
	}
	
	
	/**
	 * Replaces all rows at once; like the other setters it leaves refreshing the list to the
	 * caller.
	 */
	public void setGroups(ArrayList<FilterData> distinct) {
			this.groups = distinct;
		}

		public ArrayList<FilterData> getGroups() {
			return this.groups;
		}
		
		/**
		 * PanelPagerAdapter.setPageMode calls this for every page's adapter.
		 */
		public void setDisplayMode(int mode)
		{
			this.displayMode = mode;
		}

		@Override
		public int getGroupCount() {
			// A null list counts as no groups, which keeps the bind methods from being called
			// before setGroups.
			return groups != null ? groups.size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			// A group whose ids list is null has no children. A group with exactly one id reports
			// one child while also showing that id on its own row.
			if(groups.get(groupPosition).ids != null)
		       return groups.get(groupPosition).ids.size();
			else
				return 0;
		}

		@Override
		public Object getGroup(int groupPosition) 
		{
				// Returns the group's name string, not the FilterData.
				return groups.get(groupPosition).name;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			// Returns the Integer id at childPosition in the group's ids list.
			return groups.get(groupPosition).ids.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			// Child ids are only positions within a group, so the first child of every group has
			// id 0.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
		
	@Override
	  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
	  {
		View v;
		
		// The current theme is applied to the view's context on every bind, before theme
		// attributes are read from it below.
		int theme = UserSession.getInstance(BaseActivity.getAppContext()).getPreferences().getCurrTheme();

		// Recycles convertView when given, so every visibility and image set below must be set
		// again for each row.
		if (convertView == null) 
			v = inflater.inflate(R.layout.object_exp_item, null);
 		else
 			v = convertView;
		
		v.getContext().setTheme(theme);

		// These lookups assume the object_exp_item layout holds all of these ids; a missing view
		// would make the calls below throw.
		final RelativeLayout categoryLayout = (RelativeLayout)v.findViewById(R.id.category_item);
		TextView titleObject = (TextView)v.findViewById(R.id.title_object);
		final TextView titleName = (TextView)v.findViewById(R.id.title_name);
		final TextView addressTitle = (TextView)v.findViewById(R.id.panel_address_title);
		final TextView titleAddress = (TextView)v.findViewById(R.id.title_address);
		final ImageView guardIcon = (ImageView) v.findViewById(R.id.guard);
		
		final RelativeLayout arrowLayout = (RelativeLayout)v.findViewById(R.id.panel_state_arrow_layout);
		
		// display mode 2 shows the address
		if(displayMode == 2)
  		   titleAddress.setVisibility(View.VISIBLE);
		else
		{
			addressTitle.setVisibility(View.GONE);
			titleAddress.setVisibility(View.GONE);	
		}

		// groups is non-null here because getGroupCount returned 0 while it was null.
		final FilterData group = groups.get(groupPosition);

		titleObject.setTextColor(UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.listItemTextColor));
		titleAddress.setTextColor(UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.listItemTextColor));
		titleName.setTextColor(UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.listItemTextColor));
		titleObject.setText(group.name);		
		
		
		final ImageView arrowIcon = (ImageView) v.findViewById(R.id.arrow);
		

	    // Any exception or OutOfMemoryError inside this block is only logged, and the row is still
	    // returned with whatever was set before the failure.
	    try
		{	    
	      guardIcon.setVisibility(View.INVISIBLE);
		  
		  // Expanded groups use a background that joins their first child; the icon switches
		  // between minus and plus.
		  if(isExpanded)
		  {
		     categoryLayout.setBackgroundResource(R.drawable.list_item_child_first_bkg_selector_phone);
		 	 arrowIcon.setImageDrawable(UiHelper.getThemeDrawable(v.getContext(), R.attr.ic_expand_collapse_minus));
		  }
		  else
		  {
			  categoryLayout.setBackgroundResource(R.drawable.list_item_bkg_selector_phone);
			  arrowIcon.setImageDrawable(UiHelper.getThemeDrawable(v.getContext(), R.attr.ic_expand_collapse_plus));
		  }
		  
 		  final ImageView videoIcon = (ImageView) v.findViewById(R.id.video);
		  videoIcon.setVisibility(View.INVISIBLE);
 		  
		  final UserSession session = UserSession.getInstance(v.getContext());
		
          context = v.getContext();  
          
          // On tap, marks this group's flat position as checked in the list; only a group with
          // exactly one id then loads that single entry, index 0, into the session.
          OnClickListener clickListener = new OnClickListener()
          {
			  @Override
			  public void onClick(View v) 
			  {
					   if(parent != null)
					   {
					      // Converts the group position to a packed position, then to the flat
					      // index that setItemChecked expects; parent must be an
					      // ExpandableListView for these casts.
					      long listPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
					      int index = ((ExpandableListView)parent).getFlatListPosition(listPos);
					      ((ExpandableListView)parent).setItemChecked(index,true);
					   }
					
					   if(group.ids != null && group.ids.size() == 1)
		  	           Utils.fillSessionPanel(session, panelId, 0, group, BaseActivity.getAppContext(), actionListener);
          }};

          // Resets the arrow, name and address views each time because a recycled row may carry
          // settings from a different group.
          arrowLayout.setOnClickListener(clickListener);
		  arrowLayout.setVisibility(View.VISIBLE);
		  titleName.setVisibility(View.GONE);
		  titleAddress.setVisibility(View.GONE);
		  addressTitle.setVisibility(View.GONE);
	      
  		  final FilterData grp = group;

 		   // Index 0 is read for every group, including groups with several ids, so an empty names
 		   // or labels list throws here and lands in the catch below.
 		   String nm = groups.get(groupPosition).names.get(0);
		   String addr = groups.get(groupPosition).labels.get(0);
		  
		   // Groups with several ids show the arrow icon and hide arrowLayout; a group with no ids
		   // shows neither the arrow nor the guard icon.
		   if(groups.get(groupPosition).ids != null && groups.get(groupPosition).ids.size() > 1)
		   {
                   arrowIcon.setVisibility(View.VISIBLE);
  			        
                   arrowLayout.setVisibility(View.INVISIBLE);
		   }
 		    else
		    {
		              arrowIcon.setVisibility(View.INVISIBLE);

		              // A single-id group is drawn like a child row, so the title becomes the name
		              // plus the id, for example "P1" and 5 give "P1 / 5".
		              if(groups.get(groupPosition).ids != null && groups.get(groupPosition).ids.size() == 1)
		              {
		                 guardIcon.setVisibility(View.VISIBLE);
                         String gr = (groups.get(groupPosition).name + " / " +  Integer.toString(groups.get(groupPosition).ids.get(0)));	                   
                         titleObject.setText(gr);

   		                  if(nm != null && !nm.trim().isEmpty())
		                  {
				             // Each "&quo" is replaced by a double quote, so "&quoHall&quo" is
				             // shown as "Hall" wrapped in quotes.
				             titleName.setText(nm.replace("&quo", "\""));				        
		                     titleName.setVisibility(View.VISIBLE);
		                  }
			          
				          // The address and its caption appear only in display mode 2 and only
				          // when the label is not blank.
				          if(addr != null && !addr.trim().isEmpty() && displayMode == 2)
				          {
		                      titleAddress.setText(addr.replace("&quo", "\""));
		     		          titleAddress.setVisibility(View.VISIBLE);		     		   
		     		          addressTitle.setVisibility(View.VISIBLE);		     		   
				          }

   		                  // A value of 0 shows the disarm icon; any other value shows the arm
   		                  // icon.
   		                  if(grp.values.get(0).intValue() == 0)
   		                      guardIcon.setImageResource(R.drawable.ic_disarm_big);
   		                  else
   		               	      guardIcon.setImageResource(R.drawable.ic_arm_big);
		              

                          List<CameraSource> linkList = session.getLinkedObjects(sessionIndex, group.name, group.ids.get(0));
	                      if(linkList != null && !linkList.isEmpty())
	                      {
		                     // The video icon is tinted with the session's link color for this
		                     // group and id, and any blink left over from a recycled row is
		                     // cleared.
		                     videoIcon.setColorFilter(session.getLinkColor(sessionIndex, groups.get(groupPosition).name, groups.get(groupPosition).ids.get(0), groups.get(groupPosition).groups.get(0)), android.graphics.PorterDuff.Mode.SRC_ATOP);
		                     videoIcon.setVisibility(View.VISIBLE);
		                     videoIcon.clearAnimation();
		                     
	                      }
		                  
		                  if(events != null)
		                  {
		                	 // Positions in events matched during this bind, kept so the end
		                	 // listener can null exactly those slots.
		                	 final ArrayList<Integer> indices = new ArrayList<Integer>();  
		                	 
		                	 // A for-each loop gives no index, so evNo counts every entry, null
		                	 // ones included, to stay aligned with positions in events.
		                	 int evNo = 0;
		                	 for (Event event : events)
		                     {
		                	    // An event blinks this icon only when its idx, pannel and group
		                	    // all match this row and the link color is opaque red, as
		                	    // Color.argb(255, 255, 0, 0) builds.
		                	    if(event != null && event.idx == sessionIndex && event.pannel.equals(group.name) && event.group == group.ids.get(0) 
		                	   && session.getLinkColor(sessionIndex, groups.get(groupPosition).name, groups.get(groupPosition).ids.get(0), groups.get(groupPosition).groups.get(0)) == Color.argb(255, 255, 0, 0)
		                	   )
		                	    {
			                     Log.d("*** ExpAdapter","Run animation for: " + event.idx + " " + event.pannel + " " + event.group);

  		                         // Clears any running animation so each match starts its blink
  		                         // from the beginning.
  		                         videoIcon.clearAnimation();  
		                       
			                     // After a 300 ms offset the icon fades in over 50 ms, then
			                     // repeats 8 more times with the direction reversing, nine runs in
			                     // all, alternating fade in and fade out.
			                     Animation anim = new AlphaAnimation(0.0f, 1.0f);
			                     anim.setDuration(50); //You can manage the time of the blink with this parameter
			                     anim.setStartOffset(300);
			                     anim.setInterpolator(new LinearInterpolator());
			                     anim.setRepeatCount(8);
			                     anim.setRepeatMode(Animation.REVERSE);
			                     // When the blink ends, the matched events are set to null so
			                     // later binds skip them and the same events do not blink again.
			                     anim.setAnimationListener(new AnimationListener() 
			                     {

									@Override
									public void onAnimationEnd(Animation animation) 
									{
			                            Log.d("*** ExpAdapter","Animation ends, clear");
									    for(Integer ind : indices)
									    {       
									    	events.set(ind,null);
									    }
									}

									@Override
									public void onAnimationRepeat(Animation animation) {}
	
									@Override
									public void onAnimationStart(Animation animation) {}});
			                     
			                     Log.d("*** ExpAdapter","Do run animation");
			                     videoIcon.startAnimation(anim);
			                     
		                	    	// Recorded after startAnimation; the end callback fires only
		                	    	// after this bind returns, so it sees the full list of
		                	    	// indices.
		                	    	indices.add(Integer.valueOf(evNo));
		                		}
		                	    
		                	    evNo++;
		                     }
		                  } 
		                } 
		              }
	 
	    }
	    catch(OutOfMemoryError ex)
		{
	       Log.e("*** ExpAdapter","Out of memory during decode: " + ex.getMessage());
		   // Logs the failure and asks the runtime for garbage collection instead of letting the
		   // error end the bind.
		   System.gc();
		}
		catch(Exception ex)  
		{
	       Log.e("*** ExpAdapter","Exception during decode: " + ex.getMessage());
	    }
	    
	    ImageView itemImg = (ImageView)v.findViewById(R.id.divider);
	    ImageView dividerTop = (ImageView)v.findViewById(R.id.dividerTop);
 	    // The top divider is hidden on every group row.
 	    dividerTop.setVisibility(View.GONE);
	    
        try 
		{
 	       if (isExpanded) 
		       itemImg.setBackgroundResource(R.drawable.horizontal_divider);
		   else 
		       itemImg.setBackgroundResource(R.drawable.horizontal_divider);
 		}
		catch(OutOfMemoryError ex)
		{
	       Log.e("*** ExpAdapter","Out of memory during decode: " + ex.getMessage());
		   System.gc();
		}
		catch(Exception ex)
		{
	        Log.e("*** ExpAdapter","Exception during decode: " + ex.getMessage());
	    }			
		  
	    return v;
	  }
		
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) 
	{
		 final View v;
		 
		 // Same theme step as for groups, applied before any theme attribute is read from the
		 // context.
		 int theme = UserSession.getInstance(BaseActivity.getAppContext()).getPreferences().getCurrTheme();
  			
	      if (convertView == null) 
				v = inflater.inflate(R.layout.object_exp_item_child, null);
     	  else
     		v = convertView;
	    
		  v.getContext().setTheme(theme);
		  
		  final RelativeLayout categoryLayout = (RelativeLayout)v.findViewById(R.id.category_item);
		  TextView titleObject = (TextView)v.findViewById(R.id.title_object);
		  final TextView titleName = (TextView)v.findViewById(R.id.title_name);
		  final TextView addressTitle = (TextView)v.findViewById(R.id.panel_address_title);
		  final TextView titleAddress = (TextView)v.findViewById(R.id.title_address);
		  final RelativeLayout arrowLayout = (RelativeLayout)v.findViewById(R.id.panel_state_arrow_layout);

		  
		  // The last child gets a background that closes the group; other children also show line1
		  // as a separator.
		  if(isLastChild)
		   	 categoryLayout.setBackgroundResource(R.drawable.list_item_child_last_bkg_selector_phone);
		  else
		  {
		     categoryLayout.setBackgroundResource(R.drawable.list_item_child_bkg_selector_phone);		
             v.findViewById(R.id.line1).setVisibility(View.VISIBLE);
		  }
		  
		  // display mode 2 shows the address
		  if(displayMode == 2)
	  		   titleAddress.setVisibility(View.VISIBLE);
		  else
		  {
				addressTitle.setVisibility(View.GONE);
				titleAddress.setVisibility(View.GONE);	
		  }

 		  ImageView guardIcon = (ImageView) v.findViewById(R.id.guard);
   		  // Child rows always show the guard icon, unlike group rows where it depends on the id
   		  // count.
   		  guardIcon.setVisibility(View.VISIBLE);
		    
		    final ImageView videoIcon = (ImageView) v.findViewById(R.id.video);
		    videoIcon.setVisibility(View.INVISIBLE);
		    
		    final FilterData group = groups.get(groupPosition);
		    final UserSession session = UserSession.getInstance(v.getContext());
		    context = v.getContext();
		    
		    // Resets the views a recycled child row may have left visible before this row decides
		    // what to show.
		    titleName.setVisibility(View.GONE);
		    titleAddress.setVisibility(View.GONE);
		    addressTitle.setVisibility(View.GONE);
		    
		    // Both lists are read before the ids length check and outside any try, so an entry
		    // must exist at childPosition or the index error reaches the caller.
		    String userName = group.names.get(childPosition);
 		    String address = group.labels.get(childPosition);
  		    
		    {
		    	// The title and the link and event handling run only when ids has an entry at
		    	// childPosition.
		    	if(group.ids != null && group.ids.size() > childPosition ) 
		    	{
		    		titleObject.setTextColor(UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.listItemTextColor));
				    String gr;
	        	    // The title is the group name and this child's id, for example "P1" and 7 give
	        	    // "P1 / 7".
	        	    gr = (group.name + " / " +  Integer.toString(group.ids.get(childPosition)));	                   
		    		titleObject.setText(gr);
		    		if(userName != null && !userName.trim().isEmpty())
		    		{
 		    		   titleName.setText(userName.replace("&quo", "\""));
		    		   titleName.setVisibility(View.VISIBLE);
		    		}
			        
		    		if(address != null && !address.trim().isEmpty() && displayMode == 2)
		    		{
		    		   titleAddress.setText(address.replace("&quo", "\""));
   		   		       titleAddress.setVisibility(View.VISIBLE);		     		   
   		   		       addressTitle.setVisibility(View.VISIBLE);		     		   

                    }
		    		
				    // The link lookup and tint use this child's id and its entry in group.groups,
				    // in the same way a single-id group row does.
				    List<CameraSource> linkList = session.getLinkedObjects(sessionIndex, group.name, group.ids.get(childPosition));
 	                if(linkList != null && !linkList.isEmpty())
	                {
		                 videoIcon.setColorFilter(session.getLinkColor(sessionIndex, group.name, group.ids.get(childPosition), group.groups.get(childPosition)), android.graphics.PorterDuff.Mode.SRC_ATOP);
		                 videoIcon.setVisibility(View.VISIBLE);
		                 videoIcon.clearAnimation();  
	                 }
				  
	                // Same blink matching as in getGroupView, but against the id at childPosition
	                // rather than index 0.
	                if(events != null)				  
	                {
 	                	 final ArrayList<Integer> indices = new ArrayList<Integer>();  
	                	 int evNo = 0;
	                	 for (Event event : events)
	                     {
	                	    if(event != null && event.idx == sessionIndex && event.pannel.equals(group.name) && event.group == group.ids.get(childPosition) 
	                	    && session.getLinkColor(sessionIndex, group.name, group.ids.get(childPosition), group.groups.get(childPosition)) == Color.argb(255, 255, 0, 0))
		                	{
		                         Log.d("*** ExpAdapter","Run animation for: " + event.idx + " " + event.pannel + " " + event.group);

	                             videoIcon.clearAnimation();  
			                       
		                         Animation anim = new AlphaAnimation(0.0f, 1.0f);
			                     anim.setDuration(50); //You can manage the time of the blink with this parameter
			                     anim.setStartOffset(300);
			                     anim.setInterpolator(new LinearInterpolator());
			                     anim.setRepeatCount(8);
			                     anim.setRepeatMode(Animation.REVERSE);
			                     anim.setAnimationListener(new AnimationListener() 
			                     {

										@Override
										public void onAnimationEnd(Animation animation) 
										{
				                          Log.d("*** ExpAdapter","Animation ends, clear");
				                          for(Integer ind : indices)
										  {       
										    	events.set(ind,null);
										  }
										}

										@Override
										public void onAnimationRepeat(Animation animation) {}

										@Override
										public void onAnimationStart(Animation animation) {}});
				                     
				                   Log.d("*** ExpAdapter","Do run animation");
				                   videoIcon.startAnimation(anim);
			                     
		 			              indices.add(Integer.valueOf(evNo));
		 			            }
		 			            evNo++;
		                     }
	                }
	          }	
		    }
		    
		    ImageView guard = (ImageView) v.findViewById(R.id.divider);
		    
		    try
		    {
		  	  // The arm state is read only when values reaches childPosition; 0 gives the disarm
		  	  // icon, any other value the arm icon.
		  	  if(group.values != null && group.values.size() > childPosition)
		  	  {
 		              if(group.values.get(childPosition).intValue() == 0)
		                 guardIcon.setImageResource(R.drawable.ic_disarm_big);
   		              else
		               	 guardIcon.setImageResource(R.drawable.ic_arm_big);
         		
		  	  }
		    }
	        catch(OutOfMemoryError ex)
			{
		       Log.e("*** ExpAdapter","Out of memory during decode: " + ex.getMessage());
			   System.gc();
			}
			catch(Exception ex)
			{
		        Log.e("*** ExpAdapter","Exception during decode: " + ex.getMessage());
		    }			
			
 			  
  	        // The listener is set again on every bind so a recycled view points at this child's
  	        // group and position.
  	        arrowLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					 if(parent != null)
				     {
				         // Packs group and child positions so getFlatListPosition can find this
				         // child's row for setItemChecked.
				         long listPos =  ExpandableListView.getPackedPositionForChild(groupPosition,childPosition);
				         int index = ((ExpandableListView)parent).getFlatListPosition(listPos);
				         ((ExpandableListView)parent).setItemChecked(index,true);
		             }
					
					 if(group.ids != null && group.ids.size() > childPosition)
					 {
		            	 // Loads the entry at childPosition into the session; the result arrives
		            	 // through actionListener.
		            	 Utils.fillSessionPanel(session, panelId, childPosition, group, BaseActivity.getAppContext(), actionListener);
					 }
	  	         }});
            
        return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		// Every child can be selected, so tapped children stay checked in the list.
		return true;
	}
	
	
}
