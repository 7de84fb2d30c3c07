/*
 * Builds the about screen from a layout. It sets the title, shows the installed version name read
 * from the package manager, trims the developer heading from a string resource, and renders the
 * privacy text as HTML with clickable links. The back button closes the screen by detaching the
 * inflated view from the container it was inflated for, not through a fragment transaction.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        final TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(rootView.getContext().getString(R.string.about_title));

        // The listener keeps the container passed to this call, so the view is removed from that
        // same parent.
        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.removeView(rootView);
            }
        });

        final TextView privacyView = (TextView) rootView.findViewById(R.id.ab_privacy);
        final TextView ver_data = (TextView) rootView.findViewById(R.id.ab_ver_data);
        final TextView ab_dev_title = (TextView) rootView.findViewById(R.id.ab_dev_title);
        final TextView emailData = (TextView)rootView.findViewById(R.id.ab_email_data);

        // If the lookup fails, the stack trace is printed and pinfo stays null, so the version
        // field keeps whatever text the layout gives it.
        PackageInfo pinfo = null;
        try {
            pinfo = rootView.getContext().getPackageManager()
                    .getPackageInfo(rootView.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pinfo != null) {
            String versionName = pinfo.versionName;
            ver_data.setText(versionName);
        }

        String about_dev_title = rootView.getContext().getResources().getString(R.string.about_developer);
        // Only the text before the first colon is kept, so "Developer: name" becomes "Developer".
        // A string with no colon is used whole.
        String[] string = about_dev_title.split(":");
        about_dev_title = string[0];
        ab_dev_title.setText(about_dev_title);

        // The string is parsed as HTML, Linkify adds spans for addresses, emails and phone
        // numbers, and LinkMovementMethod makes those spans respond to taps.
        privacyView.setText(Html.fromHtml(getResources().getString(R.string.privacy_policy)));
        Linkify.addLinks(privacyView, Linkify.ALL);
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }
}
