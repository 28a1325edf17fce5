/*
 * Runs the 5D and 6D text bet screens through the same flows, with each test looping over digits 5
 * and then 6 so both screens see identical steps. Both iterations share one login, one main menu
 * and one server, so tickets and balance changes from the 5D pass are still present during the 6D
 * pass. The assertions cover the screen's text (line breaks, sums, row counts), the dialogs each
 * buy produces, and the server's stored tickets.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import org.junit.Test;

/** The 5D and 6D text bet screens (Bet5DActivity, Bet6DActivity): the 4D screen's flows for longer numbers. */
public class Bet5D6DTest extends AppTest {
    /**
     * Set by the first open() in a test and reused afterwards, so both screens are reached from
     * one login.
     */
    MainActivity main;

    /** Opens the 5D screen (digits 5) or the 6D screen (digits 6) from the drawer. */
    Activity open(int digits) {
        if (main == null) {
            main = login();
        }
        // Each call starts a new screen from the same menu; next() takes the activity that this
        // tap started.
        openDrawerItem(main, digits == 5 ? R.string.bet_5d : R.string.bet_6d);
        return next(main, screen(digits));
    }

    static Class<? extends Activity> screen(int digits) {
        return digits == 5 ? Bet5DActivity.class : Bet6DActivity.class;
    }

    /**
     * Gives "12345" for 5 and "123456" for 6; a value above 6 would make substring throw.
     */
    static String number(int digits) {
        return "123456".substring(0, digits);
    }

    @Test
    public void typesAndChecksTicket() throws Exception {
        for (int digits = 5; digits <= 6; digits++) {
            Activity bet = open(digits);
            assertEquals("D\n", text(bet, R.id.tie_bet));
            // '<' deletes the 8, so on the 5D screen the second number is typed as 97345, with no
            // amount of its own.
            type(bet, "\n#12\n" + number(digits) + "#2\n98<7" + number(digits).substring(2) + "\n");
            String second = "97" + number(digits).substring(2);
            // The expected text shows that the second number receives the first row's #2 when
            // Enter ends it without an amount.
            assertEquals("D\n#12\n" + number(digits) + "#2\n" + second + "#2\n", text(bet, R.id.tie_bet));
            assertEquals("Row: 5", text(bet, R.id.tv_row));
            // Two companies (#12) times two rows of 2 gives 8.0.
            assertEquals("Sum: 8.0", text(bet, R.id.tv_sum));
            type(bet, "1234#1\n");
            assertEquals("Sum: 0.0", text(bet, R.id.tv_sum));
            menu(bet, R.id.buy);
            assertEquals(" Line:5 1234 Invalid Num", alert());
            latestDialog().dismiss();
        }
        // No buy in either loop was accepted, so the server holds no ticket.
        assertTrue(server.tickets.isEmpty());
    }

    @Test
    public void buysAndBuys100() throws Exception {
        for (int digits = 5; digits <= 6; digits++) {
            Activity bet = open(digits);
            menu(bet, R.id.buy);
            assertEquals(" Invalid NPAQ Request", alert());
            latestDialog().dismiss();
            // On the 6D pass the 5D ticket from the first pass is still stored, so the expected
            // count is 1 there; the empty buy adds nothing.
            assertEquals(digits - 5, server.tickets.size()); // nothing sent
            type(bet, "\n#1\n" + number(digits) + "#2\n");
            // Buy runs on 5D and the '%' key (Buy 100%) runs on 6D, so both buy paths are covered.
            if (digits == 5) {
                menu(bet, R.id.buy);
            } else {
                type(bet, "%");
            }
            TicketActivity ticket = next(bet, TicketActivity.class);
            assertTrue(text(ticket, R.id.tv_ticket), text(ticket, R.id.tv_ticket).contains(
                    "\n#1\n" + number(digits) + (digits == 5 ? " G2" : " H2") + "\nTotal 2.00\n"));
            assertEquals(String.valueOf(digits), server.tickets.get(digits - 5).betmode);
        }
        // Two accepted tickets, each one company at 2, take 5000 down to 4996.
        assertEquals(4996, server.accounts.get(UID).balance, 0.001);
    }

