package com.fd;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void logsInAndLoadsDrawDays() {
        MainActivity main = login();
        assertEquals("d", PreferenceManager.getDefaultSharedPreferences(main).getString("syntax", ""));
        assertEquals(server.drawDates().get(0), PreferenceManager.getDefaultSharedPreferences(main).getString("draw_date1", "").split("\t")[0]);
    }
}
