package com.dorravio.simchanger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.utility.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsIntroAndAgreeingOpensTopScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(PsimProxyMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        View decor = intro.getWindow().getDecorView();
        // The precaution slide is the last one; swipe to it.
        ViewPager pager = findPager(decor);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, intro.getString(R.string.precaution_agree), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();

        assertFalse(app.getSharedPreferences(Settings.PSIM_PROXY_SETTINGS, 0)
                .getBoolean(Settings.SHOULD_PRECAUTION_AGREE, true));
        assertEquals(PsimProxyTopActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
