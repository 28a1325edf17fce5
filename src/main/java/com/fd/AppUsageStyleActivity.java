/*
 * Shows a settings screen for theme, text size, language, print mode and auto-print, all kept in
 * the default SharedPreferences. The activity reads the stored theme before the framework builds
 * its views, then hosts a nested PreferenceFragment. That fragment looks up its preference widgets
 * into static fields and calls show_preference to fill their titles and summaries. Whenever a
 * preference changes while the fragment is resumed, the fragment applies a new locale if the
 * language changed and restarts the activity if the theme changed, then refreshes the summaries.
 * The static fields are the shared state between activity and fragment, so the activity's onCreate
 * (which creates editor) must run before show_preference.
 */
package com.fd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;

import java.util.Locale;

public class AppUsageStyleActivity extends AppCompatActivity {
    /**
     * In Java the "" initializer applies only to sp_print_mode; the other two stay null until
     * show_preference or onCreate fills them.
     */
    static String sp_theme, sp_textsize, sp_lang, sp_print_mode = "";
    static Boolean sp_auto_print;
    private static PreferenceCategory pcategory;
    private static ListPreference lptheme, lptextsize, lplang, lpprint;
    private static CheckBoxPreference lpautoprint;
    /**
     * Display labels built from the stored codes; a code matching no branch in show_preference
     * leaves the label from the previous call, or null on the first call.
     */
    static String stheme, stextsize, slang, sprint, sautoprint;
    /**
     * Created once in onCreate and reused by show_preference, even after sp has been reassigned
     * there.
     */
    static SharedPreferences.Editor editor;
    static SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        // The theme must be read and set before super.onCreate and setContentView so the inflated
        // views and toolbar pick it up.
        sp_theme = sp.getString("theme", getResources().getString(R.string.default_theme));
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_usage_style);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));
        // Replacing rather than adding keeps a single fragment in the container.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new AppUsageStyleFragment()).commit();
    }

    /**
     * onBackPressed already finishes and launches MainActivity, so Up behaves the same as Back.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen and returns to MainActivity, asking it to clear activities above
        // it, before the normal back handling runs.
        finish();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Reads the five stored values with resource defaults, maps codes to labels (theme "L" to
     * Light, text size "M" to the medium string, lang "za" to the cn string), sets titles and
     * summaries, then writes the values back. Depends on the fragment having filled pcategory and
     * the lp* fields first.
     */
    private static void show_preference(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp_theme = sp.getString("theme", context.getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", context.getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", context.getString(R.string.default_lang));
        sp_print_mode = sp.getString("print_mode", context.getString(R.string.default_print_mode));
        sp_auto_print = sp.getBoolean("auto_print", false);
        Log.d("aaa", sp_textsize);
        if (sp_theme.equals("L")) {
            stheme = "Light";
        } else if (sp_theme.equals("D")) {
            stheme = "Dark";
        }
        if (sp_textsize.equals("S")) {
            stextsize = context.getString(R.string.small);
        } else if (sp_textsize.equals("M")) {
            stextsize = context.getString(R.string.medium);
        } else if (sp_textsize.equals("L")) {
            stextsize = context.getString(R.string.large);
        }
        if (sp_lang.equals("en")) {
            slang = context.getString(R.string.en);
        } else if (sp_lang.equals("za")) {
            slang = context.getString(R.string.cn);
        } else if(sp_lang.equals("ms-rMY")){
            slang = context.getString(R.string.bm);
        }
        // The print mode is shown exactly as stored, with no mapping.
        sprint = sp_print_mode;
        if (sp_auto_print) {
            sautoprint = context.getString(R.string.yes);
        } else {
            sautoprint = context.getString(R.string.no);
        }
        // Titles are reloaded from resources on every call so they switch language after the
        // fragment updates the configuration.
        pcategory.setTitle(R.string.app_usage_style);
        lptheme.setTitle(R.string.theme);
        lptextsize.setTitle(R.string.text_size);
        lplang.setTitle(R.string.language);
        lpprint.setTitle(R.string.print);
        lpautoprint.setTitle(R.string.auto_print);
        lptheme.setSummary(stheme);
        lptextsize.setSummary(stextsize);
        lplang.setSummary(slang);
        lpprint.setSummary(sprint);
        lpautoprint.setSummary(sautoprint);
        // Writing the values back stores defaults that were not yet saved; commit writes
        // synchronously.
        editor.putString("theme", sp_theme);
        editor.putString("textsize", sp_textsize);
        editor.putString("lang", sp_lang);
        editor.putString("print_mode", sp_print_mode);
        editor.putBoolean("auto_print", sp_auto_print);
        editor.commit();
    }

    public static class AppUsageStyleFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity().setTitle(R.string.app_usage_style);
            addPreferencesFromResource(R.xml.app_usage_style);
            // These keys and widget types must match the XML resource, or the casts fail or the
            // fields stay null.
            pcategory = (PreferenceCategory) findPreference("category");
            lptheme = (ListPreference) findPreference("theme");
            lptextsize = (ListPreference) findPreference("textsize");
            lplang = (ListPreference) findPreference("lang");
            lpprint = (ListPreference) findPreference("print_mode");
            lpautoprint = (CheckBoxPreference) findPreference("auto_print");
            // Must come after the lookups above because show_preference dereferences every one of
            // those fields.
            show_preference(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listening only between onResume and onPause means changes are handled only while the
            // screen is visible.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // sp_lang still holds the value from the last show_preference, so a difference means
            // the language was just changed here.
            if (!sp.getString("lang", sp_lang).equals(sp_lang)) {
                // Codes map as "en" to en_US, "za" to za_CN and "ms-rMY" to ms_MY.
                Locale locale = new Locale("");
                if (sp.getString("lang", sp_lang).equals("en")) {
                    locale = new Locale("en", "US");
                } else if (sp.getString("lang", sp_lang).equals("za")) {
                    locale = new Locale("za", "CN");
                } else if(sp.getString("lang", sp_lang).equals("ms-rMY")){
                    locale = new Locale("ms", "MY");
                }
                // Setting the default locale and updating the resource configuration makes later
                // getString calls, including the title and show_preference's titles, use the new
                // language.
                Locale.setDefault(locale);
                final Configuration configuration = new Configuration();
                configuration.locale = locale;
                getActivity().getResources().updateConfiguration(configuration, getActivity().getResources().getDisplayMetrics());
                getActivity().setTitle(getString(R.string.app_usage_style));
            }
            // A new theme can only take effect in onCreate, so the activity is finished and
            // restarted with its own intent.
            if (!sp.getString("theme", sp_theme).equals(sp_theme)) {
                getActivity().finish();
                startActivity(getActivity().getIntent());
            }
            // Refreshes the summaries and resets the sp_* baselines that the comparisons above use
            // next time.
            show_preference(getActivity());
        }
    }

}
