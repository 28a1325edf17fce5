/*
 * Buys one ticket on the first draw date's top number, then opens each report entry in the drawer
 * and checks its text after View. Every report shows the date, its own lines, then the same total
 * line, and settle downline first needs the user picked from a list. Last, an HH report is opened
 * with no HH ticket, and its date and report must stay empty.
 */
package com.fd;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.fd.stub.OperatorServer;
import com.fd.stub.Reports;

import org.junit.Test;

public class ReportTest extends AppTest {
    /** Each report entry of the drawer shows the stand-in's report of the stored ticket against its results. */
    @Test
    public void reportsEachEntryFromTheTicketsAndResults() throws Exception {
        String date = OperatorServer.drawDates().get(0);
        // top is the first number drawn for company 1 on that date, so the ticket bought on it
        // wins.
        String top = Reports.draw(date, "1").get(0);
        MainActivity main = login();
        Screens.buy("buy", "D\n#1\n" + top + "#1#1");
        String day = Screens.dayMonthYear(date) + "\n";
        // Sales 2.00; the two 1st-prize wins of 2500.00 and 3500.00 make 6000.00, and 2.00 -
        // 6000.00 gives the -5998.00 paid upline.
        Object[][] entries = {{R.string.win_summary, "Tickets 1\nSales 2.00\nWin 6000.00\n"},
                {R.string.win_summary1, "#1001 sales 2.00 win 6000.00\n"},
                {R.string.win_detail, "#1001 1 " + top + " B1 1st 2500.00\n#1001 1 " + top + " S1 1st 3500.00\n"},
                {R.string.settle_upline, "Sales 2.00\nWin 6000.00\nPay upline -5998.00\n"},
                {R.string.settle_downline, "AGENT1 sales 2.00 win 6000.00 nett -5998.00\n"}};
        TextView report = null;
        for (Object[] entry : entries) {
            openDrawerItem(main, (Integer) entry[0]);
            TextView shown = main.findViewById(R.id.tv_report);
            TextView dates = main.findViewById(R.id.et_draw_date);
            waitFor(() -> dates.length() > 0);
            assertEquals(date, dates.getText().toString());
            // Only settle downline needs a user; position 1 of its list is the logged-in user.
            if (entry[0].equals(R.string.settle_downline)) {
                main.findViewById(R.id.et_user).performClick();
                Screens.tapItem(((AlertDialog) latestDialog()).getListView(), 1);
                assertEquals(UID, text(main, R.id.et_user));
            }
            main.findViewById(R.id.bt_view).performClick();
            waitFor(() -> shown.length() > 0);
            assertEquals(day + entry[1] + "Total sales 2.00 win 6000.00", shown.getText().toString());
            report = shown;
        }
        // Only the last report's text is checked for handing on.
        Screens.assertHandsOn(main, report.getText().toString());

        // No HH ticket, so the HH report offers no date and View does nothing.
        openDrawerItem(main, R.string.win_summary_hh);
        waitFor(() -> !latestDialog().isShowing());
        main.findViewById(R.id.bt_view).performClick();
        settle();
        assertEquals("", text(main, R.id.et_draw_date));
        assertEquals("", text(main, R.id.tv_report));
    }
}
