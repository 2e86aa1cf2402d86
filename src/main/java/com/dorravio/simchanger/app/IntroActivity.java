/*
 * Shows an onboarding slide sequence built from IntroFragment layouts. An intent extra selects
 * either the precaution slide alone or six intro slides followed by it. The bottom bar is
 * transparent and the skip and progress buttons are turned off. agreeBtnPressed stores the
 * agreement in shared preferences and opens PsimProxyTopActivity.
 */
package com.dorravio.simchanger.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dorravio.simchanger.R;
import com.github.paolorotolo.appintro.AppIntro;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppIntro implements IntroFragment.OnFragmentInteractionListener {

    public static final String EXTRA_VALUE_SHOW_PRECAUTION =
            "com.dorravio.simchanger.app.extra.value.SHOW_PRECAUTION";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra defaults to false, which gives the full sequence of intro slides.
        Boolean showPrecautions = intent.getBooleanExtra(EXTRA_VALUE_SHOW_PRECAUTION, false);

        List<IntroFragment> fragments = new ArrayList<>();

        // Both branches end on the precaution slide, so the agreement step is always last.
        if (showPrecautions) {
            fragments.add(IntroFragment.newInstance(R.layout.fragment_precaution));;
        } else {
            fragments.add(IntroFragment.newInstance(R.layout.fragment_intro1));
            fragments.add(IntroFragment.newInstance(R.layout.fragment_intro2));
            fragments.add(IntroFragment.newInstance(R.layout.fragment_intro3));
            fragments.add(IntroFragment.newInstance(R.layout.fragment_intro4));
            fragments.add(IntroFragment.newInstance(R.layout.fragment_intro5));
            fragments.add(IntroFragment.newInstance(R.layout.fragment_intro6));
            fragments.add(IntroFragment.newInstance(R.layout.fragment_precaution));;
        }

        for (IntroFragment fragment : fragments) {
            addSlide(fragment);
        }

        // Alpha 0 makes the bar and separator fully transparent.
        setBarColor(Color.argb(0, 0, 0, 0));
        setSeparatorColor(Color.argb(0, 0, 0, 0));
        // With skip and progress buttons turned off, this screen offers no built-in skip or
        // next/done control.
        showSkipButton(false);
        setProgressButtonEnabled(false);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Opens the top screen without finishing this activity, so this activity stays in the back
        // stack.
        Intent intent = new Intent(this, PsimProxyTopActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Takes a View parameter, the form an XML android:onClick handler uses.
     */
    public void agreeBtnPressed(View v) {
        SharedPreferences sp = this.getSharedPreferences("com.dorravio.simchanger.utility.Setting", MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // Writes false under "PrecautionShouldAgree" in the named preferences file. commit is
        // synchronous, so the value is stored before the next activity starts.
        editor.putBoolean("PrecautionShouldAgree", false);
        editor.commit();

        // Opens the top screen with default flags and leaves this activity running beneath it.
        Intent intent = new Intent(this, PsimProxyTopActivity.class);
        startActivity(intent);
    }

}
