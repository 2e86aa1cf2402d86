/*
 * Hosts SettingNotificationFragment in place of the activity's content and gives the action bar a
 * title drawn in the app's custom font at a fixed pixel size. The back arrow finishes the activity
 * rather than navigating to a parent.
 */
package com.dorravio.simchanger.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.utility.TypefaceSpan;

public class SettingNotificationsActivity extends AppCompatActivity {

    private int titleFontSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDimensionPixelSize converts the dimension to whole pixels, which the one-argument
        // AbsoluteSizeSpan expects.
        titleFontSize = getResources().getDimensionPixelSize(R.dimen.firmware_update_title_font_size);

        SpannableString title = new SpannableString(getString(R.string.settings_notifications));
        // Both spans cover the whole title, from 0 to its length.
        title.setSpan(new TypefaceSpan(this, getString(R.string.font_name)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new AbsoluteSizeSpan(titleFontSize), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(title);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingNotificationFragment())
                .commit();

        // 上部バーにタイトルとバックボタンを表示させる
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
