// Stand-in for the menu library's overflow-menu presenter, which that library keeps package-private:
// only the two members AbstractActionBar calls on it.
package unnamed;

import android.content.res.Configuration;

interface OverflowPresenter {
    void onConfigurationChanged(Configuration newConfig);

    boolean isOverflowMenuShowing();
}
