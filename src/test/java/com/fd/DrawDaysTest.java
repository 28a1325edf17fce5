package com.fd;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DrawDaysTest extends AppTest {
    /** Draw days from the draw prefs that login stored: dates, companies, open marks and closing times. */
    @Test
    public void showsStoredDrawDaysAndHandsThemOn() {
        MainActivity main = login();
        openDrawerItem(main, R.string.draw_days);
        LinearLayout days = main.findViewById(R.id.ll_draw_days);
        List<String> expected = new ArrayList<>(List.of(main.getString(R.string.draw_date) + " M P T", " 1 2 3"));
        StringBuilder text = new StringBuilder();
        for (String d : OperatorServer.drawDates()) {
            String date = Screens.yearMonthDay(d);
            expected.add(date + " o o o");
            text.append(date).append(" M P T\n");
        }
        assertEquals(expected, Screens.rows((TableLayout) days.getChildAt(0)));
        LinearLayout closing = main.findViewById(R.id.ll_closing_time);
        assertEquals(List.of(main.getString(R.string.closing_time), "M 19:00", "P 19:00", "T 19:30"),
                Screens.rows((TableLayout) closing.getChildAt(0)));
        Screens.assertHandsOn(main, text.toString());
    }

    /** With no stored draw prefs the screen asks op draw, stores its answer and builds the tables from it. */
    @Test
    public void loadsDrawDaysWhenNoneAreStored() {
        MainActivity main = login();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        sp.edit().remove("draw_code").apply();
        openDrawerItem(main, R.string.draw_days);
        LinearLayout days = main.findViewById(R.id.ll_draw_days);
        waitFor(() -> days.getChildCount() == 1);
        assertEquals("1\t2\t3", sp.getString("draw_code", ""));
        assertEquals(2 + OperatorServer.drawDates().size(), ((TableLayout) days.getChildAt(0)).getChildCount());
    }

    /** HH draw days (op hhdraw): each centre with its games; WeChat hands the text on like the other items. */
    @Test
    public void showsHHCentresAndGamesAndHandsThemOn() {
        MainActivity main = login();
        openDrawerItem(main, R.string.draw_days_hh);
        LinearLayout games = main.findViewById(R.id.ll_center_game);
        waitFor(() -> games.getChildCount() == 1);
        String sub = main.getString(R.string.seq) + " " + main.getString(R.string.time) + " "
                + main.getString(R.string.payout) + " " + main.getString(R.string.prize);
        assertEquals(List.of("1 = KL", sub, "#1 13:00 30 1000", "#2 19:00 30 1000", "2 = PG", sub, "#1 19:30 30 1000"),
                Screens.rows((TableLayout) games.getChildAt(0)));
        Screens.assertHandsOn(main, "1=KL\n#1 13:00 30 1000\n#2 19:00 30 1000\n\n\n2=PG\n#1 19:30 30 1000\n\n\n");
    }
}