    @Test
    public void menuAndContact() throws Exception {
        for (int digits = 5; digits <= 6; digits++) {
            Activity bet = open(digits);
            menu(bet, R.id.check_balance);
            assertEquals("MYR 5000.00\n", alert());
            latestDialog().dismiss();
            // An amount of 9000 is above the 5000 balance, so the buy is refused.
            type(bet, "\n#1\n" + number(digits) + "#9000\n");
            menu(bet, R.id.buy);
            assertEquals("Insufficient credit.\n\n", alert());
            latestDialog().dismiss();
            menu(bet, R.id.last_buy_error);
            assertEquals("Insufficient credit.\n\n", alert());
            bet.findViewById(R.id.tie_bet).performLongClick();
            Intent pick = shadowOf(bet).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            pickContact(bet, pick, "0123456789");
            shadowOf(bet).clearNextStartedActivities(); // the contacts app has answered
            // The picked number is appended after the last line with no line break of its own.
            assertEquals("D\n#1\n" + number(digits) + "#9000\n0123456789", text(bet, R.id.tie_bet));
            menu(bet, R.id.clear_screen);
            assertEquals("D\n", text(bet, R.id.tie_bet));
            // The last ticket is written straight into preferences; the assertion shows "<br/>"
            // displayed as a line break.
            PreferenceManager.getDefaultSharedPreferences(bet).edit().putString("last_ticket_id", "1001")
                    .putString("last_ticket", "ID 1001<br/>").commit();
            menu(bet, R.id.last_ticket);
            assertEquals("ID 1001\n", text(next(bet, TicketActivity.class), R.id.tv_ticket));
            // The HH switch is checked first, because assertBackToMenu finishes the screen.
            assertSwitchesToHh(bet);
            assertBackToMenu(bet);
        }
    }

    @Test
    public void editsBackIntoSameScreen() throws Exception {
        for (int digits = 5; digits <= 6; digits++) {
            Activity bet = open(digits);
            type(bet, "\n#1\n" + number(digits) + "#2\n");
            menu(bet, R.id.buy);
            TicketActivity ticket = next(bet, TicketActivity.class);
            menu(ticket, R.id.edit);
            // Edit on the ticket reopens the same kind of screen the ticket came from.
            Activity edit = next(ticket, screen(digits));
            assertTrue(text(edit, R.id.tie_bet), text(edit, R.id.tie_bet).startsWith("D\n#1\n" + number(digits) + "#2\n"));
            assertEquals("Sum: 2.0", text(edit, R.id.tv_sum));
        }
    }

    @Test
    public void showsServerErrorOnBuy() throws Exception {
        for (int digits = 5; digits <= 6; digits++) {
            Activity bet = open(digits);
            type(bet, "\n#1\n" + number(digits) + "#2\n");
            assertBuysShowServerError(bet);
        }
    }

    @Test
    public void typesOnCopiedTicketInCommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            for (int digits = 5; digits <= 6; digits++) {
                String copy = "D\n#1\n" + number(digits) + "#2"; // no last line break
                Bet5DActivity.copy = copy;
                Bet6DActivity.copy = copy;
                Activity bet = open(digits);
                // The screen adds a line break to a copied ticket that lacks one.
                assertEquals(copy + "\n", text(bet, R.id.tie_bet));
                // The locale changes only after the screen has opened, so only the typing runs
                // under a comma-decimal locale; the sum still shows a dot.
                Locale.setDefault(Locale.GERMANY);
                type(bet, number(digits) + "#1*5");
                assertEquals("Sum: 3.5", text(bet, R.id.tv_sum));
                type(bet, "\n" + number(digits) + "##"); // no amount
                assertEquals("Sum: 0.0", text(bet, R.id.tv_sum));
                // Restored before the next pass opens its screen; the finally block covers a
                // failing assertion.
                Locale.setDefault(locale);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
