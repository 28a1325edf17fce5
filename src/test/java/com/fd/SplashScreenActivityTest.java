/*
 * Checks which screen the splash screen hands on to: LoginActivity with no saved login, and
 * MainActivity when the default preferences hold login=true. The splash starts the next screen
 * some time after setup, so nextScreen polls for it rather than reading it at once.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Polls every 100 ms for at most 50 tries, about five seconds. If nothing starts, next stays
     * null and the call below throws NullPointerException, which fails the test.
     */
    private String nextScreen() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next.getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutSavedLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void opensMainWhenLoggedIn() throws Exception {
        // commit writes synchronously, so the flag is stored before the splash is built and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("login", true).commit();
        assertEquals(MainActivity.class.getName(), nextScreen());
    }
}
