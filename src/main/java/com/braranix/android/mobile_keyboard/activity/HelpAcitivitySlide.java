/*
 * Help screen in the navigation layout: it shows the help_text resource as HTML and shows or hides
 * side menu entries by the session's user for the current index. Back closes the open menu first,
 * and otherwise opens PanelStateActivity.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;

public class HelpAcitivitySlide extends BaseNavigationActivity {

    @Override
    public void onBackPressed() {
        // Back button pressed

        if (splitView.isOpen()) {
            // Close menu
            splitView.close();
        } else {
            // Open panel state screen
            openActivity(PanelStateActivity.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.help_activity_slide);

        final TextView helpText = findViewById(R.id.help_text);

        helpText.setText(Html.fromHtml(getResources().getString(R.string.help_text)));

        int index = UserSession.getInstance(this).getCurrentIndex();
        final User currentUser = UserSession.getInstance(this).getUser(index);

        // With a user present, the balance entry is always shown and the engineer entry only for
        // the ENGINEER role; with no user, both are hidden.
        if (currentUser != null) {

            setEngMenuVisible(currentUser.role == User.Role.ENGINEER ? View.VISIBLE : View.GONE);
            setBalanceMenuVisible(View.VISIBLE);

        } else {
            setEngMenuVisible(View.GONE);
            setBalanceMenuVisible(View.GONE);
        }
    }
}
