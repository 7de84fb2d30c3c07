/*
 * Feeds a FragmentStatePagerAdapter with one PanelFragment per GridTile in pages, each created
 * from its position and the current page mode. setPageMode also passes the mode to the expandable
 * adapter each tile holds.
 */
package unnamed;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class PanelPagerAdapter extends FragmentStatePagerAdapter
{
	private int pageMode;
	private ArrayList<GridTile> pages;
	private Activity activity;
	
	public PanelPagerAdapter(FragmentManager fm, int displayMode)
	{
		super(fm);  

  		pageMode = displayMode;
	    // Starts empty, so the pager shows no pages until setPages supplies a list.
	    pages = new ArrayList<GridTile>(10);
	}

	@Override
	public Fragment getItem(int position) 
	{
		// Only the position and pageMode are passed; the fragment is new on each call.
		return PanelFragment.create(position, pageMode);
	}

	@Override
	public int getCount() 
	{
		// A null list from setPages counts as zero pages.
		return pages != null ? pages.size() : 0;
 	}

	
 	public void setActivity(Activity activity) 
 	{
	    this.activity = activity;
 	}

	public void setPages(ArrayList<GridTile> arrayList) 
	{
		this.pages = arrayList;
	}

	public ArrayList<GridTile> getPages()
	{
		return pages;
	}

	public void setPageMode(int mode)
	{
		pageMode = mode;
		// Existing fragments get the new mode only through their tile's adapter; fragments created
		// later get it from getItem.
		if(pages != null)
		{
			for(GridTile p : pages)
			  p.panelAdapter.setDisplayMode(mode);
		}
	}
	
	@Override
    public int getItemPosition(Object object) 
    {
        // -2: no fixed position, so pages are rebuilt on every update
        return -2;
    }

}
