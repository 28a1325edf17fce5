/*
 * Tests the bet history screens end to end against the stub operator server. Each test logs in,
 * buys tickets through openHistory and drives the history fragment by typing a draw date and a
 * page list. It then picks either the all-in-one list or the one-ticket-a-page pager. The helpers
 * all work on the fragment found under the "fd2" tag, so view must have loaded a list before row
 * or contextItem read it. Row and menu actions are checked against the server's ticket list and
 * the static fields of the screens they open. Failure paths cover a password changed on the
 * server, a rebuy answer without a ticket, and leaving the screen mid-load.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fd.stub.OperatorServer;
import com.fd.stub.OperatorServer.Ticket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BetHistoryTest extends AppTest {
    /** Logs in, buys these tickets (pages 1, 2, ...) as the bet screens post them, and opens this history screen. */
    static Fragment openHistory(int item, String... bets) throws Exception {
        MainActivity main = login();
        for (String bet : bets) {
            // The item picks the buy operation: "buy" when it is the 4D bet history, "hhbuy" for
            // any other item, so the bets passed in must suit that kind of ticket.
            Screens.buy(item == R.string.bet_history ? "buy" : "hhbuy", bet);
        }
        openDrawerItem(main, item);
        // findFragmentByTag gives null if the drawer item put no fragment under "fd2", and the
        // helpers below would then fail on getView.
        return main.getSupportFragmentManager().findFragmentByTag("fd2");
    }

    /** Types the draw date and page into the history screen, picks the view option and taps View. */
    static void view(Fragment history, String date, String page, int option) {
        View v = history.getView();
        ((TextView) v.findViewById(R.id.et_draw_date)).setText(date);
        ((TextView) v.findViewById(R.id.et_page_num)).setText(page);
        ((RadioButton) v.findViewById(option)).setChecked(true);
        // Callers read the list or a dialog right after this returns, so settle() follows the
        // click to let the load it starts be answered and shown.
        v.findViewById(R.id.bt_view).performClick();
        settle();
    }

    static String date() {
        // The first of the stub server's draw dates, in the day-month-year form the date field
        // takes; the tickets bought by openHistory are listed under it.
        return Screens.dayMonthYear(OperatorServer.drawDates().get(0));
    }

    /** A list row's id, page and ticket text, as shown. */
    static String row(Fragment history, int position) {
        ListView list = history.getView().findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row view, so a row can be read
        // without the ListView having been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.tv_id) + " " + text(row, R.id.tv_pg) + " " + text(row, R.id.tv_ticket);
    }

    /** A stored ticket's text as the screens show it. */
    static String shown(Ticket t) {
        // The server keeps line breaks as the two characters backslash and n; they become real
        // breaks and one break is added at the end, so "a\\nb" gives "a\nb\n".
        return t.text.replace("\\n", "\n") + "\n";
    }

    /** Long-presses a list row and taps the item with this text in its context menu. */
    static void contextItem(Fragment history, int position, int title) {
        ListView list = history.getView().findViewById(R.id.list);
        // getChildAt only returns rows that exist after layout; without this,
        // showContextMenuForChild would get null instead of a row.
        Screens.layOut(list);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        // The context menu shows as an AlertDialog whose list holds the MenuItems, so an item is
        // found by comparing its title with the string resource.
        ListView items = ((android.app.AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(history.getString(title))) {
                // Clicking the dialog's list item at position i fires that menu item as a tap
                // would; settle then lets the action it starts run before returning.
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // Reached only when no title matched, so the test fails naming the item it looked for.
        throw new AssertionError("no context menu item " + history.getString(title));
    }

    /**
     * Types the date and page 1 and taps View; once the request is answered, and before the answer is shown, the
     * history screen is left, as when the device turns.
     */
    static void viewAndLeave(Fragment history, String date) throws InterruptedException {
        View v = history.getView();
        ((TextView) v.findViewById(R.id.et_draw_date)).setText(date);
        ((TextView) v.findViewById(R.id.et_page_num)).setText("1");
        v.findViewById(R.id.bt_view).performClick();
        CountDownLatch answered = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so once this later task
        // counts down, the request queued by View has already run; the 10-second bound makes the
        // test fail instead of hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // commitNow removes the fragment at once, before the answer posted back to the main thread
        // is handled.
        history.getFragmentManager().beginTransaction().remove(history).commitNow();
        settle();
        // The latest dialog, the progress dialog, must have closed with the screen, and the late
        // answer must not have opened one that is still showing.
        assertFalse(latestDialog().isShowing());
    }

    /**
     * On a one-ticket-a-page screen, with the password changed on another device: cancel fails, and so does the
     * reload that OK starts. The pager, laid out again, holds no page, and send has nothing to send.
     */
    static void assertFailedReloadEmpties(OperatorServer server, Activity pager) {
        // The stub server now holds a new password, so every later request made with the old one
        // is refused.
        server.accounts.get(UID).pwd = "4321";
        menu(pager, R.id.cancel);
        // Confirms the cancel question.
        yes();
        // OK on the cancel's failure alert starts the reload, whose own failure gives the alert
        // checked next.
        yes();
        assertEquals("Invalid user ID or password", alert());
        ViewPager pages = pager.findViewById(R.id.pager);
        // An exact 480 by 1600 measure makes the ViewPager populate its pages from its adapter, so
        // a child count of zero shows that the adapter holds no ticket.
        pages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        assertEquals(0, pages.getChildCount());
        // The SMS service is stubbed so that any send would be recorded; lastSentSms staying null
        // shows that nothing went out even with a number typed.
        smsService();
        type(pager, R.id.tie_phone_no, "0123456789");
        pager.findViewById(R.id.b_send).performClick();
        assertNull(lastSentSms());
    }

    @Test
    public void listsTicketsAllInOne() throws Exception {
        Fragment history = openHistory(R.string.bet_history, "D\n#12\n1234#1#2", "D\n#1\n5678#3");
        // An empty date field loads nothing, and the list is left with no adapter at all.
        view(history, "", "1", R.id.rb_allinone);
        assertNull(((ListView) history.getView().findViewById(R.id.list)).getAdapter());
        // The page field "1#2" asks for pages 1 and 2 in one request; the rows come back in ticket
        // order, ids 1001 and 1002, each with its "#" line and shown text.
        view(history, date(), "1#2", R.id.rb_allinone);
        assertEquals("1001 #12 " + shown(server.tickets.get(0)), row(history, 0));
        assertEquals("1002 #1 " + shown(server.tickets.get(1)), row(history, 1));
        String next = OperatorServer.drawDates().get(1);
        // The second draw date, passed as next.substring(6), has no tickets: the dialog echoes
        // that same text and the list is left with no rows.
        view(history, next.substring(6), "1", R.id.rb_allinone);
        assertEquals("No record for " + next.substring(6) + " page 1", dialogMessage());
        assertEquals(0, ((ListView) history.getView().findViewById(R.id.list)).getCount());
    }

    @Test
    public void rowAndListActions() throws Exception {
        Fragment history = openHistory(R.string.bet_history, "D\n#12\n1234#1#2", "D\n#1\n5678#3");
        Activity main = history.getActivity();
        view(history, date(), "1#2", R.id.rb_allinone);
        String first = shown(server.tickets.get(0));
        contextItem(history, 0, R.string.print);
        assertEquals(PrintActivity.class.getName(), started(main));
        // The printout is the shown ticket text with three more line breaks added.
        assertEquals(first + "\n\n\n", PrintActivity.printout);
        contextItem(history, 0, R.string.sms);
        assertEquals(first, SendSMSActivity.tkttext);
        contextItem(history, 0, R.string.whatsapp);
        // WhatsApp is checked only through the toast message the screen shows.
        assertEquals(main.getString(R.string.msg_whatsapp), ShadowToast.getTextOfLatestToast());

        contextItem(history, 0, R.string.rebet);
        assertEquals("Rebet ticket #12?", dialogMessage());
        yes();
        // Confirming the rebet buys a new, third ticket on the server, and its ticket screen shows
        // the first ticket's 1234 line.
        TicketActivity rebought = next(main, TicketActivity.class);
        assertEquals(3, server.tickets.size());
        assertTrue(text(rebought, R.id.tv_ticket).contains("1234 B1 S2"));

        contextItem(history, 0, R.string.edit);
        Bet4DActivity edit = next(main, Bet4DActivity.class);
        // The edit screen fills its bet field with the ticket's own text plus a line break; the
        // test waits because the field is not filled at once.
        waitFor(() -> text(edit, R.id.tie_bet).startsWith("D\n#12\n1234#1#2\n"));
        edit.onBackPressed();

        // Cancel goes to the second row, ticket 1002 for $3.00; after both dialogs the server
        // marks it cancelled and the reloaded row ends in CANCEL.
        contextItem(history, 1, R.string.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        yes();
        assertEquals("Successfully cancelled\n#1002 ($3.00)\n", dialogMessage());
        yes();
        assertTrue(server.tickets.get(1).cancelled);
        assertTrue(row(history, 1).endsWith("CANCEL\n"));

        // Hand-on text joins every listed ticket's shown text, each followed by its 1-based
        // position as "(n)*******" and a blank line.
        String all = shown(server.tickets.get(0)) + "(1)*******\n\n" + shown(server.tickets.get(1)) + "(2)*******\n\n";
        Screens.assertHandsOn((MainActivity) main, all);
        shadowOf(main).clickMenuItem(R.id.rebet);
        // From the options menu, rebet is refused because the list holds two tickets, not one.
        assertEquals("Only can rebet one ticket at a time", dialogMessage());
    }

    @Test
    public void oneTicketAPage() throws Exception {
        // The SMS service is stubbed before the pager opens so that its sends can be read back
        // with lastSentSms.
        smsService();
        Fragment history = openHistory(R.string.bet_history, "D\n#12\n1234#1#2", "D\n#1\n5678#3");
        view(history, date(), "1#2", R.id.rb_onebyone);
        BetHistory2Activity pager = next(history.getActivity(), BetHistory2Activity.class);
        // The position label reads "1/2 Page(s)" only once the pager has loaded both tickets, so
        // the test waits for it.
        waitFor(() -> text(pager, R.id.tv_position).equals("1/2 Page(s)"));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2/2 Page(s)", text(pager, R.id.tv_position));
        String second = shown(server.tickets.get(1));

        pager.findViewById(R.id.b_send).performClick();
        // With the phone field empty, send sends nothing.
        assertNull(lastSentSms());
        type(pager, R.id.tie_phone_no, "0123456789");
        pager.findViewById(R.id.b_send).performClick();
        assertEquals("0123456789", lastSentSms().getDestinationAddress());
        // The SMS parts joined back together give the second ticket's shown text.
        assertEquals(second, String.join("", lastSentSms().getParts()));
        pager.findViewById(R.id.iv_contact).performClick();
        pickContact(pager, shadowOf(pager).getNextStartedActivity(), "0199999999");
        assertEquals("0199999999", text(pager, R.id.tie_phone_no));

        menu(pager, R.id.print);
        assertEquals(second + "\n\n\n", PrintActivity.printout);
        menu(pager, R.id.whatsapp);
        assertEquals(pager.getString(R.string.msg_whatsapp), ShadowToast.getTextOfLatestToast());
        menu(pager, R.id.wechat);
        assertEquals(pager.getString(R.string.msg_wechat), ShadowToast.getTextOfLatestToast());
        menu(pager, R.id.rebet);
        assertEquals("Rebet ticket #1?", dialogMessage());
        yes();
        next(pager, TicketActivity.class);
        // The rebet buys a third ticket whose bet source equals the second ticket's.
        assertEquals(server.tickets.get(1).source, server.tickets.get(2).source);
        menu(pager, R.id.edit);
        Bet4DActivity edit = next(pager, Bet4DActivity.class);
        waitFor(() -> text(edit, R.id.tie_bet).startsWith("D\n#1\n5678#3\n"));
        edit.onBackPressed();
        menu(pager, R.id.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        yes();
        assertEquals("Successfully cancelled\n#1002 ($3.00)\n", dialogMessage());
        yes();
        assertTrue(server.tickets.get(1).cancelled);
        // The pager has just cancelled its only target, and now the reload fails too.
        assertFailedReloadEmpties(server, pager);
    }

    @Test
    public void failedReloadEmptiesTheList() throws Exception {
        Fragment history = openHistory(R.string.bet_history, "D\n#12\n1234#1#2");
        view(history, date(), "1", R.id.rb_allinone);
        server.accounts.get(UID).pwd = "4321"; // changed on another device
        // The same request as before, now sent with the old password, fails; the list that held
        // one row is left empty.
        view(history, date(), "1", R.id.rb_allinone);
        assertEquals("Invalid user ID or password", dialogMessage());
        assertEquals(0, ((ListView) history.getView().findViewById(R.id.list)).getCount());
    }

    @Test
    public void leavingWhileLoading() throws Exception {
        viewAndLeave(openHistory(R.string.bet_history, "D\n#12\n1234#1#2"), date());
    }

    @Test
    public void rebetWithoutTicketShowsError() throws Exception {
        Fragment history = openHistory(R.string.bet_history, "D\n#12\n1234#1#2");
        // The expected alert is the npaq20 string followed by two line breaks.
        String error = history.getString(R.string.npaq20) + "\n\n";
        // The stub now answers a rebuy without a ticket; the list's context menu and the pager's
        // menu must both show the same alert.
        server.rebuyWithoutTicket = true;
        view(history, date(), "1", R.id.rb_allinone);
        contextItem(history, 0, R.string.rebet);
        yes();
        assertEquals(error, alert());
        view(history, date(), "1", R.id.rb_onebyone);
        BetHistory2Activity pager = next(history.getActivity(), BetHistory2Activity.class);
        // Only one ticket was bought, so the pager settles at "1/1 Page(s)".
        waitFor(() -> text(pager, R.id.tv_position).equals("1/1 Page(s)"));
        menu(pager, R.id.rebet);
        yes();
        assertEquals(error, alert());
    }
}
