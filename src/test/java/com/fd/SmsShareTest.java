package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

public class SmsShareTest extends AppTest {

    /** The phone's contacts: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE});
            c.addRow(new Object[] {"7", "1", "0123456789", 2});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static SendSMSActivity openSms(MainActivity main) {
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.sms);
        return next(main, SendSMSActivity.class);
    }

    @Test
    public void sendsTextToPickedNumber() {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { // the phone's SMS service
            @Override public IBinder asBinder() { return new Binder(); }
        });
        MainActivity main = login();
        SendSMSActivity sms = openSms(main);
        String text = ((TextView) sms.findViewById(R.id.tv_message)).getText().toString();
        String date = server.drawDates().get(0);
        assertTrue(text.startsWith(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) + " M P T\n"));
        sms.findViewById(R.id.iv_contact).performClick();
        Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("0123456789", ((TextView) sms.findViewById(R.id.tie_phone_no)).getText().toString());
        sms.findViewById(R.id.bt_send).performClick();
        var sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0123456789", sent.getDestinationAddress());
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals("SMS Sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNumberSendsNothing() {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams(); // the manager outlives a test
        SendSMSActivity sms = openSms(login());
        sms.findViewById(R.id.bt_send).performClick();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesToInstalledWhatsAppAndToastsMissingWeChat() {
        MainActivity main = login();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.whatsapp);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        String date = server.drawDates().get(0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(date.substring(0, 4) + "-" + date.substring(4, 6) + "-"));
        shadowOf(main).clickMenuItem(R.id.wechat);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.msg_wechat), ShadowToast.getTextOfLatestToast());
    }
}
