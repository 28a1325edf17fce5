/*
 * Tests the settings side of the main screen: changing the password, showing the login settings,
 * and the app usage style screen whose choices other screens pick up. changePassword opens the
 * entry from the drawer, types the new password and taps change, so each call starts from a
 * freshly opened screen. Checks read the server's account record, the default shared preferences,
 * the resource ids of shown drawables and the window background.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    private static void changePassword(MainActivity main, String password) {
        // Opening the entry anew each time gives each change its own screen.
        openDrawerItem(main, R.string.change_password);
        type(main, R.id.et_new_password, password);
        main.findViewById(R.id.bt_change).performClick();
    }

    @Test
    public void changesPasswordAndSendsTheNewOneAfter() {
        MainActivity main = login();
        changePassword(main, "5678");
        waitFor(() -> main.getString(R.string.msg_change_pass_ok).equals(dialogMessage()));
        // On success the field is cleared and the server holds the new password.
        assertEquals("", text(main, R.id.et_new_password));
        assertEquals("5678", server.accounts.get(UID).pwd);
        // the next request, from a fresh screen, is accepted only with the new password
        changePassword(main, "9012");
        // The wait ends only once the server stores the second password.
        waitFor(() -> "9012".equals(server.accounts.get(UID).pwd));
    }

    @Test
    public void changePasswordShowsServerErrorAndSendsNothingWhenEmpty() {
        MainActivity main = login();
        changePassword(main, "12");
        waitFor(() -> "Password too short".equals(dialogMessage()));
        // Comparing the shown-dialog count before and after shows that the empty password raised
        // no dialog; the account keeps PWD because the short one was refused.
        int dialogs = ShadowDialog.getShownDialogs().size();
        changePassword(main, "");
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(PWD, server.accounts.get(UID).pwd);
    }

    @Test
    public void inputFormatShowsLoginSettings() {
        // Set on the account before login so the login reply carries it; 5D then shows as
        // disallowed, while 6D, untouched, shows as allowed.
        server.accounts.get(UID).settings.put("allow5D", "n");
        MainActivity main = login();
        openDrawerItem(main, R.string.input_format);
        // getCreatedFromResId tells which drawable resource each icon was set from.
        assertEquals(R.drawable.ic_allow, shadowOf(((ImageView) main.findViewById(R.id.iv_sixd)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_disallow, shadowOf(((ImageView) main.findViewById(R.id.iv_fived)).getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.syntax_d), text(main, R.id.tv_basic_format));
        assertEquals(main.getString(R.string.mobile), text(main, R.id.tv_sms_sender));
        assertEquals("100", text(main, R.id.tv_max_input));
        assertEquals("SV1", text(main, R.id.tv_server_id));
    }

    @Test
    public void appUsageStyleStoresChoicesAndOtherScreensTakeThem() {
        MainActivity main = login();
        openDrawerItem(main, R.string.app_usage_style);
        AppUsageStyleActivity style = next(main, AppUsageStyleActivity.class);
        assertTrue(isLight(style));
        // Setting values through the preferences writes them to the default shared preferences and
        // updates each summary.
        PreferenceFragment fragment = (PreferenceFragment) style.getFragmentManager().findFragmentById(R.id.fragment_container);
        ((ListPreference) fragment.findPreference("textsize")).setValue("L");
        ((ListPreference) fragment.findPreference("lang")).setValue("ms-rMY");
        ((ListPreference) fragment.findPreference("print_mode")).setValue("3");
        ((CheckBoxPreference) fragment.findPreference("auto_print")).setChecked(true);
        assertEquals(style.getString(R.string.large), fragment.findPreference("textsize").getSummary());
        assertEquals(style.getString(R.string.bm), fragment.findPreference("lang").getSummary());
        // print_mode's summary is its raw value.
        assertEquals("3", fragment.findPreference("print_mode").getSummary());
        assertEquals(style.getString(R.string.yes), fragment.findPreference("auto_print").getSummary());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(style);
        assertEquals("ms-rMY", sp.getString("lang", ""));
        assertEquals("3", sp.getString("print_mode", ""));
        assertTrue(sp.getBoolean("auto_print", false));

        ((ListPreference) fragment.findPreference("theme")).setValue("D");
        assertTrue(style.isFinishing());
        AppUsageStyleActivity recreated = next(style, AppUsageStyleActivity.class);
        assertFalse(isLight(recreated));
        PreferenceFragment again = (PreferenceFragment) recreated.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Dark", again.findPreference("theme").getSummary());

        openDrawerItem(main, R.string.bluetooth_printer);
        BluetoothPrinterActivity printer = next(main, BluetoothPrinterActivity.class);
        // The printer screen opened afterwards is dark too and uses the large text size chosen
        // above.
        assertFalse(isLight(printer));
        TextView large = new TextView(main);
        // A spare TextView with the platform's Large appearance gives the size to compare against.
        TextViewCompat.setTextAppearance(large, android.R.style.TextAppearance_Large);
        assertEquals(large.getTextSize(), ((TextView) printer.findViewById(R.id.tv_bluetooth)).getTextSize(), 0.01);
    }

    /** Whether the screen's window shows the light theme's background. */
    private static boolean isLight(Activity activity) {
        // A background luminance above 0.5 counts as light; the cast expects the window background
        // to be a plain colour.
        return Color.luminance(((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor()) > 0.5f;
    }
}
