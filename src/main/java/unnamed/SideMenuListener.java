package unnamed;

import com.braranix.android.mobile_keyboard.view.side_menu.SideMenuView;

/**
 * Receives the clicks on the rows of a SideMenuView. onThemeSelected gets the style resource of the
 * chosen theme (R.style.LightTheme or R.style.DarkTheme).
 */
public interface SideMenuListener {
    /**
     * Each row click passes the SideMenuView it came from, so one listener can serve more than one
     * menu.
     */
    void onPanelStateClicked(SideMenuView sideMenuView);
    void onExitClicked(SideMenuView sideMenuView);
    void onSettingsClicked(SideMenuView sideMenuView);
    void onThemeSelected(int theme);
    void onCloseMenuRequested();
    void onEngineerClicked(SideMenuView sideMenuView);
    void onBalanceClicked(SideMenuView sideMenuView);
    void onNotificationsClicked(SideMenuView sideMenuView);
}
