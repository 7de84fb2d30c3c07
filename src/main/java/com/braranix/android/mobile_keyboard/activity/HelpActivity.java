/*
 * Shows help text for the connection index from the launching intent, read through
 * Utils.readHelpText in the device language when that language is one of six supported codes, and
 * falls back to the bundled help_text resource.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.Locale;

public class HelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.help_activity);

        final Intent intent = getIntent();
        // -1 when the extra is absent; start puts the index under this same key.
        final int index = intent.getIntExtra("ConnectivityService.extra_index", -1);

        // Back button click
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView titleTextView = findViewById(R.id.title);

        titleTextView.setText(getAppContext().getString(R.string.help_title));

        String content = null;
        // Only en, ru, es, uk, pt and fr are passed through; any other language, for example de,
        // reads the en text.
        final String locale = Locale.getDefault().getLanguage();
        if (locale != null && (locale.equals("en") || locale.equals("ru") ||
                locale.equals("es") || locale.equals("uk") ||
                locale.equals("pt") || locale.equals("fr"))) {
            content = Utils.readHelpText(index, this, locale);
        } else {
            content = Utils.readHelpText(index, this, "en");
        }

        final TextView helpText = findViewById(R.id.help_text);
        // A null result from readHelpText shows the bundled help_text resource instead.
        helpText.setText(content != null ?
                Html.fromHtml(content) : Html.fromHtml(getResources().getString(R.string.help_text)));
    }

    /*
     * Starts the help screen for the given index.
     */
    public static void start(Context context, int index) {
        // Starts this screen with index under the extra key that onCreate reads.
        final Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("ConnectivityService.extra_index", index);
        context.startActivity(intent);
    }
}
