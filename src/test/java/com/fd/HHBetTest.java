/*
 * Tests the HH bet screen against the stub server. openBetHH waits until the centres have loaded,
 * which leaves "1\n" in the bet field; buyHH builds on it to buy a typed ticket 100% and return
 * its ticket screen. The tests check the running sums, the refused lines, and the last ticket id
 * and centre stored in preferences. They also check the HH balance that the server keeps apart
 * from the 4D one, contact insertion, the menu items, and server errors.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer.Ticket;

import java.util.Locale;

import org.junit.Test;

public class HHBetTest extends AppTest {
    /** Logs in, opens Hua Hui → HH Bet from the drawer and waits for its centres (hhdraw). */
    static BetHHActivity openBetHH() {
        BetHHActivity bet = openFromDrawer(R.string.bet_hh, BetHHActivity.class);
        // The field reads "1\n" only after the centres arrive, so no key is typed before then.
        waitFor(() -> text(bet, R.id.tie_bet).equals("1\n"));
        return bet;
    }

    /** Types an HH ticket on a fresh HH bet screen and buys it 100%; returns the ticket screen. */
    static TicketHHActivity buyHH(String keys) throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, keys);
        menu(bet, R.id.buy_100c);
        return next(bet, TicketHHActivity.class);
    }

    @Test
    public void typesAndChecksATicket() throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, "#12\n05#10\n");
        // Under #12 the 05#10 line gives a sum of 20.0.
        assertEquals("1\n#12\n05#10\n", text(bet, R.id.tie_bet));
        assertEquals("Sum: 20.0", text(bet, R.id.tv_sum));
        assertEquals("Row: 4", text(bet, R.id.tv_row));
        type(bet, "#12*2\n**05#1\n"); // game 2, one number with stars: covers all 36
        assertEquals("Sum: 56.0", text(bet, R.id.tv_sum));
        type(bet, "01*40#1");
        assertEquals("Sum: 0.0", text(bet, R.id.tv_sum));
        menu(bet, R.id.buy);
        assertEquals(" Line:6 40 > 36 Invalid Num", dialogMessage());
        assertTrue(server.tickets.isEmpty());
    }

    @Test
    public void buysAndBuys100() throws Exception {
        BetHHActivity bet = openBetHH();
        menu(bet, R.id.buy);
        assertEquals(" Invalid NPAQ Request", dialogMessage());
        menu(bet, R.id.last_buy_error);
        // Unlike the buy alert, last_buy_error shows the message without its leading space.
        assertEquals("Invalid NPAQ Request", dialogMessage());

        type(bet, "#12\n05#10\n07#5\n");
        menu(bet, R.id.buy_100c);
        TicketHHActivity ticket = next(bet, TicketHHActivity.class);
        Ticket sold = server.tickets.get(0);
        assertTrue(sold.hh);
        assertEquals(30, sold.amount, 0);
        // The 30.00 ticket is taken from the 2000 HH balance, leaving 1970.
        assertEquals(1970, server.accounts.get(UID).hhBalance, 0);
        assertTrue(text(ticket, R.id.tv_ticket).startsWith("ID " + sold.id + " P1\nD:"));
        assertTrue(text(ticket, R.id.tv_ticket).contains("\n#12 KL\n05 10.00\n07 5.00\nTotal 30.00"));
        assertEquals(sold.id, PreferenceManager.getDefaultSharedPreferences(bet).getString("hh_last_ticket_id", ""));
        // The centre of the last ticket is stored as well, here "1".
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(bet).getString("hh_last_center", ""));

        menu(bet, R.id.buy);
        next(bet, TicketHHActivity.class);
        // A plain buy of the text still on screen sells a second ticket on page 2 and takes
        // another 30.
        assertEquals(2, server.tickets.get(1).page);
        assertEquals(1940, server.accounts.get(UID).hhBalance, 0);
    }

    @Test
    public void menuAndContact() throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, "#1\n05#10\n");
        // A long press on the bet field starts a contact pick, and the number is added as its own
        // line.
        assertTrue(bet.findViewById(R.id.tie_bet).performLongClick());
        Intent pick = shadowOf(bet).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        pickContact(bet, pick, "0123456789");
        assertEquals("1\n#1\n05#10\n0123456789", text(bet, R.id.tie_bet));

        menu(bet, R.id.buy_100c);
        next(bet, TicketHHActivity.class);
        menu(bet, R.id.check_balance);
        // The 10.00 ticket leaves 1990 of the 2000 HH balance.
        assertEquals("MYR 1990.00\n", dialogMessage());
        menu(bet, R.id.last_ticket);
        TicketHHActivity last = next(bet, TicketHHActivity.class);
        assertTrue(text(last, R.id.tv_ticket).contains("05 10.00\nC:0123456789\nTotal 10.00"));
        menu(bet, R.id.clear_screen);
        assertEquals("1\n", text(bet, R.id.tie_bet));
        menu(bet, R.id.switch_4d);
        Bet4DActivity bet4d = next(bet, Bet4DActivity.class);
        menu(bet4d, R.id.check_balance); // as the user logged in
        // The 4D balance is untouched at 5000 by the HH buy.
        assertEquals("MYR 5000.00\n", dialogMessage());
        assertBackToMenu(bet);
    }

    @Test
    public void showsServerErrorOnBuy() throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, "#1\n05#10\n");
        assertBuysShowServerError(bet);
    }

    @Test
    public void typesOnCopiedTicketInCommaLocale() throws Exception {
        BetHHActivity.copy = "1\n#1\n05#10"; // no last line break
        Locale locale = Locale.getDefault();
        try {
            BetHHActivity bet = openFromDrawer(R.string.bet_hh, BetHHActivity.class);
            // The copied text is shown once the centres have loaded, with the missing final break
            // added.
            waitFor(() -> text(bet, R.id.tie_bet).equals("1\n#1\n05#10\n"));
            // The comma locale is set only after the screen has opened, so it affects just the
            // typing and the sum; 07#1*5 gives 11.5.
            Locale.setDefault(Locale.GERMANY);
            type(bet, "07#1*5");
            assertEquals("Sum: 11.5", text(bet, R.id.tv_sum));
        } finally {
            Locale.setDefault(locale);
            BetHHActivity.copy = ""; // it outlives a test
        }
    }
}
