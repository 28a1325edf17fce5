/*
 * Exercises the four bet forms, 4D, 5D, 6D and SU, behind "Bet Form". After login the drawer opens
 * the 4D form, and every other form is reached by pressing its button on the current form, which
 * finishes that form. The form() and switchTo() helpers wait until the companies field is filled,
 * which marks the server's data as loaded. The tests then fill rows by view id, buy through the
 * menu, and check the server's stored ticket source and betmode, the account balance, the
 * preferences and the dialog messages.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Spinner;

import com.fd.stub.OperatorServer;

import androidx.preference.PreferenceManager;

import org.junit.Test;

/** The bet forms NewBet4D/5D/6D/SU: date and companies, filling rows, buy, npaq2 and the shared menu. */
public class BetFormTest extends AppTest {
    /**
     * Companies text shown when all three companies are ticked, which is how each form starts.
     */
    static final String ALL = "1=M,2=P,3=T";

    /** Logs in, opens "Bet Form" (the 4D form) and, for another form, presses its button there. */
    static <T extends Activity> T form(Class<T> type) {
        MainActivity main = login();
        openDrawerItem(main, R.string.bet_form);
        NewBet4DActivity form4d = next(main, NewBet4DActivity.class);
        // The companies field stays empty until the form's server request has returned.
        waitFor(() -> text(form4d, R.id.et_companies).length() > 0);
        // The 4D form is returned as is; any other type is reached through that form's button.
        return type == NewBet4DActivity.class ? type.cast(form4d) : switchTo(form4d, type);
    }

    /** Presses the form button for this type and waits for the new form's companies (op codemap). */
    static <T extends Activity> T switchTo(Activity from, Class<T> type) {
        // Any type other than the 4D, 5D or 6D form maps to the SU button.
        int button = type == NewBet4DActivity.class ? R.id.but_4d : type == NewBet5DActivity.class ? R.id.but_5d
                : type == NewBet6DActivity.class ? R.id.but_6d : R.id.but_su;
        from.findViewById(button).performClick();
        // The form being left closes itself, and next() builds the form it started.
        assertTrue(from.isFinishing());
        T form = next(from, type);
        waitFor(() -> text(form, R.id.et_companies).length() > 0);
        return form;
    }

