package com.fd;

import static com.fd.BetTextTest.menu;
import static com.fd.BetTextTest.text;
import static com.fd.BetTextTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The ticket screen (TicketActivity) after a 4D buy, and its menu. */
public class TicketTest extends AppTest {
    Bet4DActivity bet;

    @Before
    public void freshScreens() {
        Bet4DActivity.copy = "";
    }

    /** Logs in, types a 4D ticket with a phone line, taps Buy and returns the ticket screen. */
    TicketActivity buy() throws Exception {
        bet = BetTextTest.open(R.string.bet_4d, Bet4DActivity.class);
        type(bet, "\n#12\n1234#1#2\n0123456789");
        menu(bet, R.id.buy);
        return next(bet, TicketActivity.class);
    }

    static void yes() {
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void showsTicketAndSmsPrompt() throws Exception {
        TicketActivity ticket = buy();
        assertTrue(text(ticket, R.id.tv_ticket), text(ticket, R.id.tv_ticket).matches(
                "ID 1001 P1\nD:\\d\\d/\\d\\d\n#12\n1234 B1 S2\nC:0123456789\nTotal 6.00\n"));
        assertEquals("Send text message to 0123456789?", dialogMessage());
    }

    @Test
    public void rebets() throws Exception {
        TicketActivity ticket = buy();
        menu(ticket, R.id.rebet);
        assertEquals("Rebet ticket #1?", dialogMessage());
        yes();
        TicketActivity again = next(ticket, TicketActivity.class);
        assertTrue(text(again, R.id.tv_ticket).startsWith("ID 1002 P2\n"));
        assertEquals(2, server.tickets.size());
        assertEquals(4988, server.accounts.get(UID).balance, 0.001);
    }

    @Test
    public void editsBackIntoBet4D() throws Exception {
        TicketActivity ticket = buy();
        Bet4DActivity.uid = null; // as when the ticket screen was opened from the bet history
        menu(ticket, R.id.edit);
        Bet4DActivity edit = next(ticket, Bet4DActivity.class);
        assertTrue(text(edit, R.id.tie_bet), text(edit, R.id.tie_bet).startsWith("D\n#12\n1234#1#2\n0123456789\n"));
        menu(edit, R.id.buy);
        next(edit, TicketActivity.class);
        assertEquals(2, server.tickets.size());
    }

    @Test
    public void cancels() throws Exception {
        TicketActivity ticket = buy();
        Toolbar toolbar = ticket.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.cancel));
        menu(ticket, R.id.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        yes();
        waitFor(() -> text(ticket, R.id.tv_ticket).startsWith("Successfully"));
        assertEquals("Successfully cancelled\n#1001 ($6.00)\n", text(ticket, R.id.tv_ticket));
        assertEquals(5000, server.accounts.get(UID).balance, 0.001);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ticket).edit().putString("voidTkt", "n").commit();
        ticket.invalidateOptionsMenu();
        settle();
        assertNull(toolbar.getMenu().findItem(R.id.cancel));
    }

    @Test
    public void handsOnToPrintSmsAndChat() throws Exception {
        TicketActivity ticket = buy();
        menu(ticket, R.id.print);
        assertEquals(PrintActivity.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrintActivity.printout.startsWith("ID 1001 P1\n"));
        menu(ticket, R.id.sms);
        assertEquals(SendSMSActivity.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SendSMSActivity.tkttext.startsWith("ID 1001 P1\n"));
        menu(ticket, R.id.whatsapp);
        assertEquals(ticket.getString(R.string.msg_whatsapp), ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(ticket.getPackageManager()).installPackage(wechat);
        menu(ticket, R.id.wechat);
        Intent share = shadowOf(ticket).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("ID 1001 P1\n"));
    }
}
