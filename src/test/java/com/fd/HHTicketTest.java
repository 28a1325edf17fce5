package com.fd;

import static com.fd.HHBetTest.menu;
import static com.fd.HHBetTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.fd.stub.OperatorServer.Ticket;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

public class HHTicketTest extends AppTest {
    /** Gives the device the SMS service that Robolectric lacks (SmsManager.divideMessage asks it), none sent yet. */
    static void smsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams(); // SmsManager outlives a test
    }

    @Test
    public void showsTheTicketAndItsMenu() throws Exception {
        smsService();
        TicketHHActivity ticket = HHBetTest.buyHH("#12\n05#10\n0123456789");
        Ticket sold = server.tickets.get(0);
        String shown = text(ticket, R.id.tv_ticket);
        assertTrue(shown.contains("#12 KL\n05 10.00\nC:0123456789\nTotal 20.00"));
        assertEquals("Send text message to 0123456789?", dialogMessage());
        HHBetTest.yes();
        assertEquals("SMS Sent!", ShadowToast.getTextOfLatestToast());
        assertEquals("0123456789", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        menu(ticket, R.id.print);
        assertEquals(PrintActivity.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
        assertEquals(shown + "\n\n\n", PrintActivity.printout);
        menu(ticket, R.id.sms);
        assertEquals(SendSMSActivity.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
        assertEquals(shown, SendSMSActivity.tkttext);
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(ticket.getPackageManager()).installPackage(whatsapp);
        menu(ticket, R.id.whatsapp);
        Intent share = shadowOf(ticket).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(shown, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(ticket, R.id.wechat);
        assertEquals("WeChat is not installed.", ShadowToast.getTextOfLatestToast());

        menu(ticket, R.id.edit);
        BetHHActivity edit = next(ticket, BetHHActivity.class);
        waitFor(() -> text(edit, R.id.tie_bet).equals("1\n#12\n05#10\n0123456789\n"));
        edit.onBackPressed();

        menu(ticket, R.id.cancel);
        assertEquals("Cancel ticket #1?", dialogMessage());
        HHBetTest.yes();
        waitFor(() -> text(ticket, R.id.tv_ticket).equals("Successfully cancelled\n#" + sold.id + " ($20.00)\n"));
        assertTrue(sold.cancelled);
        assertEquals(2000, server.accounts.get(UID).hhBalance, 0);
    }
}
