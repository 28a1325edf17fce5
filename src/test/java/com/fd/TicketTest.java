/*
 * Drives the ticket screen shown after a 4D buy against the test server. It covers the ticket text
 * and SMS prompt, a rebet, a rebet the server refuses, editing back into the bet screen,
 * cancelling with its refund and hidden menu item, and handing the text on. Every test starts from
 * buy(), so each sees ticket id 1001 on page P1 with total 6.00, and later tickets count up from
 * there.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

/** The ticket screen (TicketActivity) after a 4D buy, and its menu. */
public class TicketTest extends AppTest {
    /** Logs in, types a 4D ticket with a phone line, taps Buy and returns the ticket screen. */
    TicketActivity buy() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        // A game line #12, the number 1234 with amounts 1 and 2, and a phone line last; the ticket
        // shows these as 1234 B1 S2 and C:0123456789, totalling 6.00.
        type(bet, "\n#12\n1234#1#2\n0123456789");
        menu(bet, R.id.buy);
        return next(bet, TicketActivity.class);
    }

    @Test
    public void showsTicketAndSmsPrompt() throws Exception {
        TicketActivity ticket = buy();
        // The date line accepts any two-digit day and month, so the check holds whatever day it
        // runs.
        assertTrue(text(ticket, R.id.tv_ticket), text(ticket, R.id.tv_ticket).matches(
                "ID 1001 P1\nD:\\d\\d/\\d\\d\n#12\n1234 B1 S2\nC:0123456789\nTotal 6.00\n"));
        // Because the bet ended with a phone number, the screen offers to text the ticket to it.
        assertEquals("Send text message to 0123456789?", dialogMessage());
    }

    @Test
    public void rebets() throws Exception {
        TicketActivity ticket = buy();
        menu(ticket, R.id.rebet);
        assertEquals("Rebet ticket #1?", dialogMessage());
        yes();
        // The rebet is a second stored ticket, ID 1002 on page P2.
        TicketActivity again = next(ticket, TicketActivity.class);
        assertTrue(text(again, R.id.tv_ticket).startsWith("ID 1002 P2\n"));
        // The balance starts at 5000, as the cancel test shows, so two 6.00 tickets leave 5000 - 6
        // - 6 = 4988.
        assertEquals(2, server.tickets.size());
        assertEquals(4988, server.accounts.get(UID).balance, 0.001);
    }

    @Test
    public void rebetWithoutTicketShowsError() throws Exception {
        TicketActivity ticket = buy();
        // From here the server answers the rebuy as if it had no such ticket; the alert shows the
        // npaq20 string followed by two newlines.
        server.rebuyWithoutTicket = true;
        menu(ticket, R.id.rebet);
        yes();
        assertEquals(ticket.getString(R.string.npaq20) + "\n\n", alert());
    }

    @Test
    public void editsBackIntoBet4D() throws Exception {
        TicketActivity ticket = buy();
        Bet4DActivity.uid = null; // as when the ticket screen was opened from the bet history
        menu(ticket, R.id.edit);
        Bet4DActivity edit = next(ticket, Bet4DActivity.class);
        // The edit screen gets the ticket's bet back, now headed by a D line, and buying it again
        // stores a second ticket.
        assertTrue(text(edit, R.id.tie_bet), text(edit, R.id.tie_bet).startsWith("D\n#12\n1234#1#2\n0123456789\n"));
        menu(edit, R.id.buy);
        next(edit, TicketActivity.class);
        assertEquals(2, server.tickets.size());
    }

    @Test
    public void cancels() throws Exception {
        TicketActivity ticket = buy();
        Toolbar toolbar = ticket.findViewById(R.id.toolbar);
        // The cancel item is present right after the buy; the end of the test checks that it is
        // gone once voidTkt is n.
        assertNotNull(toolbar.getMenu().findItem(R.id.cancel));
        menu(ticket, R.id.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        yes();
        // The cancel answer is awaited before asserting on the text, which then names the ticket
        // and its 6.00 amount.
        waitFor(() -> text(ticket, R.id.tv_ticket).startsWith("Successfully"));
        assertEquals("Successfully cancelled\n#1001 ($6.00)\n", text(ticket, R.id.tv_ticket));
        // The 6.00 refund brings the balance back to 5000.
        assertEquals(5000, server.accounts.get(UID).balance, 0.001);
        // With voidTkt set to n, rebuilding the menu must drop the cancel item; the check follows
        // settle().
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ticket).edit().putString("voidTkt", "n").commit();
        ticket.invalidateOptionsMenu();
        settle();
        assertNull(toolbar.getMenu().findItem(R.id.cancel));
    }

    @Test
    public void handsOnToPrintSmsAndChat() throws Exception {
        TicketActivity ticket = buy();
        String shown = text(ticket, R.id.tv_ticket);
        assertTrue(shown.startsWith("ID 1001 P1\n"));
        // The shown ticket text, starting with its ID line, is what Screens.assertHandsOn is given
        // to compare against.
        Screens.assertHandsOn(ticket, shown);
    }
}
