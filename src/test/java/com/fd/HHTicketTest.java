/*
 * Buys an HH ticket whose last line is a phone number, then walks its ticket screen: the send-SMS
 * question shown on arrival, hand-on, and edit. It ends with a cancel, which replaces the ticket
 * text and restores the HH balance to 2000.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fd.stub.OperatorServer.Ticket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HHTicketTest extends AppTest {
    @Test
    public void showsTheTicketAndItsMenu() throws Exception {
        smsService();
        TicketHHActivity ticket = HHBetTest.buyHH("#12\n05#10\n0123456789");
        Ticket sold = server.tickets.get(0);
        String shown = text(ticket, R.id.tv_ticket);
        assertTrue(shown.contains("#12 KL\n05 10.00\nC:0123456789\nTotal 20.00"));
        // A ticket with a C: number line asks at once whether to text it, and yes sends it to that
        // number.
        assertEquals("Send text message to 0123456789?", dialogMessage());
        yes();
        assertEquals("SMS Sent!", ShadowToast.getTextOfLatestToast());
        assertEquals("0123456789", lastSentSms().getDestinationAddress());

        Screens.assertHandsOn(ticket, shown);

        menu(ticket, R.id.edit);
        BetHHActivity edit = next(ticket, BetHHActivity.class);
        // Edit reopens the bet screen with the ticket's text, including the number line.
        waitFor(() -> text(edit, R.id.tie_bet).equals("1\n#12\n05#10\n0123456789\n"));
        edit.onBackPressed();

        menu(ticket, R.id.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        yes();
        // After the cancel, the ticket text is replaced by the confirmation with the ticket id and
        // its 20.00.
        waitFor(() -> text(ticket, R.id.tv_ticket).equals("Successfully cancelled\n#" + sold.id + " ($20.00)\n"));
        assertTrue(sold.cancelled);
        assertEquals(2000, server.accounts.get(UID).hhBalance, 0);
    }
}
