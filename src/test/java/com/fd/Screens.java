package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps and formats shared by the tests of the screens that show tables, reports and tickets. */
final class Screens {
    private Screens() {
    }

    /** The rows of a table as the user reads them: each row's cell texts joined by single spaces. */
    static List<String> rows(TableLayout table) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            List<String> cells = new ArrayList<>();
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                cells.add(((TextView) row.getChildAt(c)).getText().toString());
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    /**
     * Taps print, sms, WhatsApp and WeChat in the screen's menu and checks that each hands on this text: the share
     * items first show their toast while the app is missing, then send the text to it once it is installed.
     */
    static void assertHandsOn(Activity screen, String text) {
        shadowOf(screen).clickMenuItem(R.id.print);
        assertEquals(PrintActivity.class.getName(), AppTest.started(screen));
        assertEquals(text + "\n\n\n", PrintActivity.printout);
        shadowOf(screen).clickMenuItem(R.id.sms);
        assertEquals(SendSMSActivity.class.getName(), AppTest.started(screen));
        assertEquals(text, SendSMSActivity.tkttext);
        Object[][] apps = {{R.id.whatsapp, "com.whatsapp", R.string.msg_whatsapp}, {R.id.wechat, "com.tencent.mm", R.string.msg_wechat}};
        for (Object[] app : apps) {
            shadowOf(screen).clickMenuItem((Integer) app[0]);
            assertEquals(screen.getString((Integer) app[2]), ShadowToast.getTextOfLatestToast());
            AppTest.installApp(screen, (String) app[1]);
            shadowOf(screen).clickMenuItem((Integer) app[0]);
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(app[1], send.getPackage());
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Posts a ticket through the app's HTTP as the bet screens do, after login: op buy (the Bet4D screen's npaq,
     * version 3, syntax d) or op hhbuy (the BetHH screen's, version 4).
     */
    static void buy(String op, String bet) {
        String head = op.equals("buy") ? "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=\n@raw=0\n@partial=1\n@betmode=0\n"
                + "@insrc=A\n@syntax=d\n" : "@ver=4\n@check=0\n@summerr=1\n@raw=0\n@partial=1\n@insrc=A\n";
        Uri.Builder post = new Uri.Builder().appendQueryParameter("uid", AppTest.UID).appendQueryParameter("pwd", AppTest.PWD)
                .appendQueryParameter("npaq", head + "@txid=" + bet.hashCode() + "\n" + bet).appendQueryParameter("op", op);
        String answer = new HTTP().checkHTTPServer(RuntimeEnvironment.getApplication(), "POST", post);
        assertTrue(answer, answer.startsWith("rid=0"));
    }

    /** Lays a list out on a phone-sized screen, so that its rows are there as a user sees them. */
    static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** Taps an entry of a dialog's list, laid out first so that its check marks are shown as a user sees them. */
    static void tapItem(ListView list, int position) {
        layOut(list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** A draw date yyyyMMdd as the screens show it and a user types it: dd/MM/yyyy. */
    static String dayMonthYear(String date) {
        return date.substring(6) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4);
    }

    /** A draw date yyyyMMdd as the draw days text shows it: yyyy-MM-dd. */
    static String yearMonthDay(String date) {
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
    }
}
