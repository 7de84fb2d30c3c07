/*
 * Lists servers from the UserSession server map in one of two modes chosen at construction.
 * Ungrouped mode shows the sorted names of servers whose category equals cat and checks the
 * selected one; grouped mode shows each distinct category once, labelled by a string resource
 * looked up by the category name. Categories are sorted by label, and "OTH" stays out of the sort
 * and is added last under the others string when any server has it. The selection starts at the
 * index of the session's saved server name, or -1 when there is none.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter 
{
	private ArrayList<String> keys;
	private ArrayList<String> labels;
	private int selectedIndex;
	private boolean grouped;
	private final LayoutInflater inflater;
	private Context context;
	
	public boolean isGrouped() 
	{
		return grouped;
	}

    /**
     * When the server map is null, keys stays null and getCount returns 0.
     */
    public ServerListAdapter(LayoutInflater inflater, Context context, int sessionNo,  boolean group, String cat)
	{
		this.inflater = inflater;
		this.grouped = group;
		this.context = context;
		Map<String, UserSession.ServerInfo> servers = UserSession.getInstance(context).getServers();
		
		if(servers != null)  
		{
			keys = new ArrayList<String>(servers.size());
			labels = new ArrayList<String>(servers.size());
			
			if(!group)
			{
				for(Map.Entry<String, UserSession.ServerInfo> map : servers.entrySet())
				{
					// Only servers whose category exactly equals cat are listed.
					if(map.getValue().category.equals(cat))
  					   keys.add(map.getKey());
				}
							
				// Sorting the names fixes their positions, which selectedIndex and getItem rely
				// on.
				Collections.sort(keys);
				selectedIndex = -1;
				
				// sessionNo of -1 skips the saved-server lookup and leaves nothing selected.
				if(sessionNo != -1)
   				{
  				  String curServer = UserSession.getInstance(context).getPreferences().getServerName(sessionNo);
				  // An empty saved name leaves the index at -1, and a name not in keys also gives
				  // -1 from indexOf.
				  if(!curServer.equals(""))
					 selectedIndex = keys.indexOf(curServer);
				}  
			}
			else
			{
			   boolean hasOthers = false;
               for(Map.Entry<String, UserSession.ServerInfo> map : servers.entrySet())
				{
                  String category = map.getValue().category; 
                  
                  // indexOf keeps each category once, and keys and labels are appended together so
                  // equal indexes stay paired.
                  if(keys.indexOf(category) == -1)
                  {
                	  if(!category.equals("OTH"))
                	  {
                		  keys.add(category);
 		                  labels.add(Utils.getStringResourceByName(context, category));
                	  }
                	  else
                		  hasOthers = true;
                  }	    
				}
               
                // sort categories by label, keeping keys in step
                for(int i=0; i < this.labels.size(); i++)
                {
                	for(int j=i+1; j < this.labels.size(); j++)
                	{
                	   // Both lists are swapped at the same indexes, so labels [Z, A] with keys
                	   // [k1, k2] become [A, Z] and [k2, k1].
                	   if(labels.get(i).compareTo(labels.get(j)) > 0)
                	   {
                		  Collections.swap(labels, i, j);
                  		  Collections.swap(keys, i, j);
                	   }
                	}
                }  
                
                // Added after the sort so "OTH" always ends the list.
                if(hasOthers)
                {
       			   keys.add("OTH");
	               labels.add(context.getResources().getString(R.string.others));  
                }
			}
		}
	}

	@Override
	public int getCount() 
	{
		return keys != null ? keys.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	public void setSelectedIndex(int index)
	{
		// Indexes at or past the end are ignored and the old selection stays.
		if(index >= keys.size())
		   return;
		this.selectedIndex = index;
	}
	
	public String getSelectedKey()
	{
		String srv = null;
		
		// -1 means nothing is selected, and the result is then null.
		if(selectedIndex != -1 && keys != null)
		   srv =  keys.get(selectedIndex);
		   
		return srv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null)
		   convertView = inflater.inflate(R.layout.server_item_layout, null);
		
		CheckedTextView text = (CheckedTextView)convertView.findViewById(android.R.id.text1);
		
		TextView textTitle = (TextView)convertView.findViewById(R.id.title);
		
		if(grouped)
		{
		   textTitle.setVisibility(View.VISIBLE);
		   text.setVisibility(View.GONE);

		   // The heading comes from a resource lookup on the key itself, not from the labels list.
		   textTitle.setText(Utils.getStringResourceByName(context, keys.get(position)));
		}
		else
		{
		   text.setVisibility(View.VISIBLE);
		   textTitle.setVisibility(View.GONE);
		   text.setText(keys.get(position));
		   
		   // The checked state is set both ways because a recycled view may still be checked from
		   // another position.
		   if(position == selectedIndex)
		      text.setChecked(true);
		   else
		      text.setChecked(false);	   	   
		}
		
		return convertView;
	}
 
}
