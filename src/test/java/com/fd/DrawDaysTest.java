package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class DrawDaysTest extends AppTest {
    /** Draw days from the draw prefs that login stored: dates, companies, open marks and closing times. */
    @Test
    public void showsStoredDrawDaysAndHandsThemOn() {
        MainActivity main = login();
        openDrawerItem(main, R.string.draw_days);
        LinearLayout days = main.findViewById(R.id.ll_draw_days);
        // Two head rows: the draw date label with M P T, then the codes 1 2 3.
        List<String> expected = new ArrayList<>(List.of(main.getString(R.string.draw_date) + " M P T", " 1 2 3"));
        StringBuilder text = new StringBuilder();
        for (String d : OperatorServer.drawDates()) {
            String date = Screens.yearMonthDay(d);
            expected.add(date + " o o o");
            // The handed-on text lists each date with M P T, one line per date.
            text.append(date).append(" M P T\n");
        }
        assertEquals(expected, Screens.rows((TableLayout) days.getChildAt(0)));
        LinearLayout closing = main.findViewById(R.id.ll_closing_time);
        assertEquals(List.of(main.getString(R.string.closing_time), "M 19:00", "P 19:00", "T 19:30"),
                Screens.rows((TableLayout) closing.getChildAt(0)));
        // Checks the text can still be handed on from a view made again.
        remakeView(main);
        Screens.assertHandsOn(main, text.toString());
    }

    /** With no stored draw prefs the screen asks op draw, stores its answer and builds the tables from it. */
    @Test
    public void loadsDrawDaysWhenNoneAreStored() {
        MainActivity main = login();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // With draw_code gone, the screen has no stored draw days and must load them.
        sp.edit().remove("draw_code").apply();
        openDrawerItem(main, R.string.draw_days);
        LinearLayout days = main.findViewById(R.id.ll_draw_days);
        waitFor(() -> days.getChildCount() == 1);
        // The codes are stored tab-separated.
        assertEquals("1\t2\t3", sp.getString("draw_code", ""));
        // Two head rows plus one row per draw date.
        assertEquals(2 + OperatorServer.drawDates().size(), ((TableLayout) days.getChildAt(0)).getChildCount());
    }

    /** With no draw coming, op draw lists no dates: the table has its heads and no date rows. */
    @Test
    public void showsNoDateRowsWhenNoDrawIsComing() {
        MainActivity main = login();
        server.noDraws = true;
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("draw_code").apply();
        openDrawerItem(main, R.string.draw_days);
        LinearLayout days = main.findViewById(R.id.ll_draw_days);
        waitFor(() -> days.getChildCount() == 1);
        assertEquals(List.of(main.getString(R.string.draw_date) + " M P T", " 1 2 3"),
                Screens.rows((TableLayout) days.getChildAt(0)));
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
        // Each centre has a "code = name" row, the column heads, then one row per game.
        assertEquals(List.of("1 = KL", sub, "#1 13:00 30 1000", "#2 19:00 30 1000", "2 = PG", sub, "#1 19:30 30 1000"),
                Screens.rows((TableLayout) games.getChildAt(0)));
        remakeView(main);
        // In the handed-on text there are no spaces around "=", and each centre ends with two
        // blank lines.
        Screens.assertHandsOn(main, "1=KL\n#1 13:00 30 1000\n#2 19:00 30 1000\n\n\n2=PG\n#1 19:30 30 1000\n\n\n");
    }

    /**
     * A screen left while its load runs (as turning the device does) takes its progress dialog with it, and the late
     * answer is dropped: here the server turns each request away (rid 3), as the password was changed elsewhere.
     */
    @Test
    public void screensLeftWhileLoadingCloseTheirDialogAndDropTheAnswer() throws Exception {
        MainActivity main = login();
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("draw_code").apply(); // draw days then load
        // The new server password makes every request here fail.
        server.accounts.get(UID).pwd = "5678";
        Fragment[] screens = {new FragmentDrawDays(), new FragmentDrawDaysHH(), new FragmentTotalTicket(),
                new FragmentTotalTicketHH(), new FragmentReport(), new FragmentReportHH(), new FragmentQuestionAnswerHH(),
                new FragmentResult(), new FragmentChangePassword()};
        for (Fragment screen : screens) {
            Bundle args = new Bundle();
            args.putString("uid", UID);
            args.putString("pwd", PWD);
            args.putString("rpt", "wins");
            screen.setArguments(args);
            show(main, screen);
            if (screen instanceof FragmentChangePassword) {
                // This screen sends its request only when Change is tapped, so the dialog appears
                // only then.
                type(main, R.id.et_new_password, "9012");
                main.findViewById(R.id.bt_change).performClick();
            }
            Dialog loading = latestDialog();
            CountDownLatch answered = new CountDownLatch(1);
            // As in the history test, this countdown waits behind the request on the serial
            // executor.
            AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
            answered.await();
            // Replacing the screen is how it is left.
            show(main, new FragmentInputFormat());
            assertFalse(loading.isShowing());
            // Ends the dropped answer's work before the next screen, so that latestDialog then
            // gives that screen's dialog.
            finishTasks();
        }
    }

    /** Shows this screen in the main menu, as its drawer item does. */
    private static void show(MainActivity main, Fragment screen) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen, "fd2").commitNow();
    }

    /** Takes the screen's view down and makes it again, as coming back to it from the back stack does. */
    private static void remakeView(MainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment screen = fm.findFragmentByTag("fd2");
        // Detach and attach each commit at once. The fragment stays, but its view is destroyed and
        // made again.
        fm.beginTransaction().detach(screen).commitNow();
        fm.beginTransaction().attach(screen).commitNow();
        settle();
    }
}
