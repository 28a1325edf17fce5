/*
 * Checks the sharing reached from the draw days screen's menu. The SMS screen fills its message
 * from the server's first draw date, takes a number through a contact pick and sends the text. An
 * empty number sends nothing. WhatsApp gets an ACTION_SEND intent when its package is installed,
 * and WeChat, which is not installed here, gets a toast instead.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsShareTest extends AppTest {

    /**
     * Opens the draw days screen from the drawer, taps its sms menu item and returns the
     * SendSMSActivity that this starts.
     */
    private static SendSMSActivity openSms(MainActivity main) {
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.sms);
        return next(main, SendSMSActivity.class);
    }

    @Test
    public void sendsTextToPickedNumber() {
        smsService();
        MainActivity main = login();
        SendSMSActivity sms = openSms(main);
        String text = text(sms, R.id.tv_message);
        // The prefix ties the message to the first of the server's draw dates, so a change in date
        // order or date format breaks this check.
        assertTrue(text.startsWith(Screens.yearMonthDay(server.drawDates().get(0)) + " M P T\n"));
        sms.findViewById(R.id.iv_contact).performClick();
        // Tapping the contact icon must start an activity for a result; that intent goes to
        // pickContact so the answer comes back with the chosen number.
        Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        pickContact(sms, pick, "0123456789");
        assertEquals("0123456789", text(sms, R.id.tie_phone_no));
        sms.findViewById(R.id.bt_send).performClick();
        assertEquals("0123456789", lastSentSms().getDestinationAddress());
        // The text may be split into several SMS parts; joined, they must equal the shown message
        // exactly.
        assertEquals(text, String.join("", lastSentSms().getParts()));
        assertEquals("SMS Sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNumberSendsNothing() {
        smsService();
        SendSMSActivity sms = openSms(login());
        sms.findViewById(R.id.bt_send).performClick();
        // With the phone field left empty, neither an SMS nor any toast appears, so the send is
        // refused silently.
        assertNull(lastSentSms());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesToInstalledWhatsAppAndToastsMissingWeChat() {
        MainActivity main = login();
        // Only WhatsApp is made installed, so the WeChat item below finds no app to start.
        installApp(main, "com.whatsapp");
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.whatsapp);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        String date = server.drawDates().get(0);
        // The date is taken as eight digits yyyyMMdd and must appear as yyyy-MM- at the start of
        // the shared text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(date.substring(0, 4) + "-" + date.substring(4, 6) + "-"));
        shadowOf(main).clickMenuItem(R.id.wechat);
        // No activity starts for WeChat; the msg_wechat toast is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.msg_wechat), ShadowToast.getTextOfLatestToast());
    }
}
