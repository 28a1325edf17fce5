package com.fd;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer;

import java.util.List;

import org.junit.Test;

public class TotalTicketTest extends AppTest {
    /** Total tickets (op report, rname tkt) totals the account's 4D tickets per draw date; the HH one its HH tickets. */
    @Test
    public void totalsTheStoredTicketsAndHandsThemOn() throws Exception {
        MainActivity main = login();
        Screens.buy("buy", "D\n#12\n1234#1");
        Screens.buy("buy", "D2\n#1\n5678#1#1");
        openDrawerItem(main, R.string.total_ticket);
        TextView total = main.findViewById(R.id.tv_total_ticket);
        waitFor(() -> total.length() > 0);
        List<String> dates = OperatorServer.drawDates();
        // Each ticket counts once in the total line: 2 tickets, although the date lines add up to
        // 3. The amounts still add up: 4.00 + 2.00 = 6.00.
        assertEquals(Screens.dayMonthYear(dates.get(0)) + ": 2 tickets 4.00\n" + Screens.dayMonthYear(dates.get(1))
                + ": 1 tickets 2.00\nTotal: 2 tickets 6.00", total.getText().toString());
        Screens.assertHandsOn(main, total.getText().toString());

        openDrawerItem(main, R.string.total_ticket_hh);
        TextView totalHH = main.findViewById(R.id.tv_total_ticket_hh);
        waitFor(() -> totalHH.length() > 0);
        // No HH ticket was bought, so the HH total is zero.
        assertEquals("Total: 0 tickets 0.00", totalHH.getText().toString());
    }

    /** With no server list stored, the request answers SERVER-INVALID: both totals show an error and no total. */
    @Test
    public void totalsWithoutServersShowAnError() {
        MainActivity main = login();
        // An empty list under "dns" leaves the request no server to go to.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("dns", "[]").apply();
        openDrawerItem(main, R.string.total_ticket);
        // The error alert has an empty message, and the total field stays empty.
        assertEquals("", alert());
        assertEquals("", text(main, R.id.tv_total_ticket));
        // Closes the alert before the HH total is opened.
        yes();
        openDrawerItem(main, R.string.total_ticket_hh);
        assertEquals("", alert());
        assertEquals("", text(main, R.id.tv_total_ticket_hh));
    }
}
