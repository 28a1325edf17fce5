/*
 * Tests the 4D text bet screen against the stub server, from typed keys through to bought tickets
 * and server errors. Each test opens a fresh screen from the drawer, whose bet field starts as
 * "D\n". The tests check the text the keys produce, the row, sum and net counters, the menu
 * actions, and how a copied ticket and a comma-decimal locale are handled.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import org.junit.Test;

/** The 4D text bet screen (Bet4DActivity), typed with its own keyboard. */
public class BetTextTest extends AppTest {

    @Test
    public void typesAndChecksTicket() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        assertEquals("D\n", text(bet, R.id.tie_bet));
        assertEquals("Row: 2", text(bet, R.id.tv_row));
        // In these keys "<" deletes the character before it, so "59<678" leaves 5678; that line,
        // ended with a break, takes the #1#2 amounts of the line above.
        type(bet, "\n#12\n1234#1#2\n59<678\n");
        assertEquals("D\n#12\n1234#1#2\n5678#1#2\n", text(bet, R.id.tie_bet));
        assertEquals("Row: 5", text(bet, R.id.tv_row));
        // The two lines of 1#2 under #12 give a sum of 12.0, and net matches it.
        assertEquals("Sum: 12.0", text(bet, R.id.tv_sum));
        assertEquals("Net: 12.0", text(bet, R.id.tv_net));
        // A bare "#" ended by a break is completed to the previous "#12" line, and the *123#2 line
        // raises the sum from 12.0 to 36.0.
        type(bet, "#\n*123#2");
        assertEquals("D\n#12\n1234#1#2\n5678#1#2\n#12\n*123#2\n", text(bet, R.id.tie_bet));
        assertEquals("Sum: 36.0", text(bet, R.id.tv_sum));
    }

    @Test
    public void sums2DAmounts() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#12\n12#5#3");
        // A two-digit number line is summed as well: 12#5#3 under #12 gives 16.0.
        assertEquals("Sum: 16.0", text(bet, R.id.tv_sum));
    }

    @Test
    public void buysAndBuys100() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#1\n1234#1#2");
        menu(bet, R.id.buy);
        TicketActivity ticket = next(bet, TicketActivity.class);
        assertTrue(text(ticket, R.id.tv_ticket), text(ticket, R.id.tv_ticket).contains("#1\n1234 B1 S2\nTotal 3.00"));
        // The "%" key buys at once, opening a second ticket screen for ticket 1002 on page 2.
        type(bet, "%");
        TicketActivity ticket100 = next(bet, TicketActivity.class);
        assertTrue(text(ticket100, R.id.tv_ticket).startsWith("ID 1002 P2"));
        // The last bought id goes into the default preferences under last_ticket_id; the
        // last_ticket menu reopens that same ticket.
        assertEquals("1002", PreferenceManager.getDefaultSharedPreferences(bet).getString("last_ticket_id", ""));
        // Two tickets of 3.00 each leave 4994 of the 5000 balance.
        assertEquals(4994, server.accounts.get(UID).balance, 0.001);
        menu(bet, R.id.last_ticket);
        assertEquals(text(ticket100, R.id.tv_ticket), text(next(bet, TicketActivity.class), R.id.tv_ticket));
    }

    @Test
    public void refusesInvalidTicketAndShowsServerError() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        menu(bet, R.id.buy);
        // The untouched "D\n" ticket is refused with the server's message, which keeps its leading
        // space, and nothing is sold.
        assertEquals(" Invalid NPAQ Request", alert());
        assertTrue(server.tickets.isEmpty());
        latestDialog().dismiss();
        type(bet, "\n#1\n1234#6000");
        menu(bet, R.id.buy);
        // An amount of 6000 is over the MYR 5000.00 balance, so the server refuses it for credit.
        assertEquals("Insufficient credit.\n\n", alert());
        latestDialog().dismiss();
        // last_buy_error shows the last refusal again as a dialog.
        menu(bet, R.id.last_buy_error);
        assertEquals("Insufficient credit.\n\n", dialogMessage());
        type(bet, "\n12345678#1");
        menu(bet, R.id.buy);
        // The eight-digit number is refused with its line number and the number itself.
        assertEquals(" Line:4 12345678 Invalid bet option", alert());
        assertTrue(server.tickets.isEmpty());
    }

    @Test
    public void menuBalanceClearHHAndBack() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        menu(bet, R.id.check_balance);
        assertEquals("MYR 5000.00\n", alert());
        type(bet, "\n#1");
        menu(bet, R.id.clear_screen);
        assertEquals("D\n", text(bet, R.id.tie_bet));
        assertSwitchesToHh(bet);
        assertBackToMenu(bet);
    }

    @Test
    public void insertsContactNumber() throws Exception {
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#1\n1234#1\n");
        // A long press on the bet field starts a contact pick for a result; the picked number is
        // added as its own line with no break after it.
        bet.findViewById(R.id.tie_bet).performLongClick();
        Intent pick = shadowOf(bet).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.getType());
        pickContact(bet, pick, "0123456789");
        assertEquals("D\n#1\n1234#1\n0123456789", text(bet, R.id.tie_bet));
    }

    @Test
    public void typesOnCopiedTicketInCommaLocale() throws Exception {
        // copy is a static field the screen reads when it opens, and the missing final break is
        // added to it.
        Bet4DActivity.copy = "D\n#1\n1234#1"; // no last line break
        Bet4DActivity bet = openFromDrawer(R.string.bet_4d, Bet4DActivity.class);
        assertEquals("D\n#1\n1234#1\n", text(bet, R.id.tie_bet));
        Locale locale = Locale.getDefault();
        // The locale default is JVM-wide, so it is put back in finally; the sum still shows "2.5"
        // with a point under the German comma locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            type(bet, "5678#1*5");
            assertEquals("Sum: 2.5", text(bet, R.id.tv_sum));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
