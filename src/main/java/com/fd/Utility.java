/*
 * Holds stateless helpers that the activities call: hiding the soft keyboard, checking whether a
 * package is installed, mapping one-letter preference shortcuts to style ids, and clearing the
 * "login" preference flag.
 */
package com.fd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utility {

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that exception is turned into false.
     */
    static public boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "L" and any unknown shortcut both give the light theme, and only "D" gives the dark one.
     * ThemeToolbar follows the same rule.
     */
    public static int Theme(String shortcut) {
        if (shortcut.equals("L")) return R.style.AppTheme;
        else if (shortcut.equals("D")) return R.style.AppThemeDark;
        return R.style.AppTheme;
    }

    public static int ThemeToolbar(String shortcut) {
        if (shortcut.equals("L")) return R.style.AppTheme_Toolbar;
        else if (shortcut.equals("D")) return R.style.AppThemeDark_Toolbar;
        return R.style.AppTheme_Toolbar;
    }

    /**
     * Any shortcut other than "S", "M" or "L" falls back to the medium style.
     */
    public static int TextSize(String shortcut) {
        if (shortcut.equals("S")) return android.R.style.TextAppearance_Small;
        else if (shortcut.equals("M")) return android.R.style.TextAppearance_Medium;
        else if (shortcut.equals("L")) return android.R.style.TextAppearance_Large;
        return android.R.style.TextAppearance_Medium;
    }

    /**
     * apply() writes asynchronously, but the in-memory preferences show "login" as false right
     * away.
     */
    public static void logout(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("login", false);
        edit.apply();
    }

}
