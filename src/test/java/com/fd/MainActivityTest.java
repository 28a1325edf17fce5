/*
 * Checks what the main screen offers after login: the draw dates and company codes stored from the
 * server, every drawer entry and where it leads, the about dialog, and the exit entry. Drawer
 * entries are driven from tables of label resource and expected target. Activity entries are read
 * from the next started intent, and fragment entries from the fragment in the container plus, for
 * reports, its "rpt" argument. Exit is caught with a SecurityManager that turns System.exit into
 * an exception, so the test can check the logout and the process kill afterwards.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Process;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTest {
    @Test
    public void drawerOpensEveryScreen() {
        MainActivity main = login();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // draw_date1 holds the server's draw dates joined by tabs; draw_code and draw_code1 hold
        // the company numbers and their letters in the same order.
        assertEquals(String.join("\t", server.drawDates()), sp.getString("draw_date1", ""));
        assertEquals("1\t2\t3", sp.getString("draw_code", ""));
        assertEquals("M\tP\tT", sp.getString("draw_code1", ""));

        // Each row pairs a drawer label with the activity it must start; class names are compared
        // because the started intent holds only a component.
        Object[][] activities = {{R.string.bet_4d, Bet4DActivity.class}, {R.string.bet_5d, Bet5DActivity.class},
                {R.string.bet_6d, Bet6DActivity.class}, {R.string.bet_form, NewBet4DActivity.class},
                {R.string.bet_hh, BetHHActivity.class}, {R.string.app_usage_style, AppUsageStyleActivity.class},
                {R.string.bluetooth_printer, BluetoothPrinterActivity.class}};
        for (Object[] item : activities) {
            openDrawerItem(main, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Each row is label, fragment class, and the expected rpt argument or null. FragmentReport
        // and FragmentReportHH each serve five entries, told apart only by rpt: wins, wins1, win,
        // sum and dln.
        Object[][] fragments = {{R.string.draw_result, FragmentResult.class, null},
                {R.string.bet_history, FragmentBetHistory.class, null},
                {R.string.change_password, FragmentChangePassword.class, null},
                {R.string.total_ticket, FragmentTotalTicket.class, null}, {R.string.draw_days, FragmentDrawDays.class, null},
                {R.string.input_format, FragmentInputFormat.class, null}, {R.string.win_summary, FragmentReport.class, "wins"},
                {R.string.win_summary1, FragmentReport.class, "wins1"}, {R.string.win_detail, FragmentReport.class, "win"},
                {R.string.settle_upline, FragmentReport.class, "sum"}, {R.string.settle_downline, FragmentReport.class, "dln"},
                {R.string.bet_history_hh, FragmentBetHistoryHH.class, null},
                {R.string.draw_days_hh, FragmentDrawDaysHH.class, null},
                {R.string.total_ticket_hh, FragmentTotalTicketHH.class, null},
                {R.string.win_summary_hh, FragmentReportHH.class, "wins"},
                {R.string.win_summary1_hh, FragmentReportHH.class, "wins1"},
                {R.string.win_detail_hh, FragmentReportHH.class, "win"},
                {R.string.settle_upline_hh, FragmentReportHH.class, "sum"},
                {R.string.settle_downline_hh, FragmentReportHH.class, "dln"},
                {R.string.question_hh, FragmentQuestionAnswerHH.class, null}};
        for (Object[] item : fragments) {
            openDrawerItem(main, (Integer) item[0]);
            // The container is read again after each click, so each entry must replace what the
            // previous one showed there.
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(item[1], shown.getClass());
            if (item[2] != null) {
                assertEquals(item[2], shown.getArguments().getString("rpt"));
            }
        }
    }

    @Test
    public void aboutShowsVersionAndPrinter() {
        // commit writes synchronously, so the printer values are stored before login builds the
        // screens that read them.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("PRINTER_Name", "BTP-58").putString("PRINTER_MAC_ID", "00:11:22:33:44:55").commit();
        MainActivity main = login();
        openDrawerItem(main, R.string.about);
        String about = dialogMessage();
        // The about text starts with the app name and version lines and puts the printer name and
        // MAC on a line of their own.
        assertTrue(about, about.startsWith("fd\nVersion 1.4\n"));
        assertTrue(about, about.contains("\nPrinter: BTP-58 00:11:22:33:44:55\n"));
    }

    @Test
    public void exitLogsOut() {
        MainActivity main = login();
        SecurityManager before = System.getSecurityManager();
        // Both checkPermission overloads allow everything, so only exit is blocked, and the
        // exception carries the exit status out of the click.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            openDrawerItem(main, R.string.exit);
            // Reached only if the exit entry returns without calling System.exit.
            fail("Exit did not exit");
        } catch (SecurityException e) {
            assertEquals("exit -1", e.getMessage());
        } finally {
            // Restored in finally so that later tests in the same JVM run without the exit hook.
            System.setSecurityManager(before);
        }
        // The login flag is cleared before exit, and the process is also killed, as ShadowProcess
        // records.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("login", true));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
