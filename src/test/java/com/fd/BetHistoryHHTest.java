/*
 * Tests the HH bet history: openHistory places the BETS tickets on the server and opens the
 * history fragment, and view() queries a date and a page field in either the all-in-one list or
 * the one-ticket-a-page layout. The checks cover the listed rows, the actions on each row and on
 * the pager (print, SMS, WeChat, WhatsApp, edit, cancel), and the HH balance after cancelling.
 * They also cover failures: a date with no records, a reload after the login is refused, and
 * leaving while a load is running.
 */
package com.fd;

import static com.fd.BetHistoryTest.contextItem;
import static com.fd.BetHistoryTest.openHistory;
import static com.fd.BetHistoryTest.row;
import static com.fd.BetHistoryTest.shown;
import static com.fd.BetHistoryTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fd.stub.OperatorServer;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BetHistoryHHTest extends AppTest {
    /**
     * The first ticket is two companies at 10 (20) and the second one company at 5 (5).
     */
    static final String[] BETS = {"1\n#12\n05#10", "1\n#1\n07#5"};
    /**
     * The date is formatted as the screen shows it, for the day the tickets are placed.
     */
    static final String TODAY = Screens.dayMonthYear(LocalDate.now().format(OperatorServer.YMD));

    @Test
    public void listsTicketsAllInOne() throws Exception {
        Fragment history = openHistory(R.string.bet_history_hh, BETS);
        view(history, TODAY, "", R.id.rb_allinone);
        // An empty page field loads nothing, so no adapter is set.
        assertNull(((ListView) history.getView().findViewById(R.id.list)).getAdapter());
        view(history, TODAY, "1#2", R.id.rb_allinone);
        // Rows show the H-prefixed ticket id, the companies and KL before the ticket text.
        assertEquals("H1001 #12 KL " + shown(server.tickets.get(0)), row(history, 0));
        assertEquals("H1002 #1 KL " + shown(server.tickets.get(1)), row(history, 1));
        String yesterday = Screens.dayMonthYear(LocalDate.now().minusDays(1).format(OperatorServer.YMD));
        view(history, yesterday, "1", R.id.rb_allinone);
        // No tickets exist for yesterday, so a dialog reports it and the list stays empty.
        assertEquals("No record for " + yesterday + " page 1", dialogMessage());
        assertEquals(0, ((ListView) history.getView().findViewById(R.id.list)).getCount());
    }

    @Test
    public void rowAndListActions() throws Exception {
        Fragment history = openHistory(R.string.bet_history_hh, BETS);
        Activity main = history.getActivity();
        view(history, TODAY, "1#2", R.id.rb_allinone);
        String first = shown(server.tickets.get(0));
        contextItem(history, 0, R.string.print);
        // The printout is the ticket text followed by three line breaks.
        assertEquals(first + "\n\n\n", PrintActivity.printout);
        contextItem(history, 0, R.string.sms);
        assertEquals(first, SendSMSActivity.tkttext);
        contextItem(history, 0, R.string.wechat);
        assertEquals(main.getString(R.string.msg_wechat), ShadowToast.getTextOfLatestToast());

        contextItem(history, 0, R.string.edit);
        BetHHActivity edit = next(main, BetHHActivity.class);
        // The edit screen fills its text only after loading, so the test waits; the loaded text
        // gains a final line break.
        waitFor(() -> text(edit, R.id.tie_bet).equals("1\n#12\n05#10\n"));
        edit.onBackPressed();

        contextItem(history, 1, R.string.cancel);
        // Cancel asks for confirmation first; the first yes() cancels and the second closes the
        // result.
        assertEquals("Cancel ticket #1 KL?", dialogMessage());
        yes();
        assertEquals("Successfully cancelled\n#H1002 ($5.00)\n", dialogMessage());
        yes();
        assertTrue(row(history, 1).endsWith("CANCEL\n"));
        // 2000 - 20 - 5 for the two tickets, with the cancelled 5 refunded, gives 1980.
        assertEquals(1980, server.accounts.get(UID).hhBalance, 0); // 2000 - 20 - 5 + 5

        String all = shown(server.tickets.get(0)) + "(1)*******\n\n" + shown(server.tickets.get(1)) + "(2)*******\n\n";
        Screens.assertHandsOn((MainActivity) main, all);
        shadowOf(main).clickMenuItem(R.id.cancel);
        assertEquals("Cancel ticket #1#2?", dialogMessage());
        yes();
        // The menu's cancel covers both tickets: H1001 is cancelled, while H1002 was already
        // cancelled and returns an error.
        assertEquals("Successfully cancelled\n#H1001 ($20.00)\nCancel ticket #H1002 Error \n", dialogMessage());
        assertTrue(server.tickets.get(0).cancelled);
    }

    @Test
    public void oneTicketAPage() throws Exception {
        smsService();
        Fragment history = openHistory(R.string.bet_history_hh, BETS);
        view(history, TODAY, "1#2", R.id.rb_onebyone);
        BetHistoryHH2Activity pager = next(history.getActivity(), BetHistoryHH2Activity.class);
        waitFor(() -> text(pager, R.id.tv_position).equals("1/2 Page(s)"));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2/2 Page(s)", text(pager, R.id.tv_position));
        String second = shown(server.tickets.get(1));

        pager.findViewById(R.id.b_send).performClick();
        // With no phone number entered, Send sends nothing.
        assertNull(lastSentSms());
        pager.findViewById(R.id.tie_phone_no).performLongClick();
        pickContact(pager, shadowOf(pager).getNextStartedActivity(), "0199999999");
        pager.findViewById(R.id.b_send).performClick();
        // The picked contact's number fills the phone field, and the text goes to it.
        assertEquals("0199999999", lastSentSms().getDestinationAddress());
        // The message parts joined back together equal the second ticket's text.
        assertEquals(second, String.join("", lastSentSms().getParts()));

        menu(pager, R.id.print);
        assertEquals(second + "\n\n\n", PrintActivity.printout);
        menu(pager, R.id.whatsapp);
        assertEquals(pager.getString(R.string.msg_whatsapp), ShadowToast.getTextOfLatestToast());
        menu(pager, R.id.wechat);
        assertEquals(pager.getString(R.string.msg_wechat), ShadowToast.getTextOfLatestToast());
        menu(pager, R.id.edit);
        BetHHActivity edit = next(pager, BetHHActivity.class);
        waitFor(() -> text(edit, R.id.tie_bet).equals("1\n#1\n07#5\n"));
        edit.onBackPressed();
        menu(pager, R.id.cancel);
        assertEquals("Cancel ticket #1 KL?", dialogMessage());
        yes();
        assertEquals("Successfully cancelled\n#H1002 ($5.00)\n", dialogMessage());
        yes();
        assertTrue(server.tickets.get(1).cancelled);
        BetHistoryTest.assertFailedReloadEmpties(server, pager);
    }

    @Test
    public void cancelsTheViewedPageThenFailsToReload() throws Exception {
        Fragment history = openHistory(R.string.bet_history_hh, BETS);
        view(history, TODAY, "1", R.id.rb_allinone);
        // The page field is changed after viewing, yet cancel still acts on the page that was
        // viewed (#1).
        type(history.getActivity(), R.id.et_page_num, "2");
        shadowOf(history.getActivity()).clickMenuItem(R.id.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        yes();
        assertTrue(server.tickets.get(0).cancelled);
        assertFalse(server.tickets.get(1).cancelled);
        // The password changed on the server, so the reload after OK is refused.
        server.accounts.get(UID).pwd = "4321"; // changed on another device
        yes(); // OK on the answer reloads the list
        assertEquals("Invalid user ID or password", alert());
        // The failed reload empties the list.
        assertEquals(0, ((ListView) history.getView().findViewById(R.id.list)).getCount());
    }

    @Test
    public void leavingWhileLoading() throws Exception {
        // Uses the shared helper that starts a view and leaves before it finishes.
        BetHistoryTest.viewAndLeave(openHistory(R.string.bet_history_hh, BETS), TODAY);
    }
}
