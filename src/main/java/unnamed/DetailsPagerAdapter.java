package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the panel details screen with their tab titles. getItem returns the instance that
 * the pager shows, the restored one after the system recreates the screen, so callers can talk to
 * the page they see.
 */
public class DetailsPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Integer> titles = new ArrayList<>();

    public DetailsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /**
     * The two lists grow together, so a position in fragments is the same position in titles.
     */
    public void addFragment(Fragment fragment, int titleResId) {
        fragments.add(fragment);
        titles.add(titleResId);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // After the system recreates the screen, the FragmentManager hands back the restored
        // fragments instead of calling getItem. Replacing the list entry keeps getItem pointing at
        // the page the pager shows, not at a detached one.
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles.get(position));
    }
}
