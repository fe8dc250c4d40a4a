/*
 * Shows the saved language as the checked radio button and, on a new choice, saves its code,
 * switches the locale of the application's resources and closes. The saved value is checked in the
 * group before the change listener is attached, so opening the screen neither rewrites the
 * preference nor closes it; only a user's tap does.
 */
package com.quareno.yesliveclient;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Picks the app language and stores it as the "language" preference of the "yeslive" file:
 * "tw" (traditional Chinese), "cn" (simplified Chinese) or "en"; StreamRoomActivityHougong applies
 * it when a room opens, and this screen applies it to the app's resources at once.
 */
public class LanguageActivity extends AppCompatActivity {
    private ImageView backButton;
    private RadioGroup languageGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        backButton = (ImageView) findViewById(R.id.back_icon);
        languageGroup = (RadioGroup) findViewById(R.id.language_group);

        // An unset preference gives "", and any value other than the three codes leaves every
        // button unchecked.
        String language = getSharedPreferences("yeslive", MODE_PRIVATE).getString("language", "");
        if (language.equals("cn")) {
            languageGroup.check(R.id.language_cn);
        } else if (language.equals("en")) {
            languageGroup.check(R.id.language_en);
        } else if (language.equals("tw")) {
            languageGroup.check(R.id.language_tw);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String language;
                Locale locale;
                if (checkedId == R.id.language_cn) {
                    language = "cn";
                    locale = Locale.CHINA;
                } else if (checkedId == R.id.language_en) {
                    language = "en";
                    locale = Locale.ENGLISH;
                } else {
                    language = "tw";
                    locale = Locale.TAIWAN;
                }
                // commit writes synchronously, so the value is stored before the screen closes and
                // a room opened next reads the new code.
                getSharedPreferences("yeslive", MODE_PRIVATE).edit().putString("language", language).commit();
                Resources resources = getApplicationContext().getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                // Only the application's resources change; screens already on show keep the text
                // they loaded until they read their strings again.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                finish();
            }
        });
    }
}
