package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer.Ticket;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;

public class HHBetTest extends AppTest {
    /** Logs in, opens Hua Hui → HH Bet from the drawer and waits for its centres (hhdraw). */
    static BetHHActivity openBetHH() {
        MainActivity main = login();
        openDrawerItem(main, R.string.bet_hh);
        BetHHActivity bet = next(main, BetHHActivity.class);
        waitFor(() -> text(bet, R.id.tie_bet).equals("1\n"));
        return bet;
    }

    /** Taps the in-screen keyboard's key for each character ('\n' is Enter). */
    static void type(BetHHActivity bet, String keys) throws Exception {
        KeyboardView view = bet.findViewById(R.id.keyboard_view);
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        for (char c : keys.toCharArray()) {
            int code = c == '\n' ? 13 : c;
            Keyboard.Key key = view.getKeyboard().getKeys().stream().filter(k -> k.codes[0] == code).findFirst().get();
            ((KeyboardView.OnKeyboardActionListener) listener.invoke(view)).onKey(key.codes[0], key.codes);
        }
    }

    /** Types an HH ticket on a fresh HH bet screen and buys it 100%; returns the ticket screen. */
    static TicketHHActivity buyHH(String keys) throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, keys);
        bet.onOptionsItemSelected(new RoboMenuItem(R.id.buy_100c));
        return next(bet, TicketHHActivity.class);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the contact picker that the activity started with a contact that has this number. */
    static void pickContact(Activity activity, Intent pick, String number) {
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(List.of(ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER));
        contacts.setResults(new Object[][] {{"7", "1"}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(List.of(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE));
        phones.setResults(new Object[][] {{number, 2}});
        shadowOf(activity.getContentResolver()).setCursor(contact, contacts);
        shadowOf(activity.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
    }

    /** Taps Yes (or OK) on the latest dialog. */
    static void yes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    @Test
    public void typesAndChecksATicket() throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, "#12\n05#10\n");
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
        assertEquals("Invalid NPAQ Request", dialogMessage());

        type(bet, "#12\n05#10\n07#5\n");
        menu(bet, R.id.buy_100c);
        TicketHHActivity ticket = next(bet, TicketHHActivity.class);
        Ticket sold = server.tickets.get(0);
        assertTrue(sold.hh);
        assertEquals(30, sold.amount, 0);
        assertEquals(1970, server.accounts.get(UID).hhBalance, 0);
        assertTrue(text(ticket, R.id.tv_ticket).startsWith("ID " + sold.id + " P1\nD:"));
        assertTrue(text(ticket, R.id.tv_ticket).contains("\n#12 KL\n05 10.00\n07 5.00\nTotal 30.00"));
        assertEquals(sold.id, PreferenceManager.getDefaultSharedPreferences(bet).getString("hh_last_ticket_id", ""));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(bet).getString("hh_last_center", ""));

        menu(bet, R.id.buy);
        next(bet, TicketHHActivity.class);
        assertEquals(2, server.tickets.get(1).page);
        assertEquals(1940, server.accounts.get(UID).hhBalance, 0);
    }

    @Test
    public void menuAndContact() throws Exception {
        BetHHActivity bet = openBetHH();
        type(bet, "#1\n05#10\n");
        assertTrue(bet.findViewById(R.id.tie_bet).performLongClick());
        Intent pick = shadowOf(bet).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        pickContact(bet, pick, "0123456789");
        assertEquals("1\n#1\n05#10\n0123456789", text(bet, R.id.tie_bet));

        menu(bet, R.id.buy_100c);
        next(bet, TicketHHActivity.class);
        menu(bet, R.id.check_balance);
        assertEquals("MYR 1990.00\n", dialogMessage());
        menu(bet, R.id.last_ticket);
        TicketHHActivity last = next(bet, TicketHHActivity.class);
        assertTrue(text(last, R.id.tv_ticket).contains("05 10.00\nC:0123456789\nTotal 10.00"));
        menu(bet, R.id.clear_screen);
        assertEquals("1\n", text(bet, R.id.tie_bet));
        menu(bet, R.id.switch_4d);
        Bet4DActivity bet4d = next(bet, Bet4DActivity.class);
        menu(bet4d, R.id.check_balance); // as the user logged in
        assertEquals("MYR 5000.00\n", dialogMessage());
        menu(bet, R.id.back_to_menu);
        assertEquals(MainActivity.class.getName(), shadowOf(bet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bet.isFinishing());
    }
}
