/*
 * Shows the root settings screen from an XML resource and redraws the titles of two of its
 * preferences in the app's custom font. Once the host activity exists, the fragment's view gets a
 * black background and is made clickable.
 */
package com.dorravio.simchanger.app;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.utility.TypefaceSpan;

import java.util.ArrayList;
import java.util.List;

public class SettingRootFragment extends PreferenceFragment {
    /**
     * 設定対象となる項目を格納する用
     */
    private List<Preference> preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //本クラスで操作対象となるPreferenceを格納
        preferences = new ArrayList<Preference>();

        addPreferencesFromResource(R.xml.setting_root);
        // findPreference returns null for a missing key; the loop below stops at the first null,
        // so a missing first entry also leaves the second unstyled.
        preferences.add(findPreference("firmware_update"));
        preferences.add(findPreference("notifications"));

        //フォント変更を行なう
        TypefaceSpan span = new TypefaceSpan(getActivity(), getString(R.string.font_name));
        for (Preference p : preferences) {
            if (p == null)
                break;
            if (p.getTitle() != null) {
                // The title is copied as plain text, so any styling it had is replaced by the
                // typeface span.
                SpannableStringBuilder ssb = new SpannableStringBuilder(p.getTitle().toString());
                //フォントを変更しつつスパン(構文)を有効化
                ssb.setSpan(span, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                p.setTitle(ssb);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView is only non-null after onCreateView, so the view is styled here rather than in
        // onCreate; a clickable root consumes touches so they do not reach views behind it.
        super.onActivityCreated(savedInstanceState);

        //背景色を黒に指定する
        getView().setBackgroundColor(Color.BLACK);
        //クリックイベントとしても有効にする
        getView().setClickable(true);
    }
}