    static String shownDate(int i) {
        String d = OperatorServer.drawDates().get(i);
        // Splits an eight-digit draw date 4/2/2 with slashes, e.g. digits abcdefgh show as
        // abcd/ef/gh.
        return d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6, 8);
    }

    /** Taps a menu item and returns the ticket that the server stored, with TicketActivity showing it. */
    OperatorServer.Ticket buy(Activity form, int item) {
        menu(form, item);
        TicketActivity ticket = next(form, TicketActivity.class);
        // Each test calls buy at most once; a second ticket would fail this count.
        assertEquals(1, server.tickets.size());
        OperatorServer.Ticket stored = server.tickets.get(0);
        // The ticket screen shows the id the server gave the stored ticket.
        assertTrue(text(ticket, R.id.tv_ticket).startsWith("ID " + stored.id));
        return stored;
    }

    @Test
    public void datesAndCompaniesOnEachForm() {
        NewBet4DActivity form4d = form(NewBet4DActivity.class);
        assertEquals(ALL, text(form4d, R.id.et_companies));
        assertEquals(shownDate(0), text(form4d, R.id.draw_date));

        form4d.findViewById(R.id.draw_date).performClick();
        // Item 1 is the second draw date.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        assertEquals(shownDate(1), text(form4d, R.id.draw_date));
        form4d.findViewById(R.id.et_companies).performClick();
        settle();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("1=M,3=T", text(form4d, R.id.et_companies));

        Activity form = form4d;
        // The loop ends on the 4D form again, to show that a new 4D form does not keep the date
        // and companies chosen on the first one.
        for (Class<? extends Activity> type : java.util.List.of(NewBet5DActivity.class, NewBet6DActivity.class,
                NewBetSUActivity.class, NewBet4DActivity.class)) {
            form = switchTo(form, type);
            assertEquals(ALL, text(form, R.id.et_companies));
            assertEquals(shownDate(0), text(form, R.id.draw_date));
        }
    }

    @Test
    public void drawDatesFetchedOnAFormAreKeptAndShown() {
        Activity form = form(NewBet4DActivity.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(form);
        for (Class<? extends Activity> type : java.util.List.of(NewBet5DActivity.class, NewBet6DActivity.class,
                NewBetSUActivity.class, NewBet4DActivity.class)) {
            // Without the stored dates, each form fetches them itself; the assertion then checks
            // they were saved tab-joined.
            sp.edit().remove("draw_date1").commit(); // as on a first run
            form = switchTo(form, type);
            assertEquals(shownDate(0), text(form, R.id.draw_date));
            assertEquals(String.join("\t", OperatorServer.drawDates()), sp.getString("draw_date1", ""));
        }
    }

    @Test
    public void buyWithNoCompanyTickedGetsTheServersAnswer() {
        Activity form = form(NewBet4DActivity.class);
        for (Class<? extends Activity> type : java.util.List.of(NewBet4DActivity.class, NewBet5DActivity.class,
                NewBet6DActivity.class, NewBetSUActivity.class)) {
            form = type == NewBet4DActivity.class ? form : switchTo(form, type);
            form.findViewById(R.id.et_companies).performClick();
            settle();
            // Tapping each of the three items unticks every company.
            for (int i = 0; i < 3; i++) {
                ((AlertDialog) latestDialog()).getListView().performItemClick(null, i, i);
            }
            latestDialog().dismiss();
            // The number length matches the form: 5 digits on 5D, 6 on 6D, otherwise 4.
            String number = type == NewBet5DActivity.class ? "12345" : type == NewBet6DActivity.class ? "123456" : "1234";
            type(form, R.id.betnumber1, number);
            // The amount goes in column A on the SU form and in column B on the others.
            type(form, type == NewBetSUActivity.class ? R.id.bet_a1 : R.id.bet_b1, "1");
            menu(form, R.id.buy);
            assertTrue(alert().startsWith("No company before " + number + "#1"));
        }
        // No buy on any form was accepted.
        assertEquals(0, server.tickets.size());
    }

    @Test
    public void serverErrorOnBuyShowsTheErrorMessage() {
        NewBet6DActivity form6d = form(NewBet6DActivity.class);
        type(form6d, R.id.betnumber1, "123456");
        type(form6d, R.id.bet_b1, "1");
        // assertBuysShowServerError resets the status to 200, so the switch that follows loads
        // normally.
        assertBuysShowServerError(form6d);
        NewBetSUActivity formSu = switchTo(form6d, NewBetSUActivity.class);
        type(formSu, R.id.betnumber1, "1234");
        type(formSu, R.id.bet_a1, "1");
        assertBuysShowServerError(formSu);
    }

    @Test
    public void fillDownCopiesRowOne() {
        NewBet4DActivity form4d = form(NewBet4DActivity.class);
        type(form4d, R.id.betnumber1, "1234");
        type(form4d, R.id.bet_s1, "3");
        // Ticking copies row 1's S amount down to row 10; ticking again clears the copies.
        form4d.findViewById(R.id.checkbox_s).performClick();
        assertEquals("3", text(form4d, R.id.bet_s10));
        form4d.findViewById(R.id.checkbox_s).performClick();
        assertEquals("", text(form4d, R.id.bet_s10));

        NewBet5DActivity form5d = switchTo(form4d, NewBet5DActivity.class);
        type(form5d, R.id.betnumber1, "12345");
        type(form5d, R.id.bet_b1, "2");
        form5d.findViewById(R.id.checkbox_b).performClick();
        assertEquals("2", text(form5d, R.id.bet_b10));

        NewBet6DActivity form6d = switchTo(form5d, NewBet6DActivity.class);
        type(form6d, R.id.betnumber1, "123456");
        type(form6d, R.id.bet_b1, "4");
        form6d.findViewById(R.id.checkbox_b).performClick();
        // On the 6D form the copy is checked in row 2.
        assertEquals("4", text(form6d, R.id.bet_b2));

        NewBetSUActivity formSu = switchTo(form6d, NewBetSUActivity.class);
        type(formSu, R.id.betnumber1, "1234");
        type(formSu, R.id.bet_f1, "5");
        formSu.findViewById(R.id.checkbox_f).performClick();
        assertEquals("5", text(formSu, R.id.bet_f10));
    }

    @Test
    public void buy4dSendsTheFormsRows() {
        NewBet4DActivity form = form(NewBet4DActivity.class);
        type(form, R.id.betnumber1, "1234");
        type(form, R.id.bet_b1, "1");
        type(form, R.id.bet_s1, "2");
        type(form, R.id.betnumber3, "5678");
        type(form, R.id.bet_a3, "3");
        ((Spinner) form.findViewById(R.id.spinner3)).setSelection(5); // Reverse
        // The phone number ends up as the last line of the ticket source.
        type(form, R.id.tie_pnum, "0123456789");

        OperatorServer.Ticket t = buy(form, R.id.buy);
        // The source starts with the day digits of the first draw date, i.e. its last two
        // characters.
        String day = OperatorServer.drawDates().get(0).substring(6);
        // Row 1 sends its B and S amounts; the empty row 2 is left out; the reverse row wraps its
        // number in '*' and puts its amount in the third amount field.
        assertEquals(day + "\n#123\n1234#1#2\n*5678*###3\n0123456789", t.source);
        assertEquals("0", t.betmode);
        // Row 1 costs 1+2 = 3 and the reverse row counts 3×2 = 6, for 9 per company; three
        // companies take 27.
        assertEquals(5000 - (3 + 3 * 2) * 3, server.accounts.get(UID).balance, 0.001);
    }

    @Test
    public void buy100On5dForm() {
        NewBet5DActivity form = form(NewBet5DActivity.class);
        type(form, R.id.betnumber2, "12345");
        type(form, R.id.bet_b2, "2");

        OperatorServer.Ticket t = buy(form, R.id.buy_100c);
        // Only row 2 is filled, and the source lists it with no empty row before it.
        assertEquals(OperatorServer.drawDates().get(0).substring(6) + "\n#123\n12345#2", t.source);
        assertEquals("5", t.betmode);
    }

    @Test
    public void buyOn6dForm() {
        NewBet6DActivity form = form(NewBet6DActivity.class);
        type(form, R.id.betnumber1, "123456");
        type(form, R.id.bet_b1, "1");

        OperatorServer.Ticket t = buy(form, R.id.buy);
        assertEquals(OperatorServer.drawDates().get(0).substring(6) + "\n#123\n123456#1", t.source);
        assertEquals("6", t.betmode);
    }

    @Test
    public void buy100OnSuperForm() {
        NewBetSUActivity form = form(NewBetSUActivity.class);
        type(form, R.id.betnumber1, "1234");
        type(form, R.id.bet_a1, "1");
        type(form, R.id.bet_c1, "2");
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(1); // Pusing

        OperatorServer.Ticket t = buy(form, R.id.buy_100c);
        // With Pusing selected the company line gains "*1" and the number a leading '*'; the empty
        // B amount keeps its place as "##".
        assertEquals(OperatorServer.drawDates().get(0).substring(6) + "\n#123*1\n*1234#1##2", t.source);
        assertTrue(t.text.contains("*1234 S11 S32"));
    }

    @Test
    public void twoDigitNumberShowsNpaq2AndSendsNothing() {
        NewBet4DActivity form4d = form(NewBet4DActivity.class);
        type(form4d, R.id.betnumber1, "12");
        type(form4d, R.id.bet_b1, "1");
        menu(form4d, R.id.buy);
        // A two-digit number is refused with the npaq2 message before anything reaches the server.
        assertEquals(form4d.getString(R.string.npaq2), dialogMessage());

        NewBetSUActivity formSu = switchTo(form4d, NewBetSUActivity.class);
        // The check also applies to a later row, here row 5.
        type(formSu, R.id.betnumber5, "34");
        type(formSu, R.id.bet_a5, "1");
        menu(formSu, R.id.buy_100c);
        assertEquals(formSu.getString(R.string.npaq2), dialogMessage());
        assertEquals(0, server.tickets.size());
    }

    @Test
    public void menuBalanceLastTicketLastErrorAndBackToMenu() {
        NewBet6DActivity form = form(NewBet6DActivity.class);
        menu(form, R.id.buy);
        // An empty form gets this answer, and Last buy error shows it again.
        assertTrue(alert().startsWith("No bet in this ticket"));
        menu(form, R.id.last_buy_error);
        assertTrue(dialogMessage().startsWith("No bet in this ticket"));

        type(form, R.id.betnumber1, "654321");
        type(form, R.id.bet_b1, "10");
        OperatorServer.Ticket t = buy(form, R.id.buy);

        menu(form, R.id.check_balance);
        // 10 on three companies takes 30 from the 5000 balance.
        assertEquals("MYR 4970.00\n", alert());

        menu(form, R.id.last_ticket);
        TicketActivity ticket = next(form, TicketActivity.class);
        assertTrue(text(ticket, R.id.tv_ticket).startsWith("ID " + t.id));

        // Back to menu finishes the form, so it is checked last.
        assertBackToMenu(form);
    }

    @Test
    public void switchToHhHandsOnTheLogin() {
        Activity form = form(NewBet4DActivity.class);
        assertSwitchesToHh(form);
        for (Class<? extends Activity> type : java.util.List.of(NewBet5DActivity.class, NewBet6DActivity.class,
                NewBetSUActivity.class)) {
            form = switchTo(form, type);
            // Each switchTo finishes the previous form, so every form is checked on a fresh
            // screen.
            assertSwitchesToHh(form);
        }
    }
}
