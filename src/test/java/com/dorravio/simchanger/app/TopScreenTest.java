/*
 * Robolectric tests for PsimProxyTopActivity. top() prepares the phone, the agreement and the
 * delta service, launches PsimProxyMainActivity as the launcher would, and returns the top screen
 * it starts. The tests then click, long-press or pick drawer items, idling the main looper so
 * posted work settles before they read texts, stored settings or the next started activity.
 * SearchListTest shares text() and top(). rename() also checks that the rename dialog's text
 * colours reach a 4.5:1 contrast on the dialog background.
 */
package com.dorravio.simchanger.app;

import static com.dorravio.simchanger.TestSupport.agreed;
import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.deltaService;
import static com.dorravio.simchanger.TestSupport.phoneReady;
import static com.dorravio.simchanger.TestSupport.startNext;
import static com.dorravio.simchanger.TestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.utility.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    @Test
    public void showsDefaultSlotNamesAndStateMessages() {
        PsimProxyTopActivity top = top();
        // With nothing chosen yet, the state line shows the not-set message and the slots show
        // their default names.
        assertEquals(top.getString(R.string.hub_state_not_setting), text(top, R.id.state_message));
        assertEquals(top.getString(R.string.slot1_default_name), text(top, R.id.slot1_name));
        assertEquals(top.getString(R.string.slot4_default_name), text(top, R.id.slot4_name));

        // The adapter is switched off and the state-change broadcast is sent with STATE_OFF, so
        // the receiver finds the off state both in the intent and on the adapter.
        BluetoothAdapter.getDefaultAdapter().disable();
        top.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top.getString(R.string.hub_state_bluetooth_off), text(top, R.id.state_message));
    }

    @Test
    public void textViewWithoutFontAttributeKeepsTheAppFont() {
        // An empty attribute set means there is no font attribute, and the view must still end up
        // with a typeface.
        CustomTextView view = new CustomTextView(app(), Robolectric.buildAttributeSet().build());
        assertNotNull(view.getTypeface());
    }

    @Test
    public void longPressRenamesSlotAndEmptyNameGivesDefault() {
        PsimProxyTopActivity top = top();
        rename(top, top.getString(R.string.slot2_default_name), "Work");
        assertEquals("Work", text(top, R.id.slot2_name));
        assertEquals("Work", new Settings(app()).getDeltaSlot2Name());

        // An empty name falls back to the slot's default, both on screen and in the stored
        // settings.
        rename(top, "Work", "");
        assertEquals(top.getString(R.string.slot2_default_name), text(top, R.id.slot2_name));
        assertEquals(top.getString(R.string.slot2_default_name), new Settings(app()).getDeltaSlot2Name());
    }

    @Test
    public void settingsOpenFirmwareUpdateAndNotificationSwitches() {
        PsimProxyTopActivity top = top();
        // Drawer item 2 shows the settings fragment under the tag setting_fragment.
        drawerItem(top, 2);
        SettingRootFragment settings = (SettingRootFragment) top.getFragmentManager().findFragmentByTag("setting_fragment");
        assertTrue(settings.isVisible());
        ListView list = settings.getView().findViewById(android.R.id.list);
        // In the settings list, row 0 opens firmware update and row 1 opens the notification
        // settings.
        list.performItemClick(null, 0, 0);
        startNext(FirmwareUpdateActivity.class);
        list.performItemClick(null, 1, 1);
        SettingNotificationsActivity notifications = startNext(SettingNotificationsActivity.class);

        Settings stored = new Settings(app());
        // Both notification switches start on, so each click below turns one off.
        assertTrue(stored.getIsEnabledNotifyOutOfRange());
        assertTrue(stored.getIsEnabledNotifyOutOfRangeSound());
        ListView switches = notifications.findViewById(android.R.id.list);
        // Row 1 is the sound switch and row 0 the out-of-range switch, and each click changes only
        // its own setting.
        switches.performItemClick(null, 1, 1);
        assertFalse(stored.getIsEnabledNotifyOutOfRangeSound());
        switches.performItemClick(null, 0, 0);
        assertFalse(stored.getIsEnabledNotifyOutOfRange());
    }

    @Test
    public void drawerItemsCloseAndOpenTheirScreens() throws Exception {
        PsimProxyTopActivity top = top();
        DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
        drawerItem(top, 2);
        // Opening without animation puts the drawer fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // Item 1 closes the drawer and takes the settings fragment off the screen.
        drawerItem(top, 1);
        // The drawer slides shut: let its time pass and draw it once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // computeScroll() moves the drawer to where the advanced clock puts it.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(top.getFragmentManager().findFragmentByTag("setting_fragment").isAdded());

        drawerItem(top, 3);
        // Item 3 opens the manual as an http view intent.
        Intent manual = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("http", manual.getData().getScheme());

        drawerItem(top, 4);
        PrecautionActivity precaution = startNext(PrecautionActivity.class);
        assertTrue(viewWithText(precaution.getWindow().getDecorView(), top.getString(R.string.precaution_text)).isShown());

        drawerItem(top, 5);
        LegalNoticesActivity legal = startNext(LegalNoticesActivity.class);
        WebView page = legal.findViewById(R.id.legal_notices);
        assertEquals("file:///android_asset/legal_notices.html", shadowOf(page).getLastLoadedUrl());
        // The asset must exist and not be empty, which the WebView's recorded URL alone would not
        // show.
        assertTrue(app().getAssets().open("legal_notices.html").available() > 0);

        drawerItem(top, 6);
        // Item 6 opens the system data roaming settings.
        assertEquals(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());
    }

    /** The top screen as the launcher opens it on a later run, Bluetooth on and nothing chosen yet. */
    static PsimProxyTopActivity top() {
        // These calls run before the launch, so PsimProxyMainActivity starts in this state and
        // goes on to the top screen.
        phoneReady();
        agreed();
        deltaService();
        Robolectric.buildActivity(PsimProxyMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return startNext(PsimProxyTopActivity.class);
    }

    static String text(Activity activity, int id) {
        // The cast throws ClassCastException if id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void drawerItem(PsimProxyTopActivity top, int position) {
        ListView nav = top.findViewById(R.id.nav_view);
        // The child view is passed along with its position, so the listener can read either.
        nav.performItemClick(nav.getChildAt(position), position, position);
        // Idling runs the fragment transactions and activity starts that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rename(PsimProxyTopActivity top, String shown, String typed) {
        // The long press on slot 2's name opens the rename dialog, which is found below as the
        // latest one.
        top.findViewById(R.id.slot2_name).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit field is found by the name it currently shows, so the caller must pass the text
        // on screen.
        EditText field = (EditText) viewWithText(dialog.getWindow().getDecorView(), shown);
        field.setText(typed);
        // The field takes the top screen's theme, the dialog its own: both must read on its background.
        assertReadable(field.getCurrentTextColor(), dialog);
        assertReadable(dialog.getButton(Dialog.BUTTON_POSITIVE).getCurrentTextColor(), dialog);
        // The positive button stores the typed name, and idling lets the screen update.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** At least WCAG's 4.5:1 contrast against the dialog's background colour. */
    private static void assertReadable(int textColor, Dialog dialog) {
        // If the theme sets no colorBackground, getColor returns the default 0, which is fully
        // transparent, and calculateContrast rejects a translucent background with an exception.
        TypedArray background = dialog.getContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        double contrast = ColorUtils.calculateContrast(textColor, background.getColor(0, 0));
        // The TypedArray is recycled once the colour is read, as its API requires.
        background.recycle();
        assertTrue("contrast " + contrast, contrast >= 4.5);
    }
}
