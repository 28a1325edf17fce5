/*
 * Shows the splash layout, reads the saved "login" flag, and after a 1000 ms timer opens
 * MainActivity when it is true or LoginActivity when it is false, finishing itself either way.
 */
package com.fd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {
    private long splashDelay = 1000; //1 seconds
    static Boolean sp_login;
    SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read once at creation; defaults to false, so a missing flag leads to the login screen.
        sp_login = sp.getBoolean("login", false);

        // Runs on the Timer's background thread, not the UI thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(sp_login){
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }else {
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                }
            }
        };

        //Timer is used to schedule my task
        Timer timer = new Timer();
        timer.schedule(task, splashDelay);

    }
}
