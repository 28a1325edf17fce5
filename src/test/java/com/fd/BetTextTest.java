package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The 4D text bet screen (Bet4DActivity), typed with its own keyboard. */
public class BetTextTest extends AppTest {

    /** Contacts as the contacts app would answer: contact 7 has the number 0123456789. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] {"data1", "data2"});
                phones.addRow(new Object[] {"0123456789", 2});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[] {uri.getLastPathSegment(), "1"});
            return contact;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void freshScreens() {
        Bet4DActivity.copy = "";
    }

    /** Presses the in-screen keyboard's keys: each character is its key, '<' is Del, '\n' is Enter, '%' is Buy 100%. */
    static void type(Activity bet, String keys) throws Exception {
        KeyboardView keyboard = bet.findViewById(R.id.keyboard_view);
        Method get = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        get.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) get.invoke(keyboard);
        for (char c : keys.toCharArray()) {
            int code = c == '<' ? -5 : c == '\n' ? 13 : c == '%' ? 990 : c;
            listener.onKey(code, new int[] {code});
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in and opens a text bet screen from the drawer. */
    static <T extends Activity> T open(int item, Class<T> type) {
        MainActivity main = login();
        openDrawerItem(main, item);
        return next(main, type);
    }

    /** Waits for the answer's dialog (not the progress dialog) and returns its message. */
    static String alert() {
        waitFor(() -> latestDialog() instanceof androidx.appcompat.app.AlertDialog && latestDialog().isShowing());
        return dialogMessage();
    }

    static void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void typesAndChecksTicket() throws Exception {
        Bet4DActivity bet = open(R.string.bet_4d, Bet4DActivity.class);
        assertEquals("D\n", text(bet, R.id.tie_bet));
        assertEquals("Row: 2", text(bet, R.id.tv_row));
        type(bet, "\n#12\n1234#1#2\n59<678\n");
        assertEquals("D\n#12\n1234#1#2\n5678#1#2\n", text(bet, R.id.tie_bet));
        assertEquals("Row: 5", text(bet, R.id.tv_row));
        assertEquals("Sum: 12.0", text(bet, R.id.tv_sum));
        assertEquals("Net: 12.0", text(bet, R.id.tv_net));
        type(bet, "#\n*123#2");
        assertEquals("D\n#12\n1234#1#2\n5678#1#2\n#12\n*123#2\n", text(bet, R.id.tie_bet));
        assertEquals("Sum: 36.0", text(bet, R.id.tv_sum));
    }

    @Test
    public void sums2DAmounts() throws Exception {
        Bet4DActivity bet = open(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#12\n12#5#3");
        assertEquals("Sum: 16.0", text(bet, R.id.tv_sum));
    }

    @Test
    public void buysAndBuys100() throws Exception {
        Bet4DActivity bet = open(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#1\n1234#1#2");
        menu(bet, R.id.buy);
        TicketActivity ticket = next(bet, TicketActivity.class);
        assertTrue(text(ticket, R.id.tv_ticket), text(ticket, R.id.tv_ticket).contains("#1\n1234 B1 S2\nTotal 3.00"));
        type(bet, "%");
        TicketActivity ticket100 = next(bet, TicketActivity.class);
        assertTrue(text(ticket100, R.id.tv_ticket).startsWith("ID 1002 P2"));
        assertEquals("1002", PreferenceManager.getDefaultSharedPreferences(bet).getString("last_ticket_id", ""));
        assertEquals(4994, server.accounts.get(UID).balance, 0.001);
        menu(bet, R.id.last_ticket);
        assertEquals(text(ticket100, R.id.tv_ticket), text(next(bet, TicketActivity.class), R.id.tv_ticket));
    }

    @Test
    public void refusesInvalidTicketAndShowsServerError() throws Exception {
        Bet4DActivity bet = open(R.string.bet_4d, Bet4DActivity.class);
        menu(bet, R.id.buy);
        assertEquals(" Invalid NPAQ Request", alert());
        assertTrue(server.tickets.isEmpty());
        latestDialog().dismiss();
        type(bet, "\n#1\n1234#6000");
        menu(bet, R.id.buy);
        assertEquals("Insufficient credit.\n\n", alert());
        latestDialog().dismiss();
        menu(bet, R.id.last_buy_error);
        assertEquals("Insufficient credit.\n\n", dialogMessage());
        assertTrue(server.tickets.isEmpty());
    }

    @Test
    public void menuBalanceClearHHAndBack() throws Exception {
        Bet4DActivity bet = open(R.string.bet_4d, Bet4DActivity.class);
        menu(bet, R.id.check_balance);
        assertEquals("MYR 5000.00\n", alert());
        type(bet, "\n#1");
        menu(bet, R.id.clear_screen);
        assertEquals("D\n", text(bet, R.id.tie_bet));
        BetHHActivity.uid = null;
        menu(bet, R.id.switch_hh);
        BetHHActivity hh = next(bet, BetHHActivity.class);
        settle();
        assertEquals(UID, BetHHActivity.uid);
        assertNull(shadowOf(hh).getNextStartedActivity());
        menu(bet, R.id.back_to_menu);
        assertEquals(MainActivity.class.getName(), shadowOf(bet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bet.isFinishing());
    }

    @Test
    public void insertsContactNumber() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Bet4DActivity bet = open(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#1\n1234#1\n");
        bet.findViewById(R.id.tie_bet).performLongClick();
        Intent pick = shadowOf(bet).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.getType());
        shadowOf(bet).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("D\n#1\n1234#1\n0123456789", text(bet, R.id.tie_bet));
    }
}
