package com.fd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fd.stub.OperatorServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowToast;

/** Steps shared by the tests of the result, draw days, report and question screens. */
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
    static void assertHandsOn(MainActivity main, String text) {
        shadowOf(main).clickMenuItem(R.id.print);
        assertEquals(PrintActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(text + "\n\n\n", PrintActivity.printout);
        shadowOf(main).clickMenuItem(R.id.sms);
        assertEquals(SendSMSActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(text, SendSMSActivity.tkttext);
        Object[][] apps = {{R.id.whatsapp, "com.whatsapp", R.string.msg_whatsapp}, {R.id.wechat, "com.tencent.mm", R.string.msg_wechat}};
        for (Object[] app : apps) {
            shadowOf(main).clickMenuItem((Integer) app[0]);
            assertEquals(main.getString((Integer) app[2]), ShadowToast.getTextOfLatestToast());
            PackageInfo info = new PackageInfo();
            info.packageName = (String) app[1];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(main.getPackageManager()).installPackage(info);
            shadowOf(main).clickMenuItem((Integer) app[0]);
            Intent send = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(app[1], send.getPackage());
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Posts a 4D ticket to the stand-in as the Bet4D screen does (op buy, npaq version 3, syntax d). */
    static void buy(String bet) throws IOException {
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=\n@raw=0\n@partial=1\n@betmode=0\n@insrc=A\n"
                + "@syntax=d\n@txid=" + bet.hashCode() + "\n" + bet;
        String body = "uid=" + AppTest.UID + "&pwd=" + AppTest.PWD + "&npaq=" + URLEncoder.encode(npaq, StandardCharsets.UTF_8)
                + "&op=buy";
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + OperatorServer.HOST + ":" + OperatorServer.PORT
                + "/api/npaq.php").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("rid=0", answer.split("\n")[0]);
        }
    }

    /** Taps an entry of a dialog's list, laid out first so that its check marks are shown as a user sees them. */
    static void tapItem(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }
}
